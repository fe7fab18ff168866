package `in`.pelravex.mobileriskmanager

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import `in`.pelravex.common.utils.CommonUtil.getBase64Decode
import `in`.pelravex.common.utils.CommonUtil.getBase64Encode

/**
 * Keeps the permission list last sent to the server in the app's preferences, as JSON, with the
 * file name, key and value Base64 encoded like the other stores.
 */
internal class DeviceMatchApi(context: Context) {

    private val prefs = context.getSharedPreferences(getBase64Encode("pref-name-device-match"), Context.MODE_PRIVATE)
    private val key = getBase64Encode("pref-key-device-match-permissions")

    fun loadPermissions(): ArrayList<PermissionEntity> {
        val stored = prefs.getString(key, null) ?: return ArrayList()
        return Gson().fromJson(getBase64Decode(stored), object : TypeToken<ArrayList<PermissionEntity>>() {}.type)
    }

    /** Replaces the stored entries of the same names; the others stay. */
    fun savePermissions(permissions: List<PermissionEntity>) {
        val names = permissions.map { it.name }.toSet()
        val merged = loadPermissions().filter { it.name !in names } + permissions
        prefs.edit().putString(key, getBase64Encode(Gson().toJson(merged))).apply()
    }
}
