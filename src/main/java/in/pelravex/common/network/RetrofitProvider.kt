/*
 * Builds one process-wide Retrofit instance and the CrashApi service created from it. getInstance
 * creates the provider lazily under a lock. Constructing it immediately forces the lazy Retrofit,
 * which assembles an OkHttp client with 29-second timeouts, a header-adding interceptor, and an
 * EncryptConverterFactory keyed from AuthClientUser. The interceptor reads AccountPref on each
 * request, so a changed API key or access token applies without rebuilding the client.
 * CommonInitProvider must already hold a context before the first getInstance call, because both
 * the interceptor and the converter factory require it.
 */
package `in`.pelravex.common.network

import androidx.annotation.Keep
import `in`.pelravex.common.auth.AuthClientUser
import `in`.pelravex.common.api.CrashApi
import `in`.pelravex.common.init.CommonInitProvider
import `in`.pelravex.common.network.converters.EncryptConverterFactory
import `in`.pelravex.common.pref.AccountPref
import `in`.pelravex.common.utils.CommonUtil
import `in`.pelravex.common.utils.SkipExclusionStrategy
import `in`.pelravex.mobileriskmanager.BaseComponent
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

class RetrofitProvider private constructor() {
    private val gson = GsonBuilder().setExclusionStrategies(SkipExclusionStrategy()).create()
    /**
     * Declared before crashApiService because that field's initializer reads this lazy. The lambda
     * calls createRetrofit, which also needs gson to be set already.
     */
    private val retrofitLazy
            = lazy { retrofitOf(this) }
    /**
     * Created during construction, so the first getInstance call builds the whole Retrofit stack.
     */
    @Keep val crashApiService: CrashApi = getRetrofit().create(CrashApi::class.java)

    private fun createRetrofit(): Retrofit {
        return Retrofit.Builder()
                .baseUrl(BaseComponent.baseUrlSetting())
                .client(createHttpClient())
                .addConverterFactory(createConverterFactory())
                .build()
    }

    private fun createHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
                .connectTimeout(29, TimeUnit.SECONDS)
                .readTimeout(29, TimeUnit.SECONDS)
        builder.addInterceptor(createInterceptor())
        return builder.build()
    }

    private fun createInterceptor(): Interceptor {
        return Interceptor { chain ->
            val pref = AccountPref(CommonInitProvider.requireContext())
            val req = chain.request()
            // A request carrying a "No-Authentication" header is sent as it is.
            if (null != req.header("No-Authentication"))
                return@Interceptor chain.proceed(req)
            val builder = req.newBuilder()
            builder.addHeader("Content-Encoding", "gzip")
            pref.getApiKey()?.let {
                builder.addHeader("x-api-key", it)
            }
            // The hash header is sent only alongside an access token, and only when
            // CommonUtil.getHash returns a value; with no stored token, neither Authorization nor
            // hash is added.
            pref.getAccessToken()?.let {
                builder.addHeader("Authorization", "Bearer $it")
                CommonUtil.getHash(CommonInitProvider.requireContext())?.let { hash ->
                    builder.addHeader("hash", hash)
                }
            }
            builder.addHeader("sdkVersionName", "2.9.0")
            // Replace the body with its gzipped form, keeping the request's method.
            req.body()?.let { body ->
                builder.method(
                    req.method(),
                    CommonUtil.gzip(body)
                )
            }
            chain.proceed(builder.build())
        }
    }

    private fun getRetrofit(): Retrofit {
        return retrofitLazy.value
    }

    private fun createConverterFactory(): EncryptConverterFactory {
        val authClientUser = AuthClientUser(CommonInitProvider.requireContext())
        return EncryptConverterFactory.create(gson, authClientUser.encryptKey, authClientUser.decryptKey)
    }

    companion object {
        @Volatile
        private var instance: RetrofitProvider? = null

        @Keep
        @JvmStatic
        fun getInstance(): RetrofitProvider {
            // The volatile read skips the lock once the instance is set, and the second check
            // inside the lock stops two racing threads from each building a provider.
            return currentInstance()?: run {
                synchronized(RetrofitProvider::class.java) {
                    currentInstance()?: run {
                        setInstance(RetrofitProvider())
                    }
                    currentInstance()!!
                }
            }
        }

        private fun setInstance(instance: RetrofitProvider) {
            this.instance = instance
        }

        private fun currentInstance(): RetrofitProvider? {
            return instance
        }

        private fun retrofitOf(provider: RetrofitProvider): Retrofit {
            return provider.createRetrofit()
        }
    }
}
