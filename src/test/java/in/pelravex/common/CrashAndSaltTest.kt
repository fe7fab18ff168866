package `in`.pelravex.common

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.WorkManager
import `in`.pelravex.SdkTest
import `in`.pelravex.common.auth.AuthClientUser
import `in`.pelravex.common.d.CrashReporter
import `in`.pelravex.common.init.CommonInitProvider
import `in`.pelravex.common.preferences.EncryptedPreferences
import `in`.pelravex.stubs.ServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class CrashAndSaltTest : SdkTest() {

    private fun crashFiles() = context.filesDir.listFiles { f -> f.name.endsWith(".stacktrace") }.orEmpty().toList()

    @Test
    fun aCrashIsUploadedThenDeletedAndThePreviousHandlerStillRuns() {
        assertTrue(register())
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        var previousSaw: Throwable? = null
        val previous = Thread.UncaughtExceptionHandler { _, e -> previousSaw = e }
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(previous)
        try {
            CommonInitProvider.initLibrary(context)
            val crash = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertSame(crash, previousSaw)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        val file = crashFiles().single()

        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("risk-work-name-crash-upload").get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        driver.setAllConstraintsMet(work.id)
        driver.setInitialDelayMet(work.id)

        val now = Calendar.getInstance()
        val route = "upload/2.9.0/${now.get(Calendar.YEAR)}/${now.get(Calendar.MONTH)}/${now.get(Calendar.DAY_OF_MONTH)}/${file.name}"
        await { server.received(route).isNotEmpty() && !file.exists() }
        val upload = server.received(route).single()
        assertTrue(upload.body.contains("java.lang.IllegalStateException: boom"))
        assertEquals("true", upload.headers.getFirst("No-Authentication"))
        assertNull(upload.headers.getFirst("x-api-key"))
        assertTrue(server.received("crash").last().body.contains(file.name))
    }

    @Test
    fun aTraceFromOtherCodeWritesNothing() {
        val foreign = RuntimeException("elsewhere")
        foreign.stackTrace = arrayOf(StackTraceElement("com.example.App", "run", "App.java", 1))
        CrashReporter(context).reportCrash(foreign)
        assertEquals(emptyList<Any>(), crashFiles())
    }

    @Test
    fun theSaltIsSavedAndReadBackWhenTheLibraryIsMissing() {
        assertEquals("not_yet_saved", EncryptedPreferences(context).getSyncEncryptSalt())
        EncryptedPreferences(context).setSyncEncryptSalt("first")
        assertEquals("first", EncryptedPreferences(context).getSyncEncryptSalt())

        val salt = AuthClientUser(context).getSalt("customer-9")
        assertEquals(ServerStandIn.sha256("customer-9"), salt)
        CommonInitProvider.sInitializeSuccessful = false
        try {
            assertEquals(salt, AuthClientUser(context).getSalt("another customer"))
        } finally {
            CommonInitProvider.sInitializeSuccessful = true
        }
    }
}
