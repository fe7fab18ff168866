package `in`.pelravex.common.crashes.api

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The wire key is "key", not the property name imageName.
 */
@Keep
data class BucketKeyRequest(
    @Expose @SerializedName("key") val imageName: String
)
