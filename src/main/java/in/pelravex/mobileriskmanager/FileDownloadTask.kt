/*
 * Downloads a URL into a file on an AsyncTask background thread and, on success, hands the file to
 * a callback on the main thread. doInBackground runs downloadFile, whose true, false or null
 * result goes through onPostExecute to notifyResult, and the callback fires only on true. Every
 * step first asks CrashShield whether to skip and reports any Throwable to it instead of letting
 * it escape.
 */
package `in`.pelravex.mobileriskmanager

import android.os.AsyncTask
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.net.URL

internal class FileDownloadTask(
    private val url: String,
    private val destFile: File,
    private val callback: DownloadCallback
) : AsyncTask<Any, Any, Any?>() {

    interface DownloadCallback {
        fun onDownloaded(file: File)
    }

    override fun doInBackground(vararg args: Any?): Any? {
        if (CrashShield.shouldSkip(this)) return null
        return try {
            // AsyncTask hands the params over as an Object[]: cast each one, not the array.
            val src = args.map { it as String }.toTypedArray()
            downloadFile(*src)
        } catch (t: Throwable) {
            CrashShield.report(t, this)
            null
        }
    }

    override fun onPostExecute(result: Any?) {
        if (CrashShield.shouldSkip(this)) return
        try {
            // A null result from a skipped or crashed download makes this cast throw, which is
            // reported instead of notified.
            val success = result as Boolean
            notifyResult(success)
        } catch (t: Throwable) {
            CrashShield.report(t, this)
        }
    }


    private fun downloadFile(vararg path: String?): Boolean? {
        if (CrashShield.shouldSkip(this)) return null
        try {
            try {
                val urlCon = URL(url).openConnection()
                val contentLength = urlCon.contentLength
                // A response with no length (contentLength -1) counts as failure, because the copy
                // loop needs a byte count.
                if (contentLength < 0) return false
                val buffer = ByteArray(8192)
                var remaining = contentLength.toLong()
                DataInputStream(urlCon.getInputStream()).use { dataInputStream ->
                    DataOutputStream(FileOutputStream(destFile)).use { dataOutputStream ->
                        while (remaining > 0) {
                            // Reads at most one buffer or what remains, so 20000 bytes take reads
                            // of up to 8192, 8192, then 3616.
                            val toRead = minOf(buffer.size.toLong(), remaining).toInt()
                            val read = dataInputStream.read(buffer, 0, toRead)
                            // A stream that ends before contentLength bytes throws here, and the
                            // catch below turns that into false.
                            if (read < 0) throw EOFException()
                            dataOutputStream.write(buffer, 0, read)
                            remaining -= read
                        }
                        dataOutputStream.flush()
                    }
                }

                return true
            } catch (e: Exception) {
                // Any failure counts as an unsuccessful download
            }
            return false
        } catch (t: Throwable) {
            CrashShield.report(t, this)
            return null
        }
    }

    private fun notifyResult(result: Boolean) {
        if (CrashShield.shouldSkip(this)) return
        if (result) {
            try {
                callback.onDownloaded(destFile)
            } catch (t: Throwable) {
                CrashShield.report(t, this)
            }
        }
    }

}
