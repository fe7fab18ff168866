/*
 * Reads device state straight from Android system services and settings providers, one independent
 * query per method, sharing only the injected context and logger. Where the underlying source can
 * be missing or unset, methods return null to mean unknown rather than folding it into false. No
 * call order is required.
 */
package `in`.pelravex.mobileriskmanager

import android.app.AlarmManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.fingerprint.FingerprintManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import android.telephony.TelephonyManager
import `in`.pelravex.logger.Logger

@Suppress("DEPRECATION")
class DeviceSettingsChecker(
    private val context: Context,
    private val logger: Logger
) {

    fun isLocationEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // True if either the GPS or the network provider is on; other providers are not consulted.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun isWifiEnabled(): Boolean? {
        val manager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        return manager?.isWifiEnabled
    }

    fun isDeveloperOptionsEnabled(): Boolean? {
        val manager = context.getSystemService(Context.USER_SERVICE) as UserManager?
        if (manager != null) {
            // When the setting is absent, eng builds default to enabled (1) and other builds to
            // disabled (0); any nonzero value counts as enabled.
            val enabled: Boolean = Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                if (Build.TYPE == "eng") 1 else 0
            ) != 0
            val restricted =
                manager.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES)
            // From Android 14 on, the user must also be an admin, so enabled and unrestricted on a
            // non-admin user still gives false.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val isUserAdmin: Boolean = manager.isAdminUser
                isUserAdmin && !restricted && enabled
            } else {
                !restricted && enabled
            }
        }
        // Null is returned only when no UserManager is available.
        logger.rareError("User Manager is null")
        return null
    }

    fun isAccessibilityEnabled(): Boolean? {
        // The -1 default marks an unset setting, which maps to null below, as does any other
        // negative value.
        val enabled: Int = Settings.Secure.getInt(
            context.contentResolver,
            Settings.Secure.ACCESSIBILITY_ENABLED,
            -1
        )
        return when {
            enabled >= 1 -> true
            enabled == 0 -> false
            else -> null
        }
    }

    fun isDataRoamingEnabled(): Boolean? {
        val manager: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Android 10 and later ask TelephonyManager directly; older versions read the secure
        // setting, where -1 again means unknown.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            manager.isDataRoamingEnabled
        } else {
            val enabled: Int = Settings.Secure.getInt(
                context.contentResolver,
                Settings.Secure.DATA_ROAMING,
                -1
            )
            when {
                enabled >= 1 -> true
                enabled == 0 -> false
                else -> null
            }
        }
    }

    fun isBluetoothEnabled(): Boolean {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        return if (manager != null) {
            val bluetoothAdapter = manager.adapter
            // A device without a Bluetooth adapter is reported as disabled, not unknown.
            bluetoothAdapter?.isEnabled ?: false
        } else false
    }

    fun isBiometricAvailable(): Boolean? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val manager = context.getSystemService(Context.BIOMETRIC_SERVICE) as BiometricManager
            // Only strong biometrics count; any status other than success, such as no hardware or
            // nothing enrolled, gives false.
            return manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
        } else {
            val manager =
                context.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
            // Before Android 11 this falls back to fingerprint, requiring detected hardware and at
            // least one enrolled fingerprint.
            return (manager != null) && manager.isHardwareDetected && manager.hasEnrolledFingerprints()
        }
    }

    fun isAdbEnabled(): Boolean {
        // Only the exact value 1 counts; an absent setting reads as 0 and gives false.
        return Settings.Global.getInt(
            context.contentResolver,
            Settings.Global.ADB_ENABLED,
            0
        ) == 1
    }

    /**
     * Returns the next alarm clock's trigger time in epoch milliseconds, or null when no alarm is
     * scheduled or no AlarmManager exists.
     */
    fun getNextAlarmTime(): Long? {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        return alarmManager?.nextAlarmClock?.triggerTime
    }
}
