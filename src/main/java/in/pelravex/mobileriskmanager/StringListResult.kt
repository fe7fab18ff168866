/*
 * Carries a JSON-encoded string and its result type across the Pigeon channel as a two-element
 * list, value first and type second, which toList writes and fromList reads back.
 */
package `in`.pelravex.mobileriskmanager

/// Used for communication with the Pigeon API
@Suppress("MemberVisibilityCanBePrivate", "unused")
data class StringListResult(
    val jsonEncodedValue: String?,
    val type: StringListResultType
) {
    fun toList(): List<Any?> {
        return ListUtils.of(jsonEncodedValue, type)
    }
    companion object {
        fun fromList(pigeonVar_list: List<Any?>): StringListResult {
            val jsonEncodedValue = pigeonVar_list[0] as String?
            val type = pigeonVar_list[1] as StringListResultType
            return StringListResult(jsonEncodedValue, type)
        }
    }
}
