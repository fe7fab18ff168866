package `in`.pelravex.common.crashes

import android.content.Context
import `in`.pelravex.common.crashes.alarm.CrashHandlerWork
import java.io.BufferedWriter
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.util.UUID

/**
 * Writes a stack trace to a file in the app's files directory, then passes the file name to
 * CrashHandlerWork.enqueueCrashWork.
 */
internal class CrashReporter(private val context: Context) {

    private val filesDir by lazy {
        getFilesDirPath(context)
    }

    companion object {

        private val TAG = CrashReporter::class.java.simpleName

        private val DEBUG: Boolean = false
    }

    private fun writeFile(data: String, fileName: String) {
        try {
            // FileWriter replaces any existing file with this name.
            BufferedWriter(FileWriter("$filesDir/$fileName")).use { bw ->
                bw.write(data)
                bw.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getFilesDirPath(context: Context): String {
        return context.filesDir.absolutePath
    }

    fun reportCrash(e: Throwable) {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        val stackTrace = sw.toString()
        if (DEBUG) {
            // Debug message, only built and not written anywhere
            "Stack Trace: $stackTrace"
        }
        pw.close()
        // Only traces that mention the in.pelravex package are kept. Crashes from other code write
        // no file.
        if (stackTrace.contains("in.pelravex")) {
            // A millisecond timestamp plus a random UUID keeps file names distinct, even for two
            // crashes in the same millisecond.
            val fileName = "${System.currentTimeMillis()}-${UUID.randomUUID()}.stacktrace"
            if (DEBUG) {
                "File Name: $fileName"
            }
            writeFile(stackTrace, fileName)
            uploadStackTrace(filesDir, fileName)
        }
    }

    private fun uploadStackTrace(filesDir: String, fileName: String) {
        CrashHandlerWork.enqueueCrashWork(filesDir, fileName)
    }
}
