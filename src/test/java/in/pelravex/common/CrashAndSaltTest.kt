/*
 * Checks crash reporting under Robolectric. A crash passed to the default uncaught-exception
 * handler installed by init writes a ".stacktrace" file to filesDir, and a WorkManager unique work
 * then uploads that file and deletes it. The helpers start a synchronous test WorkManager, release
 * one file's upload work, and swap the process-wide default handler around a crash. The last test
 * checks the encrypted salt preference and how AuthClientUser.getSalt behaves when init is flagged
 * as failed.
 */
package `in`.pelravex.common

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.WorkManager
import `in`.pelravex.SdkTest
import `in`.pelravex.common.auth.AuthClientUser
import `in`.pelravex.common.crashes.CrashReporter
import `in`.pelravex.common.init.CommonInitProvider
import `in`.pelravex.common.preferences.EncryptedPreferences
import `in`.pelravex.stubs.ServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.Calendar

class CrashAndSaltTest : SdkTest() {

    /**
     * Only ".stacktrace" files are counted, so other files in filesDir don't change the counts.
     * listFiles returns null when the directory can't be read, which orEmpty turns into an empty
     * list.
     */
    private fun crashFiles() = context.filesDir.listFiles { f -> f.name.endsWith(".stacktrace") }.orEmpty().toList()

    /**
     * SynchronousExecutor runs released work on the calling thread, so an upload starts as soon as
     * the test driver lets it.
     */
    private fun startWorkManager() =
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    /** Lets the upload work of the crash file run now. */
    private fun runUpload(file: File) {
        // The unique work name is built from the crash file's name, so each file has its own work.
        // single() fails unless exactly one work exists for that file.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("risk-work-name-crash-upload-${file.name}").get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // The test WorkManager holds the work until both its constraints and its initial delay are
        // marked met.
        driver.setAllConstraintsMet(work.id)
        driver.setInitialDelayMet(work.id)
    }

    /** Crashes through the installed handler, with [previous] as the handler set before the SDK's. */
    private fun crashAfter(previous: Thread.UncaughtExceptionHandler, vararg inits: () -> Unit, crash: Throwable) {
        // The default handler is global to the process. Saving it here lets finally restore it
        // even if an init or the crash throws, so later tests don't inherit the SDK's handler.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(previous)
        try {
            // The inits run after previous is installed, so any handler they install sees previous
            // as the one before it. The handler fetched on the next line is then the SDK's.
            inits.forEach { it() }
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun aCrashIsUploadedThenDeletedAndThePreviousHandlerStillRuns() {
        assertTrue(register())
        startWorkManager()
        var previousSaw: Throwable? = null
        val crash = IllegalStateException("boom")
        crashAfter({ _, e -> previousSaw = e }, { CommonInitProvider.initLibrary(context) }, crash = crash)
        // Receiving the very same throwable shows that the SDK's handler passed the crash on to
        // the handler set before it.
        assertSame(crash, previousSaw)
        val file = crashFiles().single()
        runUpload(file)

        val now = Calendar.getInstance()
        val route = "upload/2.9.0/${now.get(Calendar.YEAR)}/${now.get(Calendar.MONTH) + 1}/${now.get(Calendar.DAY_OF_MONTH)}/${file.name}"
        // The upload and the file's deletion both happen off the test thread, so the test waits
        // for both.
        await { server.received(route).isNotEmpty() && !file.exists() }
        val upload = server.received(route).single()
        assertTrue(upload.body.contains("java.lang.IllegalStateException: boom"))
        assertTrue(upload.body.contains("Build Type: release\nVersion Code: 268\n"))
        // The body must hold real line breaks, not the two characters backslash and n.
        assertFalse(upload.body.contains("\\n"))
        // The upload is sent without an API key and is marked with a No-Authentication header
        // instead.
        assertEquals("true", upload.headers.getFirst("No-Authentication"))
        assertNull(upload.headers.getFirst("x-api-key"))
        assertTrue(server.received("crash").last().body.contains(file.name))
    }

    @Test
    fun aRepeatedInitReportsACrashOnce() {
        startWorkManager()
        var previousRuns = 0
        // Init runs twice before the crash. The previous handler still runs once and one file is
        // written, so a second init does not chain the SDK's handler onto itself.
        crashAfter({ _, _ -> previousRuns++ }, { assertTrue(register()) }, { assertTrue(register()) }, crash = IllegalStateException("once"))
        assertEquals(1, previousRuns)
        assertEquals(1, crashFiles().size)
    }

    @Test
    fun eachPendingCrashIsUploaded() {
        assertTrue(register())
        startWorkManager()
        // Called directly, reportCrash writes one file per call, so two reports leave two distinct
        // pending files.
        CrashReporter(context).reportCrash(IllegalStateException("first"))
        CrashReporter(context).reportCrash(IllegalStateException("second"))
        val files = crashFiles()
        assertEquals(2, files.size)
        files.forEach { runUpload(it) }
        await { crashFiles().isEmpty() }
    }

    @Test
    fun aTraceFromOtherCodeWritesNothing() {
        val foreign = RuntimeException("elsewhere")
        // When the only frame is in a class outside the SDK's packages, the reporter writes no
        // file.
        foreign.stackTrace = arrayOf(StackTraceElement("com.example.App", "run", "App.java", 1))
        CrashReporter(context).reportCrash(foreign)
        assertEquals(emptyList<Any>(), crashFiles())
    }

    @Test
    fun theSaltIsSavedAndReadBackWhenTheLibraryIsMissing() {
        // Until a salt is set, the getter returns "not_yet_saved".
        assertEquals("not_yet_saved", EncryptedPreferences(context).getSyncEncryptSalt())
        EncryptedPreferences(context).setSyncEncryptSalt("first")
        assertEquals("first", EncryptedPreferences(context).getSyncEncryptSalt())

        val salt = AuthClientUser(context).getSalt("customer-9")
        // The salt for a customer id is the SHA-256 of that id, computed here with the server
        // helper.
        assertEquals(ServerStandIn.sha256("customer-9"), salt)
        // With the static flag set to false, getSalt ignores the new customer id and returns the
        // salt saved earlier. The finally block restores the flag because it is shared by every
        // later test.
        CommonInitProvider.sInitializeSuccessful = false
        try {
            assertEquals(salt, AuthClientUser(context).getSalt("another customer"))
        } finally {
            CommonInitProvider.sInitializeSuccessful = true
        }
    }
}
