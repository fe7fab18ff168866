package `in`.pelravex.mobileriskmanager

/** How StringListResult.jsonEncodedValue encodes the list. */
enum class StringListResultType {
    PLATFORM_ENCODED,
    JSON_ENCODED,
    UNEXPECTED_STRING
}
