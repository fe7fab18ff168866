package `in`.pelravex.mobileriskmanager

/** Sees a tracker before it is used and hands back the one to use. */
internal interface Interceptor {
    fun intercept(tracker: Tracker): Tracker
}

/** What an [Interceptor] is handed. */
internal interface Tracker
