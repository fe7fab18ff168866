/*
 * Deserializes a stream while accepting only four class names: ArrayList, the Arrays list view,
 * String and String arrays; every other named class descriptor fails with ClassNotFoundException
 * before the superclass resolves it.
 */
package `in`.pelravex.mobileriskmanager

import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

internal class SafeObjectInputStream(
    input: InputStream
) :
    ObjectInputStream(input) {
    @Throws(IOException::class, ClassNotFoundException::class)
    override fun resolveClass(osc: ObjectStreamClass?): Class<*> {
        val trustList = setOf(
            "java.util.Arrays\$ArrayList",
            "java.util.ArrayList",
            "java.lang.String",
            "[Ljava.lang.String;"
        )
        val name = osc?.name
        // A null descriptor name skips the allow list.
        if (name != null && !trustList.contains(name)) {
            throw ClassNotFoundException(name)
        } else {
            return super.resolveClass(osc)
        }
    }
}
