/*
 * Gson model of one batch: its id, a time span from minTime to maxTime, and its size.
 */
package `in`.pelravex.common.model.request

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Batch(
    @SerializedName("id") val id: String,
    @SerializedName("minTime") val minTime: Long,
    @SerializedName("maxTime") val maxTime: Long,
    @SerializedName("size") val size: Int
)
