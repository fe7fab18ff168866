/*
 * Covers several SDK parts under Robolectric: DeviceSettingsChecker reading Settings and location
 * providers, CloneAppDetector, StagingResourceFactory requests, AppEventStore persistence and
 * FileDownloadTask against a local HttpServer. It also covers DataStoreFactory with corruption and
 * migrations, a group of small helpers, and the risk database and API client. Tests that use
 * coroutines create their own IO scope and cancel it at the end.
 */
package `in`.pelravex.mobileriskmanager

import android.content.Context
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.provider.Settings
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataMigration
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.core.okio.OkioStorage
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesSerializer
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.facebook.FacebookException
import com.facebook.HttpMethod
import com.sun.net.httpserver.HttpServer
import `in`.pelravex.SdkTest
import `in`.pelravex.logger.Logger
import `in`.pelravex.mobileriskmanager.common.network.RiskApiClient
import `in`.pelravex.mobileriskmanager.database.db.RiskManagerDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.coroutines.EmptyCoroutineContext

/**
 * A top-level delegated property on Context for a store named "delegated", with no corruption
 * handler and no migrations.
 */
private val Context.delegatedStore by DataStoreDelegate("delegated", null, { emptyList() }, CoroutineScope(Dispatchers.IO))

class PartsTest : SdkTest() {

    @Test
    fun settingsAreReadFromTheDevice() {
        val checker = DeviceSettingsChecker(context, Logger.getLogger("Settings"))
        // ADB counts as off until the global setting is written.
        assertFalse(checker.isAdbEnabled())
        Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 1)
        assertTrue(checker.isAdbEnabled())
        // Accessibility has three states: null while the setting is absent, and false or true once
        // it is written.
        assertNull(checker.isAccessibilityEnabled())
        Settings.Secure.putInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0)
        assertEquals(false, checker.isAccessibilityEnabled())
        val location = context.getSystemService(LocationManager::class.java)!!
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // Location counts as enabled if either the GPS provider or the network provider is on, and
        // off only when both are off.
        assertFalse(checker.isLocationEnabled())
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        assertTrue(checker.isLocationEnabled())
        // With no alarm set, the next alarm time is null.
        assertNull(checker.getNextAlarmTime())
    }

    @Test
    fun aCloningAppMarksTheAppCloned() {
        assertTrue(register())
        assertFalse(CloneAppDetector().isCloned())
        // Installing a package with this name makes isCloned return true.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.dualspace" })
        assertTrue(CloneAppDetector().isCloned())
    }

    @Test
    fun stagingRequestsPostTheImageAndRefuseOtherUris() {
        val image = File(context.filesDir, "image.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // A file URI and a content URI both produce a request.
        for (request in listOf(
            StagingResourceFactory.createRequestForUri(null, Uri.fromFile(image), null),
            StagingResourceFactory.createRequestForUri(null, Uri.parse("content://media/images/1"), null)
        )) {
            assertEquals("me/staging_resources", request.graphPath)
            assertEquals(HttpMethod.POST, request.httpMethod)
            // The image is sent as the "file" parameter.
            assertNotNull(request.parameters.get("file"))
        }
        // A URI with any other scheme is refused with FacebookException.
        assertThrows(FacebookException::class.java) {
            StagingResourceFactory.createRequestForUri(null, Uri.parse("https://example.invalid/a.png"), null)
        }
    }

    @Test
    fun appEventsArePersistedUntilTheStoreThrows() {
        assertTrue(register())
        val pair = AccessTokenAppIdPair("token", "app")
        val other = AccessTokenAppIdPair(null, "app")
        // saveEvents and then saveAllEvents append to the same pair. A pair with a null token is a
        // separate key.
        AppEventStore.saveEvents(pair, AppEventCollection(listOf("a", "b")))
        AppEventStore.saveAllEvents(mapOf(pair to AppEventCollection(listOf("c")), other to AppEventCollection(listOf("d"))))
        // newBatch reads back what the store persisted.
        assertEquals(listOf("a", "b", "c"), PersistedEventStore.newBatch().events(pair))
        assertEquals(listOf("d"), PersistedEventStore.newBatch().events(other))
        // A key mapped to null throws inside the store: the guard then drops all its later work.
        AppEventStore.saveAllEvents(mapOf(pair to null))
        AppEventStore.saveEvents(pair, AppEventCollection(listOf("e")))
        // "e" was not saved, so the pair still holds only the three events from before.
        assertEquals(listOf("a", "b", "c"), PersistedEventStore.newBatch().events(pair))
    }

    @Test
    fun downloadsNeedAContentLength() {
        // Port 0 lets the system choose a free port on the loopback address.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/sized") { it.sendResponseHeaders(200, 5); it.responseBody.use { out -> out.write("hello".toByteArray()) } }
        // With com.sun HttpServer, a length of 0 sends the body chunked, so the response has no
        // Content-Length.
        http.createContext("/chunked") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("hello".toByteArray()) } }
        http.start()
        try {
            val base = "http://127.0.0.1:${http.address.port}"
            fun download(path: String): File? {
                var got: File? = null
                // The file is saved in filesDir under the path without its leading slash.
                val task = FileDownloadTask(base + path, File(context.filesDir, path.drop(1)), object : FileDownloadTask.DownloadCallback {
                    override fun onDownloaded(file: File) { got = file }
                })
                task.execute(path)
                // The test waits until the AsyncTask finishes, so got has its final value when it
                // is read.
                await { task.status == AsyncTask.Status.FINISHED }
                return got
            }
            assertEquals("hello", download("/sized")!!.readText())
            // Without a Content-Length, onDownloaded is never called, so no file is returned.
            assertNull(download("/chunked"))
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun preferenceStoresKeepValuesAndHandleCorruption() = runBlocking {
        // SupervisorJob keeps a failure in one store, such as the CorruptionException below, from
        // cancelling the scope that the other stores use.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val key = stringPreferencesKey("k")
        fun storage(file: File) = OkioStorage(FileSystem.SYSTEM, PreferencesSerializer) { file.toOkioPath() }
        val file = File(context.filesDir, "plain.preferences_pb")
        val store = DataStoreFactory.create(storage(file), null, emptyList<Any>(), scope)
        store.edit { it[key] = "v" }
        assertEquals("v", store.data.first()[key])

        // These bytes can't be parsed by PreferencesSerializer.
        val corrupt = File(context.filesDir, "corrupt.preferences_pb").apply { writeBytes(byteArrayOf(9, 9, 9, 9)) }
        // The handler replaces the corrupt file's contents with empty preferences, so the key
        // reads as null.
        val replaced = DataStoreFactory.create(storage(corrupt), ReplaceFileCorruptionHandler { emptyPreferences() }, emptyList<Any>(), scope)
        assertNull(replaced.data.first()[key])
        val corrupt2 = File(context.filesDir, "corrupt2.preferences_pb").apply { writeBytes(byteArrayOf(9, 9, 9, 9)) }
        val unhandled = DataStoreFactory.create(storage(corrupt2), null, emptyList<Any>(), scope)
        // Without a handler, reading the data throws CorruptionException. The inner runBlocking is
        // needed because assertThrows takes a lambda that can't suspend.
        assertThrows(CorruptionException::class.java) { runBlocking { unhandled.data.first() } }

        val first = context.delegatedStore
        first.edit { it[key] = "w" }
        // The delegate returns the same store instance each time it is read on the same Context.
        assertSame(first, context.delegatedStore)
        assertEquals("w", first.data.first()[key])
        scope.cancel()
    }

    @Test
    fun onlyMigrationsThatRanAreCleanedUp() = runBlocking {
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val version = intPreferencesKey("version")
        val cleaned = mutableListOf<Int>()
        fun stamp(v: Int) = object : DataMigration<Preferences> {
            // A migration runs only while the stored version is below its own v, and then writes v
            // as the version.
            override suspend fun shouldMigrate(currentData: Preferences) = (currentData[version] ?: 0) < v
            override suspend fun migrate(currentData: Preferences) = currentData.toMutablePreferences().apply { this[version] = v }
            override suspend fun cleanUp() { cleaned += v }
        }
        val file = File(context.filesDir, "migrated.preferences_pb")
        val store = DataStoreFactory.create(OkioStorage(FileSystem.SYSTEM, PreferencesSerializer) { file.toOkioPath() },
            null, listOf(stamp(2), stamp(1)), scope)
        assertEquals(2, store.data.first()[version])
        assertEquals(listOf(2), cleaned)
        scope.cancel()
    }

    @Test
    fun smallHelpersKeepTheirContracts() {
        // The value is written with a standard ObjectOutputStream and read back through
        // SafeObjectInputStream.
        fun roundTrip(value: Any): Any = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(value) } }
            .toByteArray().let { SafeObjectInputStream(ByteArrayInputStream(it)).readObject() }
        assertEquals(arrayListOf("a", "b"), roundTrip(arrayListOf("a", "b")))
        // An ArrayList of strings reads back, but a HashMap is refused with
        // ClassNotFoundException.
        assertThrows(ClassNotFoundException::class.java) { roundTrip(hashMapOf("a" to "b")) }

        val result = StringListResult("[\"x\"]", StringListResultType.JSON_ENCODED)
        // Converting the result to a list and back gives an equal StringListResult.
        assertEquals(result, StringListResult.fromList(result.toList()))

        val set = newMutableSet<String>() as MutableSet<String>
        set.add("x")
        // build returns a set equal to the one it was given, and that set refuses add.
        val built = build(set)
        assertEquals(setOf("x"), built)
        assertThrows(UnsupportedOperationException::class.java) { (built as MutableSet<String>).add("y") }

        val holder = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(EnumEntriesHolder(StringListResultType.values())) } }
        // The holder reads back through a plain ObjectInputStream as a list equal to values(), not
        // as the holder itself.
        val entries = java.io.ObjectInputStream(ByteArrayInputStream(holder.toByteArray())).readObject()
        assertEquals(StringListResultType.values().toList(), entries)

        val dispatcher = object : CloseableDispatcher() {
            override fun dispatch(context: kotlin.coroutines.CoroutineContext, block: Runnable) = block.run()
            override fun close() {}
        }
        // CloseableDispatcher also serves as a context key: the lookup finds a dispatcher of this
        // type and returns null for any other dispatcher.
        assertSame(dispatcher, (EmptyCoroutineContext + dispatcher)[CloseableDispatcher])
        assertNull((EmptyCoroutineContext + Dispatchers.Default)[CloseableDispatcher])

        val tracker = object : Tracker {}
        // The interceptor returns the same tracker it is given.
        assertSame(tracker, NoOpTrackerInterceptor.intercept(tracker))
    }

    @Test
    fun theRiskDatabaseAndApiOpen() {
        assertTrue(register())
        val db = RiskManagerDatabase.getInstance(context)
        assertSame(db, RiskManagerDatabase.getInstance(context))
        // Opening the database creates its schema, which includes a "location" table.
        db.openHelper.writableDatabase.query("SELECT name FROM sqlite_master WHERE name = 'location'").use { assertTrue(it.moveToFirst()) }
        assertNotNull(RiskApiClient.getRiskApiInstance().riskApiService)
        // The Retrofit base URL is the test server's, as set up by register.
        assertEquals(server.baseUrl(), RiskApiClient.getRiskApiInstance().retrofit.baseUrl().toString())
    }
}
