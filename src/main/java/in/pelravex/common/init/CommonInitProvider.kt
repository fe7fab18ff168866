/*
 * Holds process-wide SDK state: the Context passed to initLibrary and whether the native core
 * library loaded. The load runs in the object's initializer on first access, so it runs before
 * initLibrary's body. initLibrary then stores the context and installs the crash handler.
 * requireContext throws a NullPointerException until initLibrary has run.
 */
package `in`.pelravex.common.init

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import `in`.pelravex.common.handler.CrashExceptionHandler

@Keep
object CommonInitProvider {
    private const val DBG = false

    private val TAG = CommonInitProvider::class.java.simpleName

    @JvmField
    var mContext: Context? = null

    /**
     * Installs the SDK's crash handler once per process, over the handler set earlier, which it
     * keeps and calls after the report.
     */
    @JvmStatic
    fun initLibrary(context: Context) {
        mContext = context
        setDefaultUncaughtExceptionHandler(context)
    }

    private fun setDefaultUncaughtExceptionHandler(context: Context) {
        // The type check keeps repeated calls from replacing a CrashExceptionHandler that is
        // already installed.
        if (Thread.getDefaultUncaughtExceptionHandler() !is CrashExceptionHandler) Thread.setDefaultUncaughtExceptionHandler(
            CrashExceptionHandler(context)
        )
    }

    fun requireContext(): Context = mContext!!

    var sInitializeSuccessful: Boolean

    init {
        sInitializeSuccessful = try {
            System.loadLibrary("pelravex-core-lib")
            true
        } catch (e: UnsatisfiedLinkError) {
            if (DBG) Log.e(TAG, "Unsatisfied Link Error: ${e.message}")
            // The load is retried once, so the flag is false only when both attempts fail.
            try {
                System.loadLibrary("pelravex-core-lib")
                true
            } catch (e: UnsatisfiedLinkError) {
                if (DBG) Log.e(TAG, "Unsatisfied Link Error: ${e.message}")
                false
            }
        }
    }
}
