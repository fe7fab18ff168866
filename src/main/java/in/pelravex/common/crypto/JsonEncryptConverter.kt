/*
 * Serialises a request object to UTF-8 JSON with the type adapter, encrypts those bytes with
 * AES-GCM under a fresh nonce, and sends the ciphertext and nonce wrapped in an EncryptPayload
 * JSON body. JsonDecryptConverter reads this same payload shape back.
 */
package `in`.pelravex.common.crypto

import `in`.pelravex.common.model.EncryptPayload
import okio.Buffer
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.RequestBody
import com.google.gson.TypeAdapter
import retrofit2.Converter
import java.io.OutputStreamWriter
import javax.crypto.spec.SecretKeySpec

/**
 * JSON data converter class for encrypting network data before sending
 */
internal class JsonEncryptConverter(
    secretKey: String,
    private val gson: Gson,
    private val adapter: TypeAdapter<Any>
) :
    Converter<Any, RequestBody> {

    private val cipher = AesGcmCipher(SecretKeySpec(secretKey.toByteArray(), "AES"))

    override fun convert(value: Any): RequestBody {
        val buffer = Buffer()
        val writer = OutputStreamWriter(buffer.outputStream(), Charsets.UTF_8)
        val jsonWriter = gson.newJsonWriter(writer)
        adapter.write(jsonWriter, value)
        // Closing the JSON writer flushes the OutputStreamWriter into the buffer. Reading the
        // bytes before this could miss characters still held in the writer.
        jsonWriter.close()
        val byteArray = buffer.readByteArray()
        if (DEBUG) {
            // Debug message, only built and not written anywhere
            "Json String: ${String(byteArray, Charsets.UTF_8)}"
        }
        // A new nonce is made on each call and serves as both the GCM IV and the iv field sent
        // along.
        val nonce = cipher.generateNonce()
        val cipherString = cipher.encrypt(byteArray, nonce)
        // A length of "0" means there is no padding to strip, because the decrypt side trims only
        // when the length is above 0.
        val encryptPayload = EncryptPayload(
            ciphertext = cipherString,
            iv = nonce,
            length = "0"
        )
        // A copy of the shared Gson that writes only fields marked @Expose, so the original gson
        // keeps its settings.
        val payload = gson.newBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(encryptPayload)
            .toByteArray(Charsets.UTF_8)
        return RequestBody.create(
            JSON_MEDIA_TYPE,
            payload
        )
    }

    companion object {

        private val DEBUG: Boolean = false

        private val JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8")

        private val TAG = JsonEncryptConverter::class.java.simpleName
    }
}
