package `in`.pelravex.common.utils

import android.content.Context
import android.util.Base64
import android.util.Log

import androidx.annotation.Keep

import `in`.pelravex.common.init.CommonInitProvider
import `in`.pelravex.common.pref.AccountPref
import okio.BufferedSink
import okio.GzipSink
import okhttp3.MediaType
import okio.buffer
import okhttp3.RequestBody
import okhttp3.ResponseBody

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.GZIPOutputStream

import kotlin.math.max

import org.json.JSONException
import org.json.JSONObject

/**
 * Stateless helpers for network error text, gzip, Base64 and hashing.
 */
@Keep
internal object CommonUtil {

    private val TAG = CommonUtil::class.java.simpleName

    /**
     * Debug Logs Flag
     */
    private const val DBG = false

    // Constants
    private const val ERROR_JSON_MESSAGE_SMALL_CASE = "message"
    private const val ERROR_JSON_MESSAGE_PASCAL_CASE = "Message"
    private const val HEX_255 = 255

    /**
     * This method tries to Catch Response Body from Okhttp
     * and parse the error message accordingly.
     *
     * @param responseBody Response Body
     * @param message Fallback message used when the body is missing or empty
     * @return error message in {@code String}
     */
    @JvmStatic
    fun errorMessage(responseBody: ResponseBody?, message: String): String {
        var responseString: String? = null

        try {
            // Reading the body may fail or run out of memory on a very large body; either way the
            // fallback message is used.
            responseString = responseBody?.string()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }

        // A null body, a failed read and an empty body all fall back to the message argument, so
        // the result is never null.
        return if (responseString.isNullOrEmpty()) parseFailureResponse(message)
        else parseFailureResponse(responseString)
    }

    /**
     * This method GZIP Compress based on
     * supplied Request Body{@link RequestBody}.
     *
     * @param body Request Body
     * @return request body in {@link RequestBody}
     */
    @JvmStatic
    fun gzip(body: RequestBody): RequestBody {
        return object : RequestBody() {
            override fun contentType(): MediaType? {
                return body.contentType()
            }

            override fun contentLength(): Long {
                // -1 means the length is unknown, so callers must not expect a fixed content
                // length for the compressed body.
                return -1 //We don't know the compressed length in advance!
            }

            override fun writeTo(sink: BufferedSink) {
                val gzipSink = GzipSink(sink).buffer()
                body.writeTo(gzipSink)
                // Closing flushes the buffered bytes and writes the gzip trailer; without it the
                // compressed stream is cut short.
                gzipSink.close()
            }
        }
    }

    /**
     * This method GZIP Compress based on
     * supplied data {@link byte[]} .
     *
     * @param body Byte Data Array
     * @return byte data array after gzip compression in {@link byte[]}
     */
    fun gzip(body: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        var gzip: GZIPOutputStream? = null

        try {
            // If writing fails, whatever was compressed so far is still returned rather than an
            // error.
            gzip = GZIPOutputStream(bos)
            gzip.write(body)
        } catch (e: IOException) {
            if (DBG) Log.e(TAG, "IO Exception: ${e.message}")
        } finally {
            try {
                // Closing must come before toByteArray, because close writes the gzip trailer into
                // bos. Empty input still gives a valid gzip stream with just a header and trailer.
                gzip?.close()
            } catch (e: IOException) {
                if (DBG) Log.e(TAG, "IO Exception: ${e.message}")
            }
        }
        return bos.toByteArray()
    }

    /**
     * This method parses the supplied Error String
     * and returns the appropriate error message according
     * to the response.
     *
     * @param errorString Error string
     * @return error string in {@code String}
     */
    @JvmStatic
    fun parseFailureResponse(errorString: String?): String {
        // Only direct callers can pass null here; errorMessage always passes a non-null string.
        if (errorString == null) return "Server Response is empty"
        try {
            // Non-JSON text throws JSONException and goes to the plain-text checks below. JSON
            // with neither key falls through and is returned unchanged.
            val jsonObject = JSONObject(errorString)
            // First check small case keys
            if (jsonObject.has(ERROR_JSON_MESSAGE_SMALL_CASE)) {
                val message = jsonObject.getString(ERROR_JSON_MESSAGE_SMALL_CASE)
                // The JSON path adds a "Status Message: " prefix; the plain-text path below does
                // not.
                if (message.contains("Hostname service.example not verified"))
                    return "Status Message: Hostname is not verified"
                else
                    return message
            }

            // Check Capital Case Keys
            if (jsonObject.has(ERROR_JSON_MESSAGE_PASCAL_CASE)) {
                val message = jsonObject.getString(ERROR_JSON_MESSAGE_PASCAL_CASE)
                if (message.contains("Hostname service.example not verified"))
                    return "Status Message: Hostname is not verified"
                else
                    return message
            }
            // Handle host name cases
        } catch (e: JSONException) {
            // Checked in order, and the first match wins. Unmatched text is returned as it is.
            when {
                errorString.contains("Unable to resolve host") -> return "Unable to resolve host"
                errorString.contains("Hostname service.example not verified") -> return "Hostname is not verified"
                errorString.contains("Software caused connection abort") -> return "Software caused connection abort"
                errorString.contains("Connection timed out") -> return "Connection timed out"
                else -> if (DBG) Log.e(TAG, "Parse Failure Error Message: ${e.message}")
            }
        }
        return errorString
    }

    /**
     * This method returns base64 encoded
     * of supplied string data as {@code String}.
     *
     * @param s String data
     * @return base64 encoded string data as {@code String}
     */
    @Keep
    @JvmStatic
    fun getBase64Encode(s: String): String {
        // Kotlin's toByteArray encodes as UTF-8.
        return getBase64Encode(s.toByteArray())
    }

    /**
     * This method returns base64 decoded of supplied base64
     * encoded string as {@code String}.
     *
     * @param s String data
     * @return base64 decoded string of supplied base64 encoded string in {@code String}
     */
    @JvmStatic
    fun getBase64Decode(s: String): String {
        // Base64.decode throws IllegalArgumentException on malformed input. The bytes are read
        // back as UTF-8.
        val base64DecodedByteArray = Base64.decode(s, Base64.NO_WRAP)
        return String(base64DecodedByteArray)
    }

    /**
     * This method returns base64 encoded
     * of supplied bytes data as {@code String}.
     *
     * @param bytes Byte array
     * @return base64 encoded string data as {@code String}
     */
    @Keep
    fun getBase64Encode(bytes: ByteArray): String {
        // NO_WRAP leaves out line breaks, so the result fits on one line in a header or JSON
        // value.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * This method returns base64 decoded of supplied base64
     * encoded string as {@code byte[]}.
     *
     * @param s String data
     * @return base64 decoded string of supplied base64 encoded string in {@code byte[]}
     */
    @JvmStatic
    fun getBase64DecodeBytes(s: String): ByteArray {
        return Base64.decode(s, Base64.NO_WRAP)
    }

    @JvmStatic
    fun getHash(context: Context): String? {
        // A missing token is passed to the hash as an empty string.
        val accessToken: String = AccountPref(context).getAccessToken() ?: ""
        // Returns null, without calling the native hash, until initialization has succeeded.
        return if (CommonInitProvider.sInitializeSuccessful) computeHash(accessToken) else null
    }

    @JvmStatic
    fun getMaxTime(actualMaxTime: Long, calculatedTime: Long): Long {
        // Gives the later of the two times, or the current clock when calculatedTime is not
        // positive. For example, (100, 250) gives 250, while (100, 0) gives now and ignores
        // actualMaxTime.
        return if (calculatedTime > 0) max(actualMaxTime, calculatedTime)
        else System.currentTimeMillis()
    }

    /**
     * This JNI function computes the hash
     * for the supplied access token.
     *
     * @param token Access Token
     * @return computed hash in {@code String}
     */
    private external fun computeHash(token: String): String

    @JvmStatic
    fun getMd5Hash(s: String): String? {
        try {
            // The result is always 32 lowercase hex characters; null is returned only if MD5 is
            // unavailable.
            val messageDigest = MessageDigest.getInstance("MD5")
            messageDigest.update(s.toByteArray())
            val hexString = StringBuilder()
            for (currentByte in messageDigest.digest()) {
                // Masking with 255 turns the signed byte into 0..255, so -1 gives "ff" and 10
                // gives "a", which is then padded to "0a".
                val singleByte = StringBuilder(Integer.toHexString(currentByte.toInt() and HEX_255))
                while (singleByte.length < 2) singleByte.insert(0, "0")
                hexString.append(singleByte)
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            if (DBG) Log.e(TAG, "No Such Algorithm: ${e.message}")
        }
        return null
    }
}
