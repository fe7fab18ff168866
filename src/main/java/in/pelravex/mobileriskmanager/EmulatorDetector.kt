package `in`.pelravex.mobileriskmanager

import android.os.Build
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

internal class EmulatorDetector {
    /**
     * Runs getprop as a separate process and reads only its first output line; on empty output
     * readLine gives null, which matches none of the three fixed addresses, so the result is
     * false.
     */
    private fun isEmulatorDns(): Boolean {
        return try {
            val process: Process = Runtime.getRuntime().exec("getprop net.dns1")
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            // use closes the reader, and with it the process output stream, even if readLine
            // throws.
            val result = reader.use { it.readLine() }
            process.destroy()
            result == "10.0.2.15" || result == "10.0.2.2" || result == "127.0.0.1"
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Same process pattern as isEmulatorDns: true only when the property reads exactly "1", so
     * blank output or any other value gives false.
     */
    private fun isQemuKernel(): Boolean {
        return try {
            val process: Process = Runtime.getRuntime().exec("getprop ro.kernel.qemu")
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            val result = reader.use { it.readLine() }
            process.destroy()
            result == "1"
        } catch (e: IOException) {
            false
        }
    }

    private fun hasEmulatorBuildProps(): Boolean {
        val props = ListUtils.asList(
            arrayOf(
                Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER, Build.BRAND, Build.PRODUCT, Build.DEVICE, Build.HARDWARE
            )
        )
        val suspiciousValues = ListUtils.asList(
            arrayOf(
                "generic", "sdk", "vbox", "test-keys", "emulator", "google_sdk", "unknown",
                "Emulator", "Android SDK built for x86", "Genymotion", "goldfish", "ranchu",
                "qemu", "bluestacks", "nox", "ldplayer", "microvirt", "andy_os", "aow", "mi-vm"
            )
        )

        // A whole-word match ignoring case: "sdk" matches "sdk_gphone" and "vbox" matches
        // "vbox86", but "nox" inside "Knox" does not count.
        val patterns = suspiciousValues.map { Regex("(?<![a-z])${Regex.escape(it)}(?![a-z])", RegexOption.IGNORE_CASE) }
        // Returns on the first property that matches any pattern, so with HARDWARE "ranchu" the
        // scan stops there; "_" is not a letter, so MODEL "sdk_gphone_x86" matches "sdk".
        for (prop in props) {
            for (pattern in patterns) {
                if (pattern.containsMatchIn(prop)) {
                    return true
                }
            }
        }
        return false
    }


    /**
     * The first matching branch wins, and these checks are case-sensitive substring tests, unlike
     * the regex scan, so a device flagged only by "bluestacks" gets "Unknown Virtual Device";
     * returns null when isEmulator is false.
     */
    fun getEmulatorName(isEmulator: Boolean): String? {
        return if (isEmulator) {
            when {
                Build.MODEL.contains("google_sdk") -> "Google Emulator"
                Build.MANUFACTURER.contains("Genymotion") -> "Genymotion Emulator"
                Build.HARDWARE.contains("goldfish") -> "Goldfish Emulator"
                Build.HARDWARE.contains("ranchu") -> "Android Emulator (new)"
                Build.HARDWARE.contains("vbox86") -> "VirtualBox Emulator"
                else -> "Unknown Virtual Device"
            }
        } else null
    }

    fun isEmulator(): Boolean {
        // Short-circuits left to right, so the two getprop processes start only when the
        // build-property scan finds nothing.
        return hasEmulatorBuildProps() || isQemuKernel() || isEmulatorDns()
    }
}
