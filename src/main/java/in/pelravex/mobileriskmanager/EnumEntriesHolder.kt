package `in`.pelravex.mobileriskmanager

import java.io.Serializable

/*
 * Holds a reference to the enum class and rebuilds the enum entries on deserialization
 * instead of serializing the entries themselves.
 */
internal class EnumEntriesHolder(entries: Array<out Enum<*>>) : Serializable {
    companion object {
        private const val serialVersionUID: Long = 0
    }

    /**
     * An array class always has a component type, so the assertion cannot fail; for an enum array
     * it is the enum class itself.
     */
    val enumClass: Class<*> = entries::class.java.componentType!!

    private fun readResolve(): Any = (enumClass.enumConstants as Array<out Enum<*>>).enumEntries
}

/** The entries of an enum, as a list. */
internal val Array<out Enum<*>>.enumEntries: List<Enum<*>>
    get() = asList()
