package `in`.pelravex

import android.content.Context
import android.os.Looper
import `in`.pelravex.common.network.BaseResponseCallback
import `in`.pelravex.logger.common.multithreading.SingleThreadExecutor
import `in`.pelravex.mobileriskmanager.PelraVex
import `in`.pelravex.stubs.AndroidKeyStoreStandIn
import `in`.pelravex.stubs.ServerStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.Security
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Host side of the tests: the key store stand-in, and one server stand-in for the whole run (the
 * SDK keeps its Retrofit clients, and so the server's URL and keys, for the life of the process).
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {

    protected val context: Context get() = RuntimeEnvironment.getApplication()
    protected val server: ServerStandIn get() = SERVER

    @Before
    fun startHost() {
        SERVER.baseUrl()
        // Installed as on a device (Robolectric leaves the native library folder unset).
        context.applicationInfo.nativeLibraryDir = "/data/app/${context.packageName}/lib"
        Security.addProvider(AndroidKeyStoreStandIn())
    }

    @After
    fun removeKeyStore() {
        Security.removeProvider("AndroidKeyStore")
    }

    /** Runs an SDK call and waits for its callback: null on success, else the error code. */
    protected fun awaitSdk(call: (PelraVex.Callback) -> Unit): Int? {
        val latch = CountDownLatch(1)
        var code: Int? = null
        call(object : PelraVex.Callback {
            override fun onSuccess() = latch.countDown()
            override fun onError(errorCode: Int, message: String?) { code = errorCode; latch.countDown() }
        })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        return code
    }

    /** Runs an ApiHelper call and waits for its callback: "success", "fail" or "error". */
    protected fun awaitApi(call: (BaseResponseCallback) -> Unit): String {
        val latch = CountDownLatch(1)
        var outcome = ""
        call(object : BaseResponseCallback() {
            override fun onSuccess() { outcome = "success"; latch.countDown() }
            override fun onFail() { outcome = "fail"; latch.countDown() }
            override fun onError() { outcome = "error"; latch.countDown() }
        })
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        return outcome
    }

    /** Registers the user through PelraVex.init, with the syncs that init would start cancelled. */
    protected fun register(fields: Map<String, Any> = emptyMap()): Boolean {
        server.registrationFields.clear()
        server.registrationFields["cancel_sync"] = true
        server.registrationFields.putAll(fields)
        return awaitSdk { PelraVex.init(context, API_KEY, "customer-1", it) } == null
    }

    /** Waits, running the main looper, until the condition holds. */
    protected fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs the block on the logger's worker thread, after what is queued there, and waits for it. */
    protected fun <T> onLogger(block: () -> T): T {
        val latch = CountDownLatch(1)
        var result: T? = null
        SingleThreadExecutor.execute { result = block(); latch.countDown() }
        assertTrue(latch.await(30, TimeUnit.SECONDS))
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    protected fun drainLogger() = onLogger {}

    companion object {
        const val API_KEY = "test-api-key"
        val SERVER: ServerStandIn by lazy {
            System.setProperty("pelravex.encrypt.key", "k".repeat(16) + "encrypt-key-0001")
            System.setProperty("pelravex.decrypt.key", "d".repeat(16) + "decrypt-key-0002")
            ServerStandIn(API_KEY).also { System.setProperty("pelravex.base.url", it.baseUrl()) }
        }
    }
}
