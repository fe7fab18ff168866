/*
 * Plugs into Retrofit to turn request objects into encrypted bodies and encrypted responses back
 * into objects. Each converter gets a Gson adapter for the declared type plus a key: requests use
 * encryptKey through JsonEncryptConverter, and responses use decryptKey through
 * JsonDecryptConverter. Instances come only from the create overloads, and the single-key ones
 * make that key serve both directions.
 */
package `in`.pelravex.common.network.converters

import androidx.annotation.Keep
import `in`.pelravex.common.crypto.JsonDecryptConverter
import `in`.pelravex.common.crypto.JsonEncryptConverter
import com.google.gson.Gson
import okhttp3.RequestBody
import okhttp3.ResponseBody
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import retrofit2.Converter
import retrofit2.Retrofit

@Keep
class EncryptConverterFactory @Keep private constructor(
    private val gson: Gson, private val encryptKey: String, private val decryptKey: String
) : Converter.Factory() {
    @Keep
    private constructor(gson: Gson, encryptDecryptKey: String) : this(gson, encryptKey =encryptDecryptKey, decryptKey = encryptDecryptKey)
    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<Annotation>,
        methodAnnotations: Array<Annotation>,
        retrofit: Retrofit): Converter<*, RequestBody> {
        val adapter = gson.getAdapter(TypeToken.get(type) as TypeToken<Any>)
        return JsonEncryptConverter(encryptKey, gson, adapter)
    }

    override fun responseBodyConverter(
        type: Type, annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> {
        val adapter = gson.getAdapter(TypeToken.get(type) as TypeToken<Any>)
        // True when one key serves both ways, as with the single-key create overloads; the decrypt
        // converter receives this flag.
        val isSameKey = encryptKey == decryptKey
        return JsonDecryptConverter(decryptKey, gson, adapter, isSameKey)
    }
    companion object {
        @Keep
        @JvmStatic
        fun create(secretKey: String): EncryptConverterFactory {
            // Uses a default Gson, so exclusion strategies configured on another Gson do not apply
            // here.
            return create(Gson(), secretKey)
        }
        @Keep
        @JvmStatic
        fun create(gson: Gson,  secretKey: String): EncryptConverterFactory {
            return EncryptConverterFactory(gson, secretKey)
        }
        @Keep
        @JvmStatic
        fun create(gson: Gson,  encryptKey: String, decryptKey: String): EncryptConverterFactory {
            return EncryptConverterFactory(gson, encryptKey, decryptKey)
        }

        private const val DBG = false
        private val TAG = EncryptConverterFactory::class.java.simpleName
    }
}
