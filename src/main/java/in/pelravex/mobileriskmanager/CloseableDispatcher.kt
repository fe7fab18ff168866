package `in`.pelravex.mobileriskmanager

import kotlinx.coroutines.CoroutineDispatcher
import java.io.Closeable
import kotlin.coroutines.AbstractCoroutineContextKey

/**
 * Looking this up through Key yields null for dispatchers that aren't CloseableDispatcher, via the
 * safe cast.
 */
abstract class CloseableDispatcher : CoroutineDispatcher(), Closeable {
    /** Context key that finds this dispatcher under the base dispatcher key. */
    @OptIn(ExperimentalStdlibApi::class)
    public companion object Key : AbstractCoroutineContextKey<CoroutineDispatcher, CloseableDispatcher>(
        CoroutineDispatcher,
        { it as? CloseableDispatcher }
    )
}
