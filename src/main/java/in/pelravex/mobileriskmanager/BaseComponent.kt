package `in`.pelravex.mobileriskmanager

/**
 * Base of the Retrofit providers: the server's base URL, from the system property
 * "pelravex.base.url", else the production URL.
 */
internal abstract class BaseComponent {

    val baseUrl: String
        get() = baseUrlSetting()

    companion object {
        private const val DEFAULT_BASE_URL = "https://auth.apis.service.example/v6/"

        @JvmStatic
        fun baseUrlSetting(): String = System.getProperty("pelravex.base.url") ?: DEFAULT_BASE_URL
    }
}
