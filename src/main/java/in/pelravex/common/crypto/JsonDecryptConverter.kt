/*
 * Turns an encrypted response body into an object. The body is parsed as an EncryptPayload, its
 * ciphertext is decrypted with AES-GCM using the payload's iv, trailing dash padding sized by the
 * payload's length is cut off, and the remaining text is read by the type adapter. The payload
 * shape is the same one JsonEncryptConverter writes.
 */
package `in`.pelravex.common.crypto

import `in`.pelravex.common.model.EncryptPayload
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.stream.JsonToken
import okhttp3.ResponseBody
import com.google.gson.TypeAdapter
import retrofit2.Converter
import java.io.StringReader
import javax.crypto.spec.SecretKeySpec

internal class JsonDecryptConverter(
    secretKey: String,
    private val gson: Gson,
    private val adapter: TypeAdapter<Any>,
    private val isLenient: Boolean,
) : Converter<ResponseBody, Any?> {

    /**
     * The key bytes are the UTF-8 bytes of the secret string, and AES accepts only 16, 24 or 32
     * byte keys, so any other length fails when the cipher is initialised.
     */
    private val cipher = AesGcmCipher(
        SecretKeySpec(secretKey.toByteArray(), "AES"),
    )

    override fun convert(value: ResponseBody): Any? {
        return decodeResponse(value)
    }

    private fun decodeResponse(value: ResponseBody): Any? {
        // use closes the body after it is read, including when decryption or parsing throws.
        value.use { value ->
            val encryptPayload = gson.fromJson(value.string(), EncryptPayload::class.java)
            val cipherDecoded: String = decryptPayload(encryptPayload)
            // Removing actual length of the cipher text to get correct json
            val lastPosition = encryptPayload.length?.toIntOrNull() ?: DEFAULT_POSITION
            val correctJsonResponse: String = if (lastPosition > DEFAULT_POSITION) {
                // For example, length "3" and decrypted text {"a":1}--- give {"a":1}. If the dash
                // run is absent, substringBeforeLast returns the whole text.
                cipherDecoded.substringBeforeLast(
                    buildPadding(lastPosition),
                )
            } else {
                cipherDecoded
            }
            if (DEBUG) {
                // Debug message, only built and not written anywhere
                "Correct Response: $correctJsonResponse"
            }
            val jsonReader = gson.newJsonReader(correctJsonResponse.toReader())
            val result = adapter.read(jsonReader)
            // Any content left after the first JSON value, such as padding that was not stripped,
            // makes the conversion fail instead of being ignored.
            if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw JsonIOException("JSON document was not fully consumed.")
            }
            return result
        }
    }

    private fun decryptPayload(encryptPayload: EncryptPayload): String {
        val encryptedString: String = encryptPayload.ciphertext
        val iv: String = encryptPayload.iv
        return cipher.decrypt(encryptedString, iv, isLenient)
    }

    private fun String.toReader() = StringReader(this)

    /**
     * Returns length dashes; for example, 3 gives "---". 0 or a negative value gives an empty string.
     */
    private fun buildPadding(length: Int): String {
        var padding = ""
        for (i in 0 until length) {
            padding = padding.plus("-")
        }
        return padding
    }

    companion object {

        private val TAG = JsonDecryptConverter::class.java.simpleName

        private val DEBUG: Boolean = false

        private const val DEFAULT_POSITION = 0
    }
}
