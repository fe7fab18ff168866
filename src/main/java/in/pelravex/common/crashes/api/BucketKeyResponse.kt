package `in`.pelravex.common.crashes.api

import androidx.annotation.Keep
import com.google.gson.annotations.Expose as Exposed
import com.google.gson.annotations.SerializedName

@Keep
data class BucketKeyResponse(
    @Exposed @SerializedName("url") val url: String
)
