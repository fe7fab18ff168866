/*
 * Holds one process-wide Retrofit client built from the inherited baseUrl and exposes the create,
 * token and delete API services made from it.
 */
package `in`.pelravex.mobileriskmanager.common.network

import androidx.annotation.Keep
import `in`.pelravex.common.create.api.CreateApiService
import `in`.pelravex.common.delete.api.DeleteApiService
import `in`.pelravex.common.create.api.TokenApiService
import retrofit2.Retrofit

/**
 * Retrofit provider for the user create, token and delete APIs.
 */
internal class UserRetrofitProvider private constructor() : BaseRetrofitProvider() {

    /**
     * This is declared before the service fields because they read dataRetrofit during
     * construction, which forces this lazy value at that moment.
     */
    private val retrofitLazy = lazy { createRetrofit(baseUrl) }

    private val dataRetrofit: Retrofit
        get() = retrofitLazy.value

    @get:Keep
    val createApiService: CreateApiService = dataRetrofit.create(CreateApiService::class.java)

    @get:Keep
    val tokenApiService: TokenApiService = dataRetrofit.create(TokenApiService::class.java)

    private val deleteApiService: DeleteApiService = dataRetrofit.create(DeleteApiService::class.java)

    @get:Keep
    val forgetApiService: DeleteApiService
        get() = deleteApiService

    companion object {
        @Volatile private var instance: UserRetrofitProvider? = null

        /**
         * Returns the singleton [UserRetrofitProvider] instance.
         */
        @Keep
        @JvmStatic
        fun getInstance(): UserRetrofitProvider {
            // Double-checked locking: the volatile read skips the lock once the instance is set.
            // The second null check inside the lock stops two racing threads from both
            // constructing one.
            return instance ?: synchronized(UserRetrofitProvider::class.java) {
                if (instance == null) {
                    instance = UserRetrofitProvider()
                }
                return@getInstance instance!!
            }
        }
    }
}
