package `in`.pelravex.mobileriskmanager

import android.content.Context
import androidx.core.app.NotificationManagerCompat

internal object PermissionUtils {

    /** The packages that hold the notification-listener permission. */
    fun getGranted(context: Context): Set<String> = NotificationManagerCompat.getEnabledListenerPackages(context)
}
