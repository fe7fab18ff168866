package `in`.pelravex.mobileriskmanager

/**
 * Persists app events
 */
object AppEventStore {

  @JvmField
  val TAG: String = AppEventStore::class.java.name

  /**
   * Adds the events to a batch and persists the batch
   *
   * @param accessTokenAppIdPair access token and app id the events belong to
   * @param appEvents app events to be saved
   */
  @JvmStatic
  @Synchronized
  fun saveEvents(accessTokenAppIdPair: AccessTokenAppIdPair, appEvents: AppEventCollection) {

    // Once ExceptionGuard has flagged this class, saves return at once and the events are dropped.
    if (ExceptionGuard.isObjectCrashing(AppEventStore::class.java)) {
      return
    }

    try {
      // This check runs inside the try, so an uninitialized SDK goes to ExceptionGuard instead of
      // the caller.
      EventSdkInitializer.checkInitialized()
      val batch: AppEventBatch = PersistedEventStore.newBatch()
      batch.addEvents(accessTokenAppIdPair, appEvents.events())
      PersistedEventStore.persistBatch(batch)

    } catch (throwable: Throwable) {
      ExceptionGuard.handleThrowable(throwable, AppEventStore::class.java)
    }
  }

  /**
   * Adds the events of every access token and app id pair to a batch and persists the batch
   *
   * @param eventsToPersist map of access token and app id pairs with event list
   */
  @JvmStatic
  @Synchronized
  fun saveAllEvents(eventsToPersist: AppEventMap) {

    if (ExceptionGuard.isObjectCrashing(AppEventStore::class.java)) {
      return
    }

    try {
      EventSdkInitializer.checkInitialized()

      val batch: AppEventBatch = PersistedEventStore.newBatch()
      for (accessTokenAppId: AccessTokenAppIdPair in eventsToPersist.keys) {
        val events: AppEventCollection? = eventsToPersist[accessTokenAppId]
        // A key mapped to null throws here, and the whole batch is then abandoned before it is
        // persisted.
        checkNotNull(events)
        batch.addEvents(accessTokenAppId, events.events())

      }
      PersistedEventStore.persistBatch(batch)

    } catch (throwable: Throwable) {
      ExceptionGuard.handleThrowable(throwable, AppEventStore::class.java)
    }
  }
}
