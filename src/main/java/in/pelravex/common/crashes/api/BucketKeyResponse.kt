package `in`.pelravex.common.crashes.api

import androidx.annotation.Keep
import `in`.pelravex.mobileriskmanager.Exposed
import `in`.pelravex.mobileriskmanager.SerializedName

@Keep
data class BucketKeyResponse(
    @Exposed @SerializedName("url") val url: String
)
