/*
 * Acts as an uncaught-exception handler that records each crash through CrashReporter. It then
 * passes the crash on to the default handler that was present when this object was built.
 */
package `in`.pelravex.common.handler

import android.content.Context
import android.util.Log
import `in`.pelravex.common.crashes.CrashReporter

class CrashExceptionHandler(private val context: Context) :
    Thread.UncaughtExceptionHandler {

    /**
     * Read at construction. If it is null, the crash is reported and the method returns with no
     * further handling.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()


    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        if (DEBUG) {
            Log.d(TAG, "Exception caught " + throwable.message)
        }

        if (DEBUG) {
            Log.d(TAG, "Thread interrupted " + thread.isInterrupted)
        }

        // Reporting runs before delegation, because the default handler may end the process.
        CrashReporter(context).reportCrash(throwable)

        defaultHandler?.uncaughtException(thread, throwable)
    }

    companion object {
        private val TAG = CrashExceptionHandler::class.java.simpleName
        private val DEBUG = false
    }
}
