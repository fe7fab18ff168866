/*
 * Builds Retrofit clients whose OkHttp client adds account headers to outgoing requests and whose
 * converter comes from EncryptConverterFactory with the user's encryptKey and decryptKey.
 * Subclasses call createRetrofit with a base URL. It joins a client from createHttpClient and a
 * converter from createConverterFactory. The client's single interceptor sends each request
 * through interceptRequest. Both factories read state through CommonInitProvider.requireContext,
 * so that provider must be ready before createRetrofit runs.
 */
package `in`.pelravex.mobileriskmanager.common.network

import `in`.pelravex.common.auth.AuthClientUser
import `in`.pelravex.common.init.CommonInitProvider
import `in`.pelravex.common.network.converters.EncryptConverterFactory
import `in`.pelravex.common.pref.AccountPref
import `in`.pelravex.common.utils.CommonUtil
import `in`.pelravex.common.utils.SkipExclusionStrategy
import `in`.pelravex.mobileriskmanager.BaseComponent
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.util.concurrent.TimeUnit
import retrofit2.Retrofit

/**
 * Base retrofit provider.
 */
internal abstract class BaseRetrofitProvider() : BaseComponent() {

    /**
     * This Gson instance is shared by every converter that this provider creates, and
     * SkipExclusionStrategy decides which fields Gson leaves out.
     */
    private val gson = GsonBuilder()
        .setExclusionStrategies(SkipExclusionStrategy())
        .create()

    /**
     * Init retrofit instance.
     */
    fun createRetrofit(baseUrl: String): Retrofit {
        return Retrofit.Builder().baseUrl(baseUrl)
            .client(createHttpClient())
            .addConverterFactory(createConverterFactory())
            .build()
    }

    /**
     * Keys are read from a new AuthClientUser on each call, so a Retrofit built earlier keeps the
     * keys it was created with.
     */
    private fun createConverterFactory(): EncryptConverterFactory {
        val authClientUser = AuthClientUser(CommonInitProvider.requireContext())
        return EncryptConverterFactory.create(gson, authClientUser.encryptKey, authClientUser.decryptKey)
    }

    /**
     * Connect and read timeouts are each 29 seconds, and the other timeouts stay at the OkHttp
     * defaults.
     */
    private fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder().connectTimeout(
            29L, TimeUnit.SECONDS
        ).readTimeout(
            29L, TimeUnit.SECONDS
        ).addInterceptor(
            createInterceptor()
        ).build()
    }

    private fun createInterceptor(): Interceptor {
        return Interceptor { chain ->
            return@Interceptor interceptRequest(chain)
        }
    }

    companion object {

        private fun interceptRequest(chain: Interceptor.Chain): Response {
            val accountPref = AccountPref(CommonInitProvider.requireContext())
            val request: Request = chain.request()

            // Requests marked with this header are sent unchanged
            if (request.header("No-Authentication") != null) {
                return chain.proceed(request)
            }

            // Headers go on in this order: the gzip encoding marker, an optional x-api-key, an
            // optional bearer token with its hash, then the SDK version. addHeader appends, so a
            // header already on the request is kept alongside the new value.
            var builder: Request.Builder = request.newBuilder()
            builder = builder.addHeader("Content-Encoding", "gzip")

            val apiKey: String? = accountPref.getApiKey()
            if (apiKey != null) {
                builder.addHeader("x-api-key", apiKey)
            }

            val accessToken: String? = accountPref.getAccessToken()
            if (accessToken != null) {
                builder.addHeader("Authorization", "Bearer $accessToken")
                val hash: String? = CommonUtil.getHash(CommonInitProvider.requireContext())
                if (hash != null) {
                    builder = builder.addHeader("hash", hash)
                }
            }

            builder.addHeader("sdkVersionName", "2.9.0")

            val requestBody = request.body()
            if (requestBody != null) {
                // The body is swapped for the result of CommonUtil.gzip and the original method is
                // kept. Requests with no body, such as GET, pass through with only the new
                // headers.
                builder.method(request.method(), CommonUtil.gzip(requestBody))
            }

            return chain.proceed(builder.build())
        }
    }
}
