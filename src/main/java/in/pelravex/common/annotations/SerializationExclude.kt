package `in`.pelravex.common.annotations

/** Marks a field that SkipExclusionStrategy leaves out of the JSON. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class SerializationExclude
