package `in`.pelravex.common.model.request

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as fo0

/**
 * batchNumber and batchCount stay null until set. The other request fields come from
 * CommonRequest.
 */
@Keep
data class BatchRequest<T>(
    @fo0("data") var batchArray: List<T>
): CommonRequest() {
    @fo0("batchNumber")
    var batchNumber: Int? = null

    @fo0("batchCount")
    var batchCount: Int? = null
}
