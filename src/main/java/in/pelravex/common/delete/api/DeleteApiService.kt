/*
 * Retrofit interface that POSTs a ForgetUserRequest to the relative path deleteuser. The returned
 * Call does nothing until it is executed or enqueued.
 */
package `in`.pelravex.common.delete.api

import androidx.annotation.Keep
import `in`.pelravex.common.delete.model.ForgetUserRequest
import `in`.pelravex.common.model.response.StatusMessageResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

internal interface DeleteApiService {

    /**
     * API to delete user data from the servers.
     */
    @Keep
    @POST("deleteuser")
    fun deleteData(@Body request: ForgetUserRequest): Call<StatusMessageResponse>
}
