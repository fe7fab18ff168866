package `in`.pelravex.common.create.api

import androidx.annotation.Keep
import `in`.pelravex.common.create.model.request.FcmRequest
import `in`.pelravex.common.model.response.StatusMessageResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface TokenApiService {

    /**
     * Relative path on the Retrofit base URL; the returned Call must be executed or enqueued.
     */
    @POST(value = "fcmtoken")
    @Keep
    fun sendTokenData(@Body request: FcmRequest): Call<StatusMessageResponse>
}
