package `in`.pelravex.common.create.api

import androidx.annotation.Keep
import `in`.pelravex.common.create.model.request.CreateUserRequest
import `in`.pelravex.common.create.model.response.CreateUserResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface CreateApiService {

    /**
     * Relative path, resolved against the Retrofit base URL; nothing is sent until the Call runs.
     */
    @POST(value = "token_generator")
    @Keep
    fun createUser(@Body request: CreateUserRequest): Call<CreateUserResponse>
}
