package `in`.pelravex.mobileriskmanager

import androidx.datastore.core.DataStore
import androidx.datastore.core.Storage
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope

object DataStoreFactory {
    /**
     * Creates a store on top of the given storage; without a corruption handler a no-op one is used.
     */
    fun create(
        storage: Storage<Preferences>,
        corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
        migrations: List<*>,
        scope: CoroutineScope
    ): DataStore<Preferences> {
        val handler = corruptionHandler ?: NoOpCorruptionListener()
        // All migrations are wrapped into one initializer in a single-element list.
        val migrationList = listOf(MigrationInitializer.fromMigrations(migrations))
        return StorageBackedStore(storage, migrationList, handler, scope)
    }
}
