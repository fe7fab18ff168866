package `in`.pelravex.common.model.request

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as fo0

@Keep
data class Batch(
    @fo0("id") val id: String,
    @fo0("minTime") val minTime: Long,
    @fo0("maxTime") val maxTime: Long,
    @fo0("size") val size: Int
)
