package `in`.pelravex.mobileriskmanager

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile

/**
 * Property delegate that creates the preferences store on first access and reuses it afterwards.
 */
internal class DataStoreDelegate internal constructor(
    private val name: String,
    private val corruptionHandler: FileCorruptionHandler?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: LaunchScope,
) : ReadOnlyDelegate<Context, Store> {
    @Volatile
    private var dataStore: Store? = null

    private val lock = Any()

    override fun getValue(thisRef: Context, property: PropertyRef): Store {
        // The volatile field gives a lock-free fast path, and the re-check inside the lock stops
        // two threads from each creating a store.
        return dataStore ?: synchronized(lock) {
            if (dataStore == null) {
                // The application context, not thisRef, feeds both the migrations and the file
                // location.
                val applicationContext = thisRef.applicationContext
                dataStore = PreferenceStoreFactory.create(
                    corruptionHandler,
                    produceMigrations(applicationContext),
                    scope
                ) { applicationContext.preferencesDataStoreFile(name) }
            }
            dataStore!!
        }
    }
}
