package `in`.pelravex.mobileriskmanager

import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.Storage
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope

/** A corruption handler that hands the corruption on to the caller, replacing nothing. */
@Suppress("FunctionName")
internal fun NoOpCorruptionListener(): ReplaceFileCorruptionHandler<Preferences> = ReplaceFileCorruptionHandler { throw it }

/** Folds a list of migrations into one that runs each, in order, where it applies. */
internal object MigrationInitializer {

    @Suppress("UNCHECKED_CAST")
    fun fromMigrations(migrations: List<*>): DataMigration<Preferences> {
        val all = migrations.map { it as DataMigration<Preferences> }
        val migrated = mutableListOf<DataMigration<Preferences>>()
        return object : DataMigration<Preferences> {
            override suspend fun shouldMigrate(currentData: Preferences) = all.any { it.shouldMigrate(currentData) }

            override suspend fun migrate(currentData: Preferences): Preferences = all.fold(currentData) { data, migration ->
                if (migration.shouldMigrate(data)) migration.migrate(data).also { migrated += migration } else data
            }

            /** Cleans up only the migrations that ran, as datastore's own runner does. */
            override suspend fun cleanUp() = migrated.forEach { it.cleanUp() }
        }
    }
}

/** A preferences store over the given storage, run by datastore's own implementation. */
internal class StorageBackedStore(
    storage: Storage<Preferences>,
    migrations: List<DataMigration<Preferences>>,
    corruptionHandler: ReplaceFileCorruptionHandler<Preferences>,
    scope: CoroutineScope
) : DataStore<Preferences> by androidx.datastore.core.DataStoreFactory.create(storage, corruptionHandler, migrations, scope)
