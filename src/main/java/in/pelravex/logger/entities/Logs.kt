package `in`.pelravex.logger.entities

import `in`.pelravex.mobileriskmanager.SerializedName

/**
 * The id property is serialized as "hash". source, name and message may be null.
 */
data class Logs(
    @SerializedName("hash") val id: String,
    @SerializedName("tag") val tag: String,
    @SerializedName("screenName") val screenName: String,
    @SerializedName("source") val source: Int?,
    @SerializedName("name") val name: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("timeInMillis") val timeInMillis: Long
)
