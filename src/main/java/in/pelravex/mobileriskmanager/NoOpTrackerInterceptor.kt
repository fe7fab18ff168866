package `in`.pelravex.mobileriskmanager

/** [Interceptor] implementation that returns the given tracker unchanged. */
internal object NoOpTrackerInterceptor : Interceptor {
    /**
     * Returns the same instance, so the tracker passes through unchanged.
     */
    override fun intercept(tracker: Tracker): Tracker {
        return tracker
    }
}
