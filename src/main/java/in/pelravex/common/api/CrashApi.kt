/*
 * Declares the two Retrofit calls behind crash upload: a POST to "crash" that swaps an object path
 * for an upload URL, then a multipart PUT of the crash file to that URL.
 */
package `in`.pelravex.common.api

import `in`.pelravex.common.crashes.api.BucketKeyRequest
import `in`.pelravex.common.crashes.api.BucketKeyResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Url

interface CrashApi {

    @POST("crash")
    fun requestBucketKey(@Body bucketKeyRequest: BucketKeyRequest): Call<BucketKeyResponse>

    @Headers("No-Authentication: true")
    @Multipart
    @PUT
    fun uploadCrashFile(@Url url: String, @Part("upload-file") meta: RequestBody, @Part file: MultipartBody.Part): Call<ResponseBody>
}
