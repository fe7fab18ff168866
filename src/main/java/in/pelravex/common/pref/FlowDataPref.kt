package `in`.pelravex.common.pref

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.annotation.Keep
import `in`.pelravex.common.utils.CommonUtil

@Keep
class FlowDataPref(context: Context) {

    /**
     * Stays null if opening the store throws StackOverflowError. Every getter then returns the
     * value after its ?: and every save does nothing.
     */
    private val pref: SharedPreferences? = try {
            // The file name is the Base64 encoding of the joined string. Changing either part or
            // the encoding opens a different file, and earlier saved flags are no longer read.
            context.getSharedPreferences((CommonUtil.getBase64Encode("mobile-risk-manager-pref-name" + "-flow-data")), Context.MODE_PRIVATE)
        } catch (e: StackOverflowError) {
            if (DBG) {
                Log.e(TAG, "Stack Overflow Error")
            }
            null
        }

    /**
     * Keys are Base64 encoded the same way as the file name. Each getter and its save must use the
     * same literal, or saved values are never read back.
     */
    fun isFlowApps(): Boolean {
        // An unset key reads true, so this flow counts as enabled until it is saved as false.
        return pref?.getBoolean(CommonUtil.getBase64Encode("pref-key-flow-apps"), true) ?: true
    }

    fun isFlowBattery(): Boolean {
        return pref?.getBoolean(CommonUtil.getBase64Encode("pref-key-flow-battery"), true) ?: true
    }

    fun isFlowBluetooth(): Boolean {
        return pref?.getBoolean(CommonUtil.getBase64Encode("pref-key-flow-bluetooth"), true) ?: true
    }

    fun isFlowCalendar(): Boolean {
        // An unset key reads false, so this flow stays off until it is saved as true.
        return pref?.getBoolean(CommonUtil.getBase64Encode("pref-key-flow-calendar"), false) ?: false
    }

    fun isFlowCallLogs(): Boolean {
        return pref?.getBoolean(CommonUtil.getBase64Encode("pref-key-flow-call-logs"), false) ?: false
    }

    fun isFlowContacts(): Boolean {
        return pref?.getBoolean(CommonUtil.getBase64Encode("pref-key-flow-contacts"), false) ?: false
    }

    fun isFlowDevice(): Boolean {
        return pref?.getBoolean(CommonUtil.getBase64Encode("pref-key-flow-device"), true) ?: true
    }

    fun isFlowDeviceMatch(): Boolean {
        return pref?.getBoolean(CommonUtil.getBase64Encode("pref-key-flow-device-match"), true) ?: false
    }

    fun isFlowIncomingSms(): Boolean {
        return pref?.getBoolean(CommonUtil.getBase64Encode("pref-key-flow-incoming-sms"), true) ?: true
    }

    fun isFlowLocation(): Boolean {
        return pref?.getBoolean(CommonUtil.getBase64Encode("pref-key-flow-location"), true) ?: true
    }

    fun isFlowLogger(): Boolean {
        return pref?.getBoolean(CommonUtil.getBase64Encode("pref-key-flow-logger"), true) ?: true
    }

    fun isFlowNotification(): Boolean {
        return pref?.getBoolean(CommonUtil.getBase64Encode("pref-key-flow-notifications"), false) ?: true
    }

    fun isFlowPermissions(): Boolean {
        return pref?.getBoolean(CommonUtil.getBase64Encode("pref-key-flow-permissions"), true) ?: true
    }

    fun isFlowSensor(): Boolean {
        return pref?.getBoolean(CommonUtil.getBase64Encode("pref-key-flow-sensor"), true) ?: true
    }

    fun isFlowSetting(): Boolean {
        return pref?.getBoolean(CommonUtil.getBase64Encode("pref-key-flow-setting"), false) ?: false
    }

    fun isFlowSms(): Boolean {
        return pref?.getBoolean(CommonUtil.getBase64Encode("pref-key-flow-sms"), true) ?: true
    }

    fun saveFlowApps(enable: Boolean) {
        // apply() updates the in-memory value at once and writes to disk in the background. A
        // getter called right after sees the new value.
        pref?.edit()?.putBoolean(CommonUtil.getBase64Encode("pref-key-flow-apps"), enable)?.apply()
    }

    fun saveFlowBattery(enable: Boolean) {
        pref?.edit()?.putBoolean(CommonUtil.getBase64Encode("pref-key-flow-battery"), enable)?.apply()
    }

    fun saveFlowBluetooth(enable: Boolean) {
        pref?.edit()?.putBoolean(CommonUtil.getBase64Encode("pref-key-flow-bluetooth"), enable)?.apply()
    }

    fun saveFlowCalendar(enable: Boolean) {
        pref?.edit()?.putBoolean(CommonUtil.getBase64Encode("pref-key-flow-calendar"), enable)?.apply()
    }

    fun saveFlowCallLogs(enable: Boolean) {
        pref?.edit()?.putBoolean(CommonUtil.getBase64Encode("pref-key-flow-call-logs"), enable)?.apply()
    }

    fun saveFlowContacts(enable: Boolean) {
        pref?.edit()?.putBoolean(CommonUtil.getBase64Encode("pref-key-flow-contacts"), enable)?.apply()
    }

    fun saveFlowDevice(enable: Boolean) {
        pref?.edit()?.putBoolean(CommonUtil.getBase64Encode("pref-key-flow-device"), enable)?.apply()
    }

    fun saveFlowDeviceMatch(enable: Boolean) {
        pref?.edit()?.putBoolean(CommonUtil.getBase64Encode("pref-key-flow-device-match"), enable)?.apply()
    }

    fun saveFlowIncomingSms(enable: Boolean) {
        pref?.edit()?.putBoolean(CommonUtil.getBase64Encode("pref-key-flow-incoming-sms"), enable)?.apply()
    }

    fun saveFlowLocation(enable: Boolean) {
        pref?.edit()?.putBoolean(CommonUtil.getBase64Encode("pref-key-flow-location"), enable)?.apply()
    }

    fun saveFlowLogger(enable: Boolean) {
        pref?.edit()?.putBoolean(CommonUtil.getBase64Encode("pref-key-flow-logger"), enable)?.apply()
    }

    fun saveFlowNotification(enable: Boolean) {
        pref?.edit()?.putBoolean(CommonUtil.getBase64Encode("pref-key-flow-notifications"), enable)?.apply()
    }

    fun saveFlowPermissions(enable: Boolean) {
        pref?.edit()?.putBoolean(CommonUtil.getBase64Encode("pref-key-flow-permissions"), enable)?.apply()
    }

    fun saveFlowSensor(enable: Boolean) {
        pref?.edit()?.putBoolean(CommonUtil.getBase64Encode("pref-key-flow-sensor"), enable)?.apply()
    }

    fun saveFlowSetting(enable: Boolean) {
        pref?.edit()?.putBoolean(CommonUtil.getBase64Encode("pref-key-flow-setting"), enable)?.apply()
    }

    fun saveFlowSms(enable: Boolean) {
        pref?.edit()?.putBoolean(CommonUtil.getBase64Encode("pref-key-flow-sms"), enable)?.apply()
    }

    companion object {

        /**
         * While this is false, the Log.e call above never runs.
         */
        private const val DBG = false

        private val TAG = FlowDataPref::class.java.simpleName
    }
}
