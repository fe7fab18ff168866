package `in`.pelravex.mobileriskmanager

import android.util.Log
import com.google.gson.GsonBuilder
import java.io.File
import java.util.Collections
import java.util.WeakHashMap

/** The access token and app id that app events belong to. */
data class AccessTokenAppIdPair(val accessTokenString: String?, val applicationId: String)

/** The app events of one access token and app id. */
class AppEventCollection(private val events: List<String>) {
    fun events(): List<String> = events
}

/** App events of each access token and app id pair. */
typealias AppEventMap = Map<AccessTokenAppIdPair, AppEventCollection?>

/** The persisted app events of each access token and app id pair. */
class AppEventBatch {
    private val events: MutableMap<AccessTokenAppIdPair, MutableList<String>> = LinkedHashMap()

    fun addEvents(accessTokenAppIdPair: AccessTokenAppIdPair, appEvents: List<String>) {
        events.getOrPut(accessTokenAppIdPair) { ArrayList() }.addAll(appEvents)
    }

    fun events(accessTokenAppIdPair: AccessTokenAppIdPair): List<String> = events[accessTokenAppIdPair].orEmpty()
}

/** Keeps the batch of app events in a file in the app's files directory. */
internal object PersistedEventStore {
    private const val FILE_NAME = "pelravex-app-events.json"
    private val gson = GsonBuilder().enableComplexMapKeySerialization().create()

    private fun file() = File(PelraVex.appContext.filesDir, FILE_NAME)

    /** The persisted batch, to add events to; an empty one when none is saved. */
    fun newBatch(): AppEventBatch =
        file().takeIf { it.exists() }?.let { gson.fromJson(it.readText(), AppEventBatch::class.java) } ?: AppEventBatch()

    fun persistBatch(batch: AppEventBatch) = file().writeText(gson.toJson(batch))
}

internal object EventSdkInitializer {

    /** Throws until PelraVex.init has run. */
    fun checkInitialized() = check(PelraVex.isInitialized()) { "PelraVex.init has not been called" }
}

/** Remembers the objects (a class, a task) whose work has thrown, so their later work is skipped. */
internal object ExceptionGuard {
    private const val DEBUG = false

    private val crashing: MutableSet<Any> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    fun isObjectCrashing(o: Any): Boolean = crashing.contains(o)

    fun handleThrowable(throwable: Throwable, o: Any) {
        crashing.add(o)
        if (DEBUG) Log.w(ExceptionGuard::class.java.simpleName, "Work of $o stopped", throwable)
    }
}

/** [ExceptionGuard] under the names FileDownloadTask uses. */
internal object CrashShield {
    fun shouldSkip(o: Any) = ExceptionGuard.isObjectCrashing(o)

    fun report(throwable: Throwable, o: Any) = ExceptionGuard.handleThrowable(throwable, o)
}
