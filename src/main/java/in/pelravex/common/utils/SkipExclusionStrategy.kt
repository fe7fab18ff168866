/*
 * Makes Gson skip every field marked with SerializationExclude wherever this strategy is
 * registered; whole classes are never skipped.
 */
package `in`.pelravex.common.utils

import androidx.annotation.Keep

import `in`.pelravex.common.annotations.SerializationExclude
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes

@Keep
internal class SkipExclusionStrategy : ExclusionStrategy {

    override fun shouldSkipField(f: FieldAttributes): Boolean {
        // Only whether the annotation is present counts.
        return f.getAnnotation(SerializationExclude::class.java) != null
    }

    override fun shouldSkipClass(clazz: Class<*>): Boolean {
        return false
    }
}
