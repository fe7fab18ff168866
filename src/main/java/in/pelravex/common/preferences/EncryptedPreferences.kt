/*
 * Stores a sync encryption salt in an EncryptedSharedPreferences file whose name and key are the
 * Base64 form of fixed constants. The constructor builds an AES256-GCM master key, asking for
 * StrongBox backing, then opens the file. If opening fails with a key store or crypto error, it
 * wipes the file and the master key entry and opens it once more, so stored values are lost in
 * that case. Reads and writes go through getSyncEncryptSalt and setSyncEncryptSalt.
 */
package `in`.pelravex.common.preferences

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import `in`.pelravex.common.utils.CommonUtil
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.ProviderException
import java.security.cert.CertificateException

/**
 * {@hide}
 */
class EncryptedPreferences(private val context: Context) {

    private val prefs: SharedPreferences
    private val masterKey: MasterKey

    init {
        masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .setRequestStrongBoxBacked(true)
            .build()
        prefs = try {
            createPrefs()
        } catch (e: Exception) {
            // key material is unusable: wipe the stored prefs and key, then create them again
            if (e is KeyStoreException || e is GeneralSecurityException || e is ProviderException) {
                resetPrefs()
                // A second failure here is not caught and propagates out of the constructor.
                createPrefs()
            } else {
                // Other exceptions are rethrown without touching the stored data.
                throw e
            }
        }
    }

    private fun clearPrefs() {
        context.getSharedPreferences(
            CommonUtil.getBase64Encode(PREF_NAME_SALT),
            Context.MODE_PRIVATE
        ).edit().clear().apply()
    }

    @Synchronized
    private fun createPrefs(): SharedPreferences {
        return EncryptedSharedPreferences.create(
            context,
            CommonUtil.getBase64Encode(PREF_NAME_SALT),
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Clears and deletes the preference file and removes the master key from the Android key store.
     */
    private fun resetPrefs() {
        try {
            // The path is built from the parent of filesDir, where shared_prefs lives, and is used
            // only to check that the file exists.
            val prefFile = File("${context.filesDir.parent}/shared_prefs/${
                CommonUtil.getBase64Encode(
                    PREF_NAME_SALT
                )
            }.xml")
            if (DEBUG) Log.d(TAG, "Shared pref path ${prefFile.absolutePath}")
            // Clearing first empties the contents even when the file is not deleted.
            clearPrefs()
            if (prefFile.exists()) {
                val wasDeleted = context.deleteSharedPreferences(
                    CommonUtil.getBase64Encode(PREF_NAME_SALT)
                )
                if (DEBUG) Log.d(TAG, "Shared pref file deleted: $wasDeleted")
            }
            KeyStore.getInstance("AndroidKeyStore").apply {
                // load(null) must run before the Android key store can be used; the entry under
                // this alias is then removed.
                load(null)
                deleteEntry("_androidx_security_master_key_")
            }
        } catch (e: Exception) {
            // Only the listed failures are swallowed, and logged when DEBUG is on, so createPrefs
            // is still attempted; anything else propagates.
            @Suppress("MoveVariableDeclarationIntoWhen")
            when (e) {
                is KeyStoreException, is SecurityException, is CertificateException,
                is IOException, is NoSuchAlgorithmException -> {
                    if (DEBUG) Log.d(TAG, "Reset shared pref error: ${e.message}")
                }
                else -> throw e
            }
        }
    }

    /**
     * Returns NOT_YET_SAVED when no value is stored, so callers never get null.
     */
    fun getSyncEncryptSalt(): String {
        return prefs.getString(
            CommonUtil.getBase64Encode(PREF_KEY_SYNC_ENCRYPT_SALT),
            null
        ) ?: NOT_YET_SAVED
    }

    fun setSyncEncryptSalt(value: String) {
        // apply writes to disk asynchronously, but later reads on this instance see the value at
        // once.
        prefs.edit().putString(CommonUtil.getBase64Encode(PREF_KEY_SYNC_ENCRYPT_SALT), value).apply()
    }

    companion object {
        private val TAG = EncryptedPreferences::class.java.simpleName
        private const val DEBUG = false

        private const val PREF_NAME_SALT = "risk-pref-name-salt"
        private const val PREF_KEY_SYNC_ENCRYPT_SALT = "risk-pref-key-sync-encrypt-salt"

        // returned while no salt has been saved yet
        private const val NOT_YET_SAVED = "not_yet_saved"
    }
}
