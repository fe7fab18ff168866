/*
 * Supplies encryption keys and a per-customer salt from native methods, with a fallback when
 * CommonInitProvider has not reported a successful start. The keys arrive Base64-encoded from
 * native code and are decoded here. The salt is computed natively and saved in encrypted
 * preferences, so a later call made without successful init can still return the last stored
 * value.
 */
package `in`.pelravex.common.auth

import android.content.Context
import androidx.annotation.Keep
import `in`.pelravex.common.preferences.EncryptedPreferences
import `in`.pelravex.common.init.CommonInitProvider
import `in`.pelravex.common.utils.CommonUtil

@Keep
class AuthClientUser(private val context: Context) {

    private external fun computeSalt(customerId: String): String
    private external fun getClientDecryptKey(): String
    private external fun getClientEncryptKey(): String

    /**
     * Gives back the literal "read_failed" instead of a key when init did not succeed, so callers
     * get a string rather than an exception.
     */
    val decryptKey: String
        get() {
            return if (CommonInitProvider.sInitializeSuccessful) {
                CommonUtil.getBase64Decode(getClientDecryptKey())
            } else "read_failed"
        }

    val encryptKey: String
        get() {
            return if (CommonInitProvider.sInitializeSuccessful) {
                CommonUtil.getBase64Decode(getClientEncryptKey())
            } else "read_failed"
        }

    private val saltPref: String
        get() = EncryptedPreferences(context).getSyncEncryptSalt()

    private fun updateSaltPref(salt: String) {
        EncryptedPreferences(context).setSyncEncryptSalt(salt)
    }

    /**
     * Synchronized so two callers cannot interleave computing the salt and storing it.
     */
    @Keep
    @Synchronized
    fun getSalt(customerId: String): String {
        val salt: String
        if (CommonInitProvider.sInitializeSuccessful) {
            salt = computeSalt(customerId)
            updateSaltPref(salt)
        } else {
            // The stored salt is whatever the last successful call saved, whatever customerId is
            // passed now.
            salt = saltPref
        }
        return salt
    }
}
