/*
 * Collects a snapshot of app and device state and writes it through the library's logger.
 * startLogging queues one task on the shared single-thread executor, which runs the six steps in a
 * fixed order off the caller's thread. Most steps read a system service and return early when that
 * service is null or the API level is too low.
 */
package `in`.pelravex.logger.utils

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import androidx.annotation.Keep
import `in`.pelravex.logger.Logger
import `in`.pelravex.logger.common.multithreading.SingleThreadExecutor

@Keep
class LogUtils(private val context: Context) {

    private val logger = Logger.getLogger(TAG)

    private fun logAppVersion() {
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_ACTIVITIES
            )
            logger.debug("App Version Name", packageInfo.versionName)
            logger.debug("App Version Code", packageInfo.versionCode.toString())
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing package only prints the stack trace, and the remaining steps still run.
            e.printStackTrace()
        }
    }

    private fun logBackgroundRestricted() {
        // isBackgroundRestricted exists from API 28 (P), so older devices log nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return
        try {
            logger.debug("Is Background Restricted", activityManager.isBackgroundRestricted.toString())
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from the check is logged as an error under this label
            // instead of ending the task.
            logger.error("Parallel Space", e.message)
        }
    }

    private fun logDeviceState() {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager? ?: return

        logger.debug("In Power Save", powerManager.isPowerSaveMode.toString())
        logger.debug("Is Device Idle", powerManager.isDeviceIdleMode.toString())
        // currentThermalStatus needs API 29, so only the thermal line is skipped below that level.
        if (Build.VERSION.SDK_INT >= 29) logger.debug("Thermal Power Status", powerManager.currentThermalStatus.toString())
    }

    private fun logDoNotDisturb() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
        // Filter values not listed return without logging; for example INTERRUPTION_FILTER_NONE
        // yields the all-suppressed message.
        val message = when (notificationManager.currentInterruptionFilter) {
            NotificationManager.INTERRUPTION_FILTER_ALARMS -> "Non Alarm Notifications Are Suppressed"
            NotificationManager.INTERRUPTION_FILTER_ALL -> "No Notifications Are Suppressed"
            NotificationManager.INTERRUPTION_FILTER_NONE -> "All Notifications Are Suppressed"
            NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "Non Priority Notifications Are Suppressed"
            NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> "Unknown Notifications Are Suppressed"
            else -> return
        }
        logger.info(message)
    }

    private fun logNetworkInfo() {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return

        logger.debug("Is Active Network Metered", connectivityManager.isActiveNetworkMetered.toString())
        // Metered status is logged first, so it appears even when there is no active network,
        // while the four details below are skipped.
        val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return

        logger.debug("Network Available", activeNetworkInfo.isAvailable.toString())
        logger.debug("Network Connected", activeNetworkInfo.isConnected.toString())
        logger.debug("Is Roaming", activeNetworkInfo.isRoaming.toString())
        logger.debug("Network Type Name", activeNetworkInfo.typeName)
    }

    private fun versions() {
        logger.debug("Version Code", "205")
        logger.debug("Version Name", "2.9.0")
    }

    /**
     * This being the entrypoint class for starting operations, this function starts the respective logs.
     *
     * @return Unit
     */
    @Keep
    fun startLogging() {
        // Any other exception thrown by a step ends the task, so the steps after it in this order
        // are not logged for this call.
        SingleThreadExecutor.execute {
            versions()
            logAppVersion()
            logBackgroundRestricted()
            logDeviceState()
            logDoNotDisturb()
            logNetworkInfo()
        }
    }

    companion object {
        private val TAG = LogUtils::class.java.simpleName
    }
}
