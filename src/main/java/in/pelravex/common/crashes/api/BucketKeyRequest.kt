package `in`.pelravex.common.crashes.api

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class BucketKeyRequest(
    @Expose @SerializedName("key") val key: String
)
