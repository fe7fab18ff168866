package `in`.pelravex.common.model.response

import androidx.annotation.Keep
import `in`.pelravex.mobileriskmanager.SerializedName

@Keep
class StatusMessageResponse {
    @SerializedName("message")
    var message: String? = null

    @SerializedName("status")
    var status: String? = null
}
