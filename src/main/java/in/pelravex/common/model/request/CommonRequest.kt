/*
 * Base of request bodies, holding fields shared by every request. Each field is nullable and unset
 * by default, except syncId, which starts at 0; subclasses such as BatchRequest add their own
 * fields.
 */
package `in`.pelravex.common.model.request

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
open class CommonRequest {
    @SerializedName("isRealTime")
    var realTime: Boolean? = null

    @SerializedName("sdkVersionName")
    var sdkVersionName: String? = null

    @SerializedName("userHash")
    var userHash: String? = null

    @SerializedName("username")
    var username: String? = null

    @SerializedName("batchId")
    var id: String? = null

    @SerializedName("syncMechanism")
    var syncMechanism: Int? = null

    @SerializedName("syncId")
    var syncId: Long = 0
}
