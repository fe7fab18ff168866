package `in`.pelravex.mobileriskmanager

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.annotation.Keep
import androidx.core.content.PermissionChecker
import `in`.pelravex.common.auth.AuthClientUser
import `in`.pelravex.common.constants.ServerStatus
import `in`.pelravex.common.create.model.request.CreateUserRequest
import `in`.pelravex.common.create.model.request.FcmRequest
import `in`.pelravex.common.create.model.response.CreateUserResponse
import `in`.pelravex.common.create.model.response.FlowData
import `in`.pelravex.common.delete.model.ForgetUserRequest
import `in`.pelravex.common.init.CommonInitProvider
import `in`.pelravex.common.model.response.StatusMessageResponse
import `in`.pelravex.common.network.BaseResponseCallback
import `in`.pelravex.common.pref.AccountPref
import `in`.pelravex.common.pref.FlowDataPref
import `in`.pelravex.common.utils.CommonUtil
import `in`.pelravex.logger.Logger
import `in`.pelravex.logger.init.LogInitProvider
import `in`.pelravex.logger.utils.LogUtils
import `in`.pelravex.mobileriskmanager.common.annotations.PelraVexErrorCode
import `in`.pelravex.mobileriskmanager.common.network.ApiHelper
import `in`.pelravex.mobileriskmanager.common.network.UserRetrofitProvider
import `in`.pelravex.mobileriskmanager.devicedata.DeviceData
import `in`.pelravex.mobileriskmanager.logs.LoggerData
import `in`.pelravex.mobileriskmanager.permission.PermissionsData
import retrofit2.Call
import retrofit2.Response
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * The SDK's entry: init registers the device user with the server and starts the syncs.
 */
@Keep
object PelraVex {

    private const val SDK_VERSION_NAME = "2.9.0"

    /** The application context, set by [init]. */
    @JvmStatic
    lateinit var appContext: Context
        private set

    /** What a request of the SDK ends in. */
    @Keep
    interface Callback {
        fun onSuccess()
        fun onError(@PelraVexErrorCode errorCode: Int, message: String?)
    }

    @JvmStatic
    fun isInitialized() = ::appContext.isInitialized

    /**
     * Initializes the libraries, saves the api key and registers the user. On an OK answer the
     * account and flow data are saved and, unless the server cancels them, the syncs run off the
     * calling thread.
     */
    @JvmStatic
    fun init(context: Context, apiKey: String, customerId: String, callback: Callback) {
        val app = context.applicationContext ?: context
        appContext = app
        CommonInitProvider.initLibrary(app)
        LogInitProvider.initLibrary(app)
        AccountPref(app).saveApiKey(apiKey)
        @SuppressLint("HardwareIds")
        val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val request = CreateUserRequest(
            apiKey, customerId, androidId, Build.MODEL, Build.BRAND,
            granted(Manifest.permission.READ_SMS),
            granted(Manifest.permission.READ_CALL_LOG),
            granted(Manifest.permission.READ_CONTACTS),
            granted(Manifest.permission.ACCESS_FINE_LOCATION),
            granted(Manifest.permission.READ_PHONE_STATE),
            granted(Manifest.permission.READ_EXTERNAL_STORAGE),
            AuthClientUser(app).getSalt(customerId),
            SDK_VERSION_NAME
        )
        UserRetrofitProvider.getInstance().createApiService.createUser(request).enqueue(object : retrofit2.Callback<CreateUserResponse> {
            override fun onResponse(call: Call<CreateUserResponse>, response: Response<CreateUserResponse>) {
                val body = response.body()
                when {
                    !response.isSuccessful -> reportHttpError(response, callback)
                    body == null -> callback.onError(PelraVexErrorCode.NETWORK_RESPONSE_NULL, "Server Response is empty")
                    body.status != ServerStatus.SUCCESS_OK -> callback.onError(PelraVexErrorCode.AUTHENTICATE_FAILED, body.message)
                    body.accessToken == null -> callback.onError(PelraVexErrorCode.ACCESS_TOKEN_NULL, body.message)
                    else -> {
                        saveUser(app, body, androidId)
                        callback.onSuccess()
                    }
                }
            }

            override fun onFailure(call: Call<CreateUserResponse>, t: Throwable) = reportFailure(t, callback)
        })
    }

    /** Sends the app's FCM token for this user. */
    @JvmStatic
    fun sendFcmToken(fcmToken: String, callback: Callback) {
        val accountPref = AccountPref(appContext)
        val request = FcmRequest(
            CommonUtil.getHash(appContext) ?: "", accountPref.getUsername(), accountPref.getUserHash(),
            SDK_VERSION_NAME, fcmToken
        )
        ApiHelper.getInstance().sendFcmToken(request, "Fcm Token", object : BaseResponseCallback() {
            override fun onSuccess() = callback.onSuccess()
            override fun onFail() = callback.onError(PelraVexErrorCode.AUTHENTICATE_FAILED, null)
            override fun onError() = callback.onError(PelraVexErrorCode.AUTHENTICATE_API_FAILED, null)
        })
    }

    /** Asks the server to forget this user. */
    @JvmStatic
    fun forgetUser(callback: Callback) {
        val accountPref = AccountPref(appContext)
        val request = ForgetUserRequest(accountPref.getUsername() ?: "", accountPref.getUserHash() ?: "", SDK_VERSION_NAME)
        UserRetrofitProvider.getInstance().forgetApiService.deleteData(request).enqueue(object : retrofit2.Callback<StatusMessageResponse> {
            override fun onResponse(call: Call<StatusMessageResponse>, response: Response<StatusMessageResponse>) {
                val body = response.body()
                when {
                    !response.isSuccessful -> reportHttpError(response, callback)
                    body?.status == ServerStatus.SUCCESS_OK -> callback.onSuccess()
                    else -> callback.onError(PelraVexErrorCode.NETWORK_RESPONSE_NULL, body?.message)
                }
            }

            override fun onFailure(call: Call<StatusMessageResponse>, t: Throwable) = reportFailure(t, callback)
        })
    }

    private fun granted(permission: String) =
        PermissionChecker.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED

    private fun saveUser(context: Context, body: CreateUserResponse, androidId: String) {
        val accountPref = AccountPref(context)
        body.accessToken?.let { accountPref.saveAccessToken(it) }
        accountPref.saveUsername(body.username)
        accountPref.saveUserHash(body.userHash)
        body.flowData?.let { saveFlows(FlowDataPref(context), it) }
        val deviceDataStore = DeviceDataStore(context)
        if (body.isDataReset) deviceDataStore.clear()
        deviceDataStore.saveAndroidId(androidId)
        if (!body.isCancelSync) {
            thread(name = "pelravex-sync") {
                DeviceData(context).run()
                PermissionsData(context).run()
                LoggerData(context).run()
                LogUtils(context).startLogging()
                Logger.getLogger(PelraVex::class.java.simpleName).deleteOldLogsIfNeeded()
            }
        }
    }

    private fun saveFlows(pref: FlowDataPref, flow: FlowData) {
        pref.saveFlowSms(flow.isFlowSms)
        pref.saveFlowIncomingSms(flow.isFlowIncomingSms)
        pref.saveFlowContacts(flow.isFlowContacts)
        pref.saveFlowCallLogs(flow.isFlowCall)
        pref.saveFlowLocation(flow.isFlowLocation)
        pref.saveFlowDevice(flow.isFlowDevice)
        pref.saveFlowApps(flow.isFlowAppsList)
        pref.saveFlowPermissions(flow.isFlowPermissions)
        pref.saveFlowNotification(flow.isFlowNotification)
        pref.saveFlowDeviceMatch(flow.isFlowDeviceMatch)
        pref.saveFlowBattery(flow.isFlowBattery)
        pref.saveFlowBluetooth(flow.isFlowBluetooth)
        pref.saveFlowSensor(flow.isFlowSensor)
        pref.saveFlowCalendar(flow.isFlowCalendar)
        pref.saveFlowSetting(flow.isFlowSetting)
        pref.saveFlowLogger(flow.isFlowLogs)
    }

    private fun reportHttpError(response: Response<*>, callback: Callback) {
        val code = when (response.code()) {
            ServerStatus.ERROR_CODE_NOT_AUTHENTICATED -> PelraVexErrorCode.AUTHENTICATE_API_FAILED
            ServerStatus.ERROR_CODE_NOT_AUTHORIZED -> PelraVexErrorCode.AUTHORIZATION_API_FAILED
            ServerStatus.ERROR_CODE_NOT_FOUND -> PelraVexErrorCode.AUTHENTICATE_NOT_FOUND
            ServerStatus.ERROR_CODE_RATE_LIMIT -> PelraVexErrorCode.QUOTA_LIMIT_EXCEEDED
            else -> PelraVexErrorCode.AUTHENTICATE_FAILED
        }
        callback.onError(code, CommonUtil.errorMessage(response.errorBody(), response.message()))
    }

    private fun reportFailure(t: Throwable, callback: Callback) {
        val code = if (t is SocketTimeoutException) PelraVexErrorCode.NETWORK_TIME_OUT else PelraVexErrorCode.AUTHENTICATE_FAILED
        callback.onError(code, CommonUtil.parseFailureResponse(t.message))
    }
}
