package `in`.pelravex.common.crashes.api

import androidx.annotation.Keep
import `in`.pelravex.mobileriskmanager.Exposed
import `in`.pelravex.mobileriskmanager.SerializedName

/**
 * The wire key is "key", not the property name imageName.
 */
@Keep
data class BucketKeyRequest(
    @Exposed @SerializedName("key") val imageName: String
)
