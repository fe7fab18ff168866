/*
 * Holds a server reply's message and status strings, both null until Gson fills them.
 */
package `in`.pelravex.common.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
open class StatusMessageResponse {
    @SerializedName("message")
    var message: String? = null

    @SerializedName("status")
    var status: String? = null
}
