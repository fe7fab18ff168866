/*
 * @Keep and @SerializedName hold the wire names username, userHash and sdkVersionName fixed even
 * when code shrinking renames fields.
 */
package `in`.pelravex.common.delete.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ForgetUserRequest(
    @SerializedName("username")
    val username: String,
    @SerializedName("userHash")
    val userHash: String,
    @SerializedName("sdkVersionName")
    val sdkVersionName: String
)
