/*
 * Supplies a Context property that builds one preferences DataStore per delegate on first read. It
 * uses the application context, name, migrations, corruption handler and scope, and every later
 * read returns that same store.
 */
package `in`.pelravex.mobileriskmanager

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Property delegate that creates the preferences store on first access and reuses it afterwards.
 */
internal class DataStoreDelegate internal constructor(
    private val name: String,
    private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope,
) : ReadOnlyProperty<Context, DataStore<Preferences>> {
    /**
     * Volatile so that a store written inside the lock is seen by threads reading it on the
     * unlocked fast path above.
     */
    @Volatile
    private var dataStore: DataStore<Preferences>? = null

    private val lock = Any()

    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> {
        return dataStore ?: synchronized(lock) {
            // Checked again under the lock because two threads may both see null at the first
            // check, and only the first to enter may create the store.
            if (dataStore == null) {
                // Migrations and the file use the application context, so any Context receiver
                // reaches the same store.
                val applicationContext = thisRef.applicationContext
                dataStore = PreferenceDataStoreFactory.create(
                    corruptionHandler,
                    produceMigrations(applicationContext),
                    scope
                ) { applicationContext.preferencesDataStoreFile(name) }
            }
            dataStore!!
        }
    }
}
