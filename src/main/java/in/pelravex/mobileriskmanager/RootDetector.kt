/*
 * Computes a percentage score of root indicators on an Android device by running a fixed sequence
 * of checks against build fields, system properties, mount output, filesystem paths and installed
 * packages. computeRootProbability drives every check; each helper adds the number of checks it
 * performs to the shared checkCount field, and the caller adds the helper's matches to score. The
 * result is score times 100 divided by checkCount, rounded to four decimals. The which, mount and
 * getprop commands run synchronously, so the call blocks on process output.
 */
package `in`.pelravex.mobileriskmanager

import android.content.pm.PackageManager
import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.HashMap
import java.util.NoSuchElementException
import java.util.Scanner

/**
 * Builds a root probability score from a set of device heuristics:
 * build values and properties, filesystem paths, mounts, installed packages
 * and command probes. The score is the percentage of checks that matched.
 */
internal class RootDetector() {
    /**
     * Denominator of the score: one per single check plus the size of each scanned list, bumped
     * inside each helper, so every helper must run before the division at the end of
     * computeRootProbability.
     */
    private var checkCount = 0
    /** Indicative score derived from multiple heuristics. */
    private var score = 0

    fun computeRootProbability(): Double {
        // Manufacturer and fingerprint are lowercased here; brand and model stay as they are, and
        // isAppleBrand lowercases on its own.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND
        val model = Build.MODEL
        val fingerprint = Build.FINGERPRINT.lowercase()

        // -----------------------------
        // 1) Single-signal checks
        // -----------------------------
        if (isAppleManufacturer(manufacturer)) {
            score++
        }
        if (isAppleBrand(brand)) {
            score++
        }
        if (containsIphone(fingerprint)) {
            score++
        }
        if (hasSixteenCharIds(manufacturer, brand, model)) {
            score++
        }
        if (checkKnownBuildProp(brand)) {
            score++
        }
        if (hasTestKeys()) {
            score++
        }
        if (hasSuperuserApk()) {
            score++
        }
        if (hasSuInPath()) {
            score++
        }
        if (hasSuViaWhich()) {
            score++
        }
        if (hasDebugProps()) {
            score++
        }
        if (hasWritableSystemMount()) {
            score++
        }

        // -----------------------------
        // 2) Filesystem indicators
        // -----------------------------
        score += countRootManagementPaths()
        // Each list scan can add up to its list's size, so one category can contribute several
        // points.
        score += countPresentBinaryPaths()
        score += countOtherRootPaths()

        // -----------------------------
        // 3) Package indicators
        // -----------------------------
        val pm = PelraVex.appContext.packageManager
        // A package counts as installed when getPackageInfo returns; NameNotFoundException means
        // absent and adds nothing.
        score += countInstalledRootApps(pm)
        score += countInstalledToolApps(pm)
        score += countInstalledSuperuserApps(pm)

        // checkCount is at least 11 here because each single-signal helper increments it before
        // any early return, so the division never sees zero; for example 3 matches over 60 checks
        // gives 300 / 60 = 5.0.
        val probability = (score.toDouble() * 100) / (checkCount)

        // Going through toString keeps the double's shortest decimal form before HALF_UP rounding
        // to four places, so 1 match over 3 checks gives 33.333333333333336 and then 33.3333.
        return BigDecimal(probability.toString())
            .setScale(4, RoundingMode.HALF_UP).toDouble()
    }

    private fun countInstalledToolApps(pm: PackageManager): Int {
        checkCount += M.d().size
        var matches = 0
        for (pkg in M.d()) {
            try {
                pm.getPackageInfo(pkg, 0)
                matches++
            } catch (ignored: PackageManager.NameNotFoundException) {
            }
        }
        return matches
    }

    private fun countInstalledSuperuserApps(pm: PackageManager): Int {
        checkCount += M.e().size
        var matches = 0
        for (pkg in M.e()) {
            try {
                pm.getPackageInfo(pkg, 0)
                matches++
            } catch (ignored: PackageManager.NameNotFoundException) {
            }
        }
        return matches
    }

    /**
     * Counts entries of M.b() that exist as files or directories; a path the process cannot stat
     * reports false and counts as absent.
     */
    private fun countPresentBinaryPaths(): Int {
        checkCount += M.b().size
        var matches = 0
        for (path in M.b()) {
            if (File(path).exists()) {
                matches++
            }
        }
        return matches
    }

    private fun countOtherRootPaths(): Int {
        checkCount += M.f().size
        var matches = 0
        for (path in M.f()) {
            if (File(path).exists()) {
                matches++
            }
        }
        return matches
    }

    private fun countRootManagementPaths(): Int {
        checkCount += M.h().size
        var matches = 0
        for (path in M.h()) {
            if (File(path).exists()) {
                matches++
            }
        }
        return matches
    }

    private fun countInstalledRootApps(pm: PackageManager): Int {
        checkCount += M.c().size
        var matches = 0
        for (pkg in M.c()) {
            try {
                pm.getPackageInfo(pkg, 0)
                matches++
            } catch (ignored: PackageManager.NameNotFoundException) {
            }
        }
        return matches
    }

    private fun checkKnownBuildProp(current: String): Boolean {
        checkCount++
        return M.a().d(current)
    }

    private fun hasTestKeys(): Boolean {
        checkCount++
        val tags = Build.TAGS
        // Substring match, so a tag string such as release-keys,test-keys also matches.
        return tags.contains("test-keys")
    }

    private fun hasSuperuserApk(): Boolean {
        checkCount++
        // Known Superuser APK location
        return File("/system/app/Superuser.apk").exists()
    }

    private fun hasSuInPath(): Boolean {
        checkCount++
        val path = System.getenv("PATH") ?: return false
        // An unset PATH returns false but still counts as one check; empty segments left by a
        // trailing colon are dropped, and each remaining directory is probed for an su entry,
        // stopping at the first hit.
        val paths = path.split(Regex(":")).dropLastWhile { it.isEmpty() }
        for (p in paths) {
            if (File(p, "su").exists()) {
                return true
            }
        }
        return false
    }

    private fun hasSuViaWhich(): Boolean {
        checkCount++
        var process: Process? = null
        return try {
            // Any first output line from which su counts as found; a missing which binary or any
            // other error lands in the catch and yields false.
            process = Runtime.getRuntime().exec(arrayOf("which", "su"))
            val line = BufferedReader(InputStreamReader(process.inputStream)).readLine()
            line != null
        } catch (t: Throwable) {
            false
        } finally {
            process?.destroy()
        }
    }

    private fun hasDebugProps(): Boolean {
        checkCount++
        val expectedProps: MutableMap<String?, String?> = HashMap()
        // One line showing either ro.debuggable as 1 or ro.secure as 0 is enough to return true.
        expectedProps["ro.debuggable"] = "1"
        expectedProps["ro.secure"] = "0"

        val propLines = readSystemProps() ?: return false

        for (line in propLines) {
            for (key in expectedProps.keys) {
                if (line.contains(key!!)) {
                    // getprop prints lines like [ro.secure]: [0], so the value is wrapped in
                    // brackets before the substring test.
                    val value = "[" + expectedProps[key] + "]"
                    if (line.contains(value)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun hasWritableSystemMount(): Boolean {
        checkCount++
        var partitions: Array<String>? = readMountOutput()
        if (partitions == null) {
            return false
        }
        for (line in partitions) {
            // Expects lines such as device on /system type ext4 (ro,seclabel): index 2 is the
            // mount point and index 5 the parenthesised options; lines with fewer than six
            // space-separated fields are skipped.
            val parts = line.split(" ")
            if (parts.size >= 6) {
                val mountPoint = parts[2]
                var flags = parts[5]
                for (p in M.g()) {
                    if (mountPoint.equals(p, ignoreCase = true)) {
                        // Stripping the parentheses lets (rw,seclabel) split into rw and seclabel;
                        // an exact, case-insensitive rw option on a mount point equal to an entry
                        // of M.g() returns true.
                        flags = flags.replace("(", "").replace(")", "")
                        for (option in flags.split(",")) {
                            if (option.equals("rw", ignoreCase = true)) {
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    private fun containsIphone(current: String): Boolean {
        // Receives the already lowercased fingerprint, so the literal iphone matches any casing.
        checkCount++
        return current.contains("iphone")
    }

    private fun hasSixteenCharIds(
        manufacturer: String,
        brand: String,
        model: String
    ): Boolean {
        checkCount++

        return 16 == manufacturer.length && 16 == brand.length && 16 == model.length
    }

    private fun isAppleBrand(current: String): Boolean {
        checkCount++

        return "apple" == current.lowercase()
    }

    private fun isAppleManufacturer(current: String): Boolean {
        checkCount++

        return "apple" == current
    }

    private fun readMountOutput(): Array<String>? {
        var ins: InputStream? = null
        try {
            val exec: Process = Runtime.getRuntime().exec("mount")
            ins = exec.inputStream
            if (ins == null) {
                return null
            }

            // Read the whole command output at once.
            val output = Scanner(ins).useDelimiter("\\A").next()
            return output.split("\n").toTypedArray()
        } catch (ignored: IOException) {
        } catch (ignored: NoSuchElementException) {
        } finally {
            ins?.close()
        }
        return null
    }

    /**
     * Same read pattern as readMountOutput applied to getprop; hasDebugProps treats a null result
     * as no evidence and returns false.
     */
    private fun readSystemProps(): Array<String>? {
        var ins: InputStream? = null
        try {
            val exec: Process = Runtime.getRuntime().exec("getprop")
            ins = exec.inputStream
            if (ins == null) {
                return null
            }

            // Read the whole command output at once.
            val output = Scanner(ins).useDelimiter("\\A").next()
            return output.split("\n").toTypedArray()
        } catch (ignored: IOException) {
        } catch (ignored: NoSuchElementException) {
        } finally {
            ins?.close()
        }
        return null
    }

    private companion object {
        private val TAG: String = RootDetector::class.java.simpleName
        private const val DEBUG_FLAG = false
    }
}
