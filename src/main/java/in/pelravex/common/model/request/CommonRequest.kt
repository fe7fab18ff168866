package `in`.pelravex.common.model.request

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as fo0

@Keep
open class CommonRequest {
    @fo0("isRealTime")
    var realTime: Boolean? = null

    @fo0("sdkVersionName")
    var sdkVersionName: String? = null

    @fo0("userHash")
    var userHash: String? = null

    @fo0("username")
    var username: String? = null

    @fo0("batchId")
    var id: String? = null

    @fo0("syncMechanism")
    var syncMechanism: Int? = null

    /**
     * syncId is never null and defaults to 0, while every other field here stays null until
     * assigned.
     */
    @fo0("syncId")
    var syncId: Long = 0
}
