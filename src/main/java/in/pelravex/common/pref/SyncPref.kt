package `in`.pelravex.common.pref

import android.content.Context
import androidx.annotation.Keep
import `in`.pelravex.common.constants.Constants
import `in`.pelravex.common.utils.CommonUtil

/**
 * Sync settings read by the uploads. The file name and keys are Base64 encoded, as in the other
 * preference stores.
 */
@Keep
class SyncPref(context: Context) {

    private val pref = context.getSharedPreferences(CommonUtil.getBase64Encode(Constants.PREF_NAME_SYNC), Context.MODE_PRIVATE)

    val syncId: Long
        get() = pref.getLong(CommonUtil.getBase64Encode(Constants.PREF_KEY_SYNC_ID), 0)

    val syncMechanism: Int
        get() = pref.getInt(CommonUtil.getBase64Encode(Constants.PREF_KEY_SYNC_MECHANISM), 0)

    val isRealTime: Boolean
        get() = pref.getBoolean(CommonUtil.getBase64Encode(Constants.PREF_KEY_FOREGROUND_IS_REAL_TIME), false)
}
