package `in`.pelravex.common.crypto

import android.util.Base64
import `in`.pelravex.common.utils.CommonUtil
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES Cipher to encrypt and decrypt network responses as GCM mode
 */
internal class AesGcmCipher(private val secretKeySpec: SecretKeySpec) {

    private val secureRandom = SecureRandom()

    /**
     * Function to decrypt network response with initialization vector
     */
    fun decrypt(cipherMessage: String, iv: String, isLenient: Boolean): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val ivValue = iv.decodeBase64()
        // 128 is the GCM tag length in bits. doFinal throws if the tag does not verify against the
        // key and IV.
        val gcmParameterSpec = GCMParameterSpec(128, ivValue)
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec)
        // String(bytes) decodes with the platform default charset, which is UTF-8 on Android.
        return String(cipher.doFinal(cipherMessage.decodeBase64()))
    }

    /**
     * Function to encrypt network request using
     * AES in GCM mode with a provided nonce
     */
    fun encrypt(cipherText: ByteArray, iv: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, iv.decodeBase64())
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, spec)
        // In GCM mode, doFinal appends the 16-byte tag to the ciphertext before it is Base64
        // encoded.
        return CommonUtil.getBase64Encode(cipher.doFinal(cipherText))
    }

    fun generateNonce(): String {
        // 12 random characters in the range '0'..'z'
        val randomString = CharArray(12) { (48 + secureRandom.nextInt(75)).toChar() }
        // The characters are all ASCII, so Base64 decoding gives back exactly 12 bytes, the usual
        // GCM IV size.
        return CommonUtil.getBase64Encode(String(randomString))
    }

    private fun String.decodeBase64(): ByteArray {
        return Base64.decode(this.toByteArray(), Base64.DEFAULT)
    }

    companion object
}
