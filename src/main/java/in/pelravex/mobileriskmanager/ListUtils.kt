package `in`.pelravex.mobileriskmanager

internal object ListUtils {

    fun <T> asList(array: Array<T>): List<T> = array.asList()

    fun of(vararg items: Any?): List<Any?> = items.asList()
}
