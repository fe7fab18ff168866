/*
 * Uploads one saved crash report in the background once the device is online. enqueueCrashWork
 * schedules a unique one-time job that carries the file's directory and name. doWork reads the
 * file, asks the crash endpoint for an upload URL under a version-and-date path, then PUTs the
 * text with a device metadata part to that URL. Both network calls run through Retrofit's enqueue,
 * so doWork returns success as soon as they are queued. The local file is deleted only after the
 * upload returns a 2xx response.
 */
package `in`.pelravex.common.crashes.alarm

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import `in`.pelravex.common.api.CrashApi
import `in`.pelravex.common.crashes.api.BucketKeyRequest
import `in`.pelravex.common.crashes.api.BucketKeyResponse
import `in`.pelravex.common.init.CommonInitProvider
import `in`.pelravex.common.network.RetrofitProvider
import `in`.pelravex.common.pref.AccountPref
import `in`.pelravex.common.utils.CommonUtil
import kotlinx.coroutines.coroutineScope
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileReader
import java.util.Calendar
import java.util.concurrent.TimeUnit

class CrashHandlerWork(private val context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * crashApi is null when RetrofitProvider has no instance. Every later crashApi?. call is then
     * skipped with no error.
     */
    private val accountPref: AccountPref? = AccountPref(context)
    private val crashApi: CrashApi? = RetrofitProvider.getInstance()?.crashApiService

    /**
     * The time is taken when the worker is built, so the whole upload is filed under that day.
     */
    private val calendar = Calendar.getInstance().apply {
        timeInMillis = System.currentTimeMillis()
    }

    /**
     * Fixed when the worker is constructed. Calendar.MONTH is zero-based, so 1 is added to it.
     */
    private val datePath = "2.9.0/${calendar.get(Calendar.YEAR)}/${calendar.get(Calendar.MONTH) + 1}/${calendar.get(Calendar.DAY_OF_MONTH)}"

    override suspend fun doWork(): Result = coroutineScope {

        // Keys must match those written by buildInputData. A missing key gives null, and the job
        // ends with success without uploading anything.
        val filename = inputData.getString("bundle-extra-crash-handler-filename")
        val localPath = inputData.getString("bundle-extra-crash-handler-local-path")

        if (localPath != null && filename != null) {
            // An IOException here, such as a missing file, propagates out of doWork, and
            // CoroutineWorker turns it into a failed result.
            val stackTrace = readCrashFile(localPath, filename)

            if (DEBUG) {
                Log.d(TAG, "Stack Trace: $stackTrace")
            }

            if (stackTrace != null) {
                requestPresignedUrl(stackTrace, filename)
            }
        }

        Result.success()
    }

    private fun readCrashFile(localPath: String, fileName: String): String? {

        val crashFile = File(localPath, fileName)

        if (DEBUG) {
            Log.d(TAG, "File Exists: ${crashFile.exists()}")
        }

        val reader = FileReader(crashFile)
        // readText loads the whole file into memory as a single string.
        val stackTrace = reader.readText()
        reader.close()

        return stackTrace
    }

    private fun requestPresignedUrl(stackTrace: String, filename: String) {

        if (DEBUG) {
            Log.d(TAG, "Image Path: $datePath")
        }

        // Month and day are not zero-padded. A worker built on the fifth day of the third month
        // sends 2.9.0/<year>/3/5/<filename>.
        crashApi?.requestBucketKey(BucketKeyRequest("$datePath/$filename"))?.enqueue(object : Callback<BucketKeyResponse> {
            override fun onFailure(call: Call<BucketKeyResponse>, t: Throwable) {
                if (DEBUG) {
                    Log.d(TAG, "Fetch pre signed url failed ${t.message}")
                }
            }

            // Only a 2xx response whose body and url are both non-null goes on to the upload. Any
            // other outcome ends the chain here.
            override fun onResponse(call: Call<BucketKeyResponse>, response: Response<BucketKeyResponse>) {
                if (response.isSuccessful) {
                    response.body()?.url?.let { url ->
                        buildAndUploadCrash(url, stackTrace, filename)
                    }
                } else {
                    if (DEBUG) {
                        Log.d(TAG, "Fetch pre signed url Failed: ${CommonUtil.errorMessage(response.errorBody(), response.message())}")
                    }
                }
            }
        })
    }

    private fun buildAndUploadCrash(url: String, stackTrace: String, filename: String) {

        if (DEBUG) {
            Log.d(TAG, "File Name: $filename")
        }

        // MediaType.parse("stacktrace") finds no slash and returns null, so the part body goes out
        // without a content type. The part is named "crash" and carries the file name.
        val uploadedFile = MultipartBody.Part.createFormData(
            "crash", filename, RequestBody.create(MediaType.parse("stacktrace"), stackTrace)
        )

        // Build type, version code and version name are fixed literals here. The user hash and
        // device fields are read at the moment of upload.
        val meta = RequestBody.create(
            MultipartBody.FORM,
            """
                User Hash: ${accountPref?.getUserHash()}
                Build Type: release
                Version Code: 268
                Version Name: 2.9.0
                Brand: ${android.os.Build.BRAND}
                Model: ${android.os.Build.MODEL}
                Product: ${android.os.Build.PRODUCT}
                OS Version: ${android.os.Build.VERSION.SDK_INT}
            """.trimIndent()
        )

        uploadCrash(url, filename, meta, uploadedFile)
    }

    private fun uploadCrash(url: String, fileName: String, meta: RequestBody, file: MultipartBody.Part) {
        crashApi?.uploadCrashFile(url, meta, file)?.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (DEBUG) {
                    Log.d(TAG, "Upload crash failed ${t.message}")
                }
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                if (response.isSuccessful) {
                    // deleteFile works on the app's private files directory, not on localPath, and
                    // returns false when no such file exists there.
                    val deleted = context.deleteFile(fileName)
                    if (DEBUG) {
                        Log.d(TAG, "File deleted: $deleted")
                    }
                } else if (DEBUG) {
                    Log.d(TAG, "Upload crash failed: ${CommonUtil.errorMessage(response.errorBody(), response.message())}")
                }
            }
        })
    }

    companion object {
        private val TAG = CrashHandlerWork::class.java.simpleName
        private val DEBUG = false

        /**
         * A null fileName is stored as null, which reaches doWork and ends the job without an
         * upload.
         */
        private fun buildInputData(localPath: String, fileName: String?): Data {
            return Data.Builder()
                .putString("bundle-extra-crash-handler-local-path", localPath)
                .putString("bundle-extra-crash-handler-filename", fileName)
                .build()
        }

        // Schedules the crash upload once the device has a network connection
        fun enqueueCrashWork(localPath: String, fileName: String?) {

            // The job waits for any connected network and for at least the 10-second initial
            // delay.
            val constraints = Constraints
                .Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The unique name carries the file name, so each crash file gets its own upload.
            val crashUploadWork = OneTimeWorkRequestBuilder<CrashHandlerWork>()
                .addTag("risk-tag-name-crash-work")
                .setInputData(buildInputData(localPath, fileName))
                .setConstraints(constraints)
                .setInitialDelay(10L, TimeUnit.SECONDS)
                .build()

            // REPLACE cancels a pending job of the same name, so enqueueing the same file again
            // restarts its delay rather than adding a second upload. A null fileName makes the
            // name end in "null".
            WorkManager.getInstance(CommonInitProvider.requireContext())
                .enqueueUniqueWork("risk-work-name-crash-upload-$fileName", ExistingWorkPolicy.REPLACE, crashUploadWork)
        }
    }
}
