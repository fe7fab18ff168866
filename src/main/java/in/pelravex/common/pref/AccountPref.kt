/*
 * Stores and reads account credentials in a private SharedPreferences file. The file name, every
 * key and every value pass through CommonUtil.getBase64Encode, and values are decoded with
 * getBase64Decode on read. Each save pairs with a getter on the same encoded key, so both sides
 * must keep the same key string. Saves use apply, so they are written to disk asynchronously while
 * later reads in the process already see them.
 */
package `in`.pelravex.common.pref

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import `in`.pelravex.common.utils.CommonUtil

@Keep
class AccountPref(context: Context) {

    /**
     * If opening the file throws StackOverflowError, pref is null: every save then does nothing
     * and every getter returns null.
     */
    private val pref = try {
        context.getSharedPreferences(CommonUtil.getBase64Encode("pref-name-account-details"),
            Context.MODE_PRIVATE)
    } catch (e: StackOverflowError) {
        if (DBG) {
            Log.e(TAG, "Stack Overflow Error")
        }
        null
    }

    fun saveUsername(username: String) {
        pref?.edit()?.putString(
            CommonUtil.getBase64Encode("pref-key-username"),
            CommonUtil.getBase64Encode(username)
        )?.apply()
    }

    fun saveAccessToken(accessToken: String) {
        pref?.edit()?.putString(
            CommonUtil.getBase64Encode("pref-key-access-token"),
            CommonUtil.getBase64Encode(accessToken)
        )?.apply()
    }

    fun saveApiKey(apiKey: String) {
        pref?.edit()?.putString(
            CommonUtil.getBase64Encode("pref-key-message-account-api-key"),
            CommonUtil.getBase64Encode(apiKey)
        )?.apply()
    }

    fun saveUserHash(userHash: String) {
        pref?.edit()?.putString(
            CommonUtil.getBase64Encode("pref-key-user-hash"),
            CommonUtil.getBase64Encode(userHash)
        )?.apply()
    }

    /**
     * Returns null when nothing was saved under the key, without calling the decoder.
     */
    fun getAccessToken(): String? {
        return pref?.getString(
            CommonUtil.getBase64Encode("pref-key-access-token"),
            null
        )?.let {
            CommonUtil.getBase64Decode(it)
        }
    }

    fun getApiKey(): String? {
        return pref?.getString(
            CommonUtil.getBase64Encode("pref-key-message-account-api-key"),
            null
        )?.let {
            CommonUtil.getBase64Decode(it)
        }
    }

    fun getUsername(): String? {
        return pref?.getString(
            CommonUtil.getBase64Encode("pref-key-username"),
            null
        )?.let {
            CommonUtil.getBase64Decode(it)
        }
    }

    fun getUserHash(): String? {
        return pref?.getString(
            CommonUtil.getBase64Encode("pref-key-user-hash"),
            null
        )?.let {
            CommonUtil.getBase64Decode(it)
        }
    }

    companion object {
        private val TAG = AccountPref::class.java.simpleName
        private const val DBG = false
    }
}
