package `in`.pelravex.mobileriskmanager

object DataStoreFactory {
    /**
     * Creates a store on top of the given storage; without a corruption handler a no-op one is used.
     */
    fun create(
        storage: StorageBackend,
        ij: FileCorruptionHandler?,
        migrations: List<*>,
        scope: LaunchScope
    ): Store {
        val ij = ij ?: NoOpCorruptionListener()
        // All migrations are wrapped into one initializer in a single-element list.
        val migrationList = listOf(MigrationInitializer.fromMigrations(migrations))
        return StorageBackedStore(storage, migrationList, ij, scope)
    }
}
