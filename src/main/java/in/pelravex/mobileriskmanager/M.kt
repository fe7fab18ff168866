package `in`.pelravex.mobileriskmanager

/**
 * Stand-in for the lists of paths, packages and build values that the code keeps hidden. They are
 * not decoded or written out here, so every list is empty and a() matches nothing: RootDetector
 * scores the checks that remain.
 */
internal object M {

    class Lookup(private val names: Set<String>) {
        fun d(name: String): Boolean = name in names
    }

    fun a(): Lookup = Lookup(emptySet())
    fun b(): List<String> = emptyList()
    fun c(): List<String> = emptyList()
    fun d(): List<String> = emptyList()
    fun e(): List<String> = emptyList()
    fun f(): List<String> = emptyList()
    fun g(): List<String> = emptyList()
    fun h(): List<String> = emptyList()
}
