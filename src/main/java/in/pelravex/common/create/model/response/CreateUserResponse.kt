package `in`.pelravex.common.create.model.response

import androidx.annotation.Keep
import `in`.pelravex.common.model.response.StatusMessageResponse
import com.google.gson.annotations.SerializedName

@Keep
data class CreateUserResponse(@SerializedName("access_token") var accessToken: String? = null,
                              @SerializedName("data_reset") var isDataReset: Boolean = false,
                              @SerializedName("username") var username: String,
                              @SerializedName("user_hash") var userHash: String,
                              @SerializedName("flow_data") var flowData: FlowData? = null,
                              @SerializedName("cancel_sync") var isCancelSync : Boolean = false) : StatusMessageResponse()
