/*
 * Request body carrying a list of items under "data", together with the shared CommonRequest
 * fields and an optional batch number and count.
 */
package `in`.pelravex.common.model.request

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class BatchRequest<T>(
    @SerializedName("data") var batchArray: List<T>
): CommonRequest() {
    @SerializedName("batchNumber")
    var batchNumber: Int? = null

    @SerializedName("batchCount")
    var batchCount: Int? = null
}
