package `in`.pelravex.mobileriskmanager

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.UserManager
import java.io.BufferedReader
import java.io.IOException

/**
 * Every check reads PelraVex.appContext, so it must be set before any method here runs.
 */
class CloneAppDetector {

    /**
     * Asks the UserManager whether the current user is a goat.
     *
     * @return true when UserManager.isUserAGoat reports true
     */
    private fun hasGoatUser() = PelraVex.appContext.let { context ->
        (context.getSystemService(Context.USER_SERVICE) as UserManager?)?.isUserAGoat ?: false
    }

    /**
     * Counts the running processes whose name equals this app's package name.
     *
     * @return true when more than one such process is running
     */
    private fun hasDuplicateProcess(): Boolean {
        // A normal single run counts 1, so only two or more processes with this exact name count
        // as a duplicate.
        var occurrenceOfMyApp = 0
        PelraVex.appContext.let { context ->
            val packageName = context.packageName
            val activityManager = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?)
            // A null process list leaves the count at 0, giving false.
            activityManager?.runningAppProcesses?.let {
                if (it.isNotEmpty()) {
                    it.forEach { appProcess ->
                        if (appProcess.processName == packageName) {
                            occurrenceOfMyApp += 1
                        }
                    }
                }
            }
        }
        return occurrenceOfMyApp > 1
    }


    /**
     * Compares applicationInfo.packageName with the package name the context reports.
     *
     * @return true when the context has a package name and it differs from the app's package name
     */
    private fun checkPackageMismatch() = PelraVex.appContext.let { context ->
        val sysAppInfoName = context.applicationInfo.packageName
        // The context's class may lie in any Java package (android.app.Application, or the app's
        // own class elsewhere), so the context's package name is compared instead.
        val sdkAppInfoName: String? = context.packageName
        (sdkAppInfoName != null && sysAppInfoName != sdkAppInfoName)
    }

    /**
     * Looks for clone-related keywords in the files directory path.
     *
     * @return true when the path contains one of the keywords
     */
    private fun checkDataDirName(): Boolean {
        // The match is case-sensitive, so "Clone" in the path does not match "clone". The app's own
        // package name is taken out first, so a package such as com.acme.multiplayer does not count.
        val path = PelraVex.appContext.filesDir.absolutePath.replace(PelraVex.appContext.packageName, "")
        listOf("clone", "dual", "parallel", "multi").let { suspectedKeywords ->
            if (suspectedKeywords.isNotEmpty()) {
                for (keyword in suspectedKeywords) {
                    if (path.contains(keyword)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Looks for running processes whose name contains a clone-related suffix
     * such as :parallel or :dual.
     *
     * @return true when an app is running in such a sub process
     */
    private fun checkProcessSuffix(): Boolean {
        PelraVex.appContext.let { context ->
            val activityManager = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?)
            activityManager?.runningAppProcesses?.let {
                if (it.isNotEmpty()) {
                    // The match uses contains, so ":vclone" also hits ":clone", and a suffix
                    // anywhere in the name counts.
                    listOf(":parallel", ":dual", ":clone", ":multi", ":vclone").let { suspectedProcessNames ->
                        for (process in it) {
                            if ((suspectedProcessNames.isNotEmpty()
                                        && suspectedProcessNames.any { suffix -> process.processName.contains(suffix) })
                            ) {
                                return true
                            }
                        }
                    }
                }
            }
            // Also reached when the process list is null or empty.
            return false
        }
    }

    /**
     * Looks for installed app-cloning packages.
     */
    private fun checkCloneAppPackages(): Boolean {
        val suspectedPackages: List<String>? = listOf("com.parallel.space", "com.dualspace", "com.cloneapp", "com.multiaccounts")
        val packageManager = PelraVex.appContext.packageManager

        if (!suspectedPackages.isNullOrEmpty()) {
            for (packageName in suspectedPackages) {
                try {
                    // NameNotFoundException means the package is not installed, and the loop moves
                    // on to the next name.
                    packageManager.getPackageInfo(packageName, 0)
                    return true // Package found, a cloning app is installed
                } catch (e: PackageManager.NameNotFoundException) {
                }
            }

        }
        return false
    }


    /**
     * True when the native library directory lies outside /data/app/
     */
    private fun isNonStandardInstall(): Boolean {
        val installPath = PelraVex.appContext.applicationInfo.nativeLibraryDir
        // Any nativeLibraryDir without "/data/app/" in it is flagged.
        return !installPath.contains("/data/app/")
    }

    /**
     * Check system properties used by OEM multi-app features
     *
     * @return true when any of them has a non-empty value
     */
    private fun checkSystemProperties(): Boolean {
        val properties = listOf(
            "persist.sys.dualapp",
            "ro.vendor.parallel.version",
            "ro.vendor.cloned.appid",
            "ro.miui.multiuser"
        )

        val anyPropertySet = properties.any { property ->
            try {
                // Starts one getprop process per property, and any() stops at the first non-empty
                // value.
                val process = Runtime.getRuntime().exec("getprop $property")
                val result = process.inputStream
                    .bufferedReader()
                    .use(BufferedReader::readLine)
                process.destroy()

                // An unset property prints an empty line, so it is treated as absent.
                !result.isNullOrEmpty()
            } catch (e: Throwable) {
                // These four exception types count as "not set"; anything else, an Error included,
                // propagates to the caller.
                when (e) {
                    is NullPointerException, is IOException, is IllegalArgumentException, is SecurityException -> false
                    else -> throw e
                }
            }
        }

        return anyPropertySet
    }

    /**
     * Check for "Clone Apps" (Parallel Space/Dual app)
     *
     * @return true if any of the checks reports a cloned environment
     */
    fun isCloned() = hasGoatUser() ||
            isNonStandardInstall() ||
            checkDataDirName() ||
            (hasDuplicateProcess() && checkProcessSuffix()) ||
            checkSystemProperties() ||
            checkPackageMismatch() ||
            checkCloneAppPackages()

}
