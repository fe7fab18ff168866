package `in`.pelravex.mobileriskmanager.devicedata.utils

import android.os.Environment
import android.os.StatFs
import java.io.File

/**
 * Available and total size, in bytes, of the internal data partition and of the external storage.
 */
object StorageSizeUtils {

    @JvmStatic
    fun getAvailableInternalSize(): Long = StatFs(Environment.getDataDirectory().path).availableBytes

    @JvmStatic
    fun getTotalInternalSize(): Long = StatFs(Environment.getDataDirectory().path).totalBytes

    @JvmStatic
    fun getAvailableExternalSize(): Long = externalStat()?.availableBytes ?: 0

    @JvmStatic
    fun getTotalExternalSize(): Long = externalStat()?.totalBytes ?: 0

    // No external storage mounted counts as 0 bytes.
    private fun externalStat(): StatFs? {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) return null
        val dir: File = Environment.getExternalStorageDirectory() ?: return null
        return StatFs(dir.path)
    }
}
