package `in`.pelravex.mobileriskmanager

import `in`.pelravex.common.model.request.BatchRequest
import `in`.pelravex.common.model.response.StatusMessageResponse
import `in`.pelravex.mobileriskmanager.devicedata.model.request.DeviceInfo
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/** Uploads a batch of one data source; the tag (ApiCodes.code) is the route. */
interface BatchApiService {
    @POST("{tag}")
    fun sendBatch(@Path("tag") tag: String, @Body request: BatchRequest<Any>, @Header("batchId") id: String?): Call<StatusMessageResponse>
}

/** Uploads the device snapshot. */
interface DeviceApiService {
    @POST("device")
    fun sendDeviceInfo(@Body deviceInfo: DeviceInfo, @Header("batchId") id: String?): Call<StatusMessageResponse>
}

/** The risk API; no request of it is made yet. */
interface RiskApiService
