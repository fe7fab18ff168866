package `in`.pelravex.logger.common.multithreading

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Single Thread Executor.
 */
object SingleThreadExecutor {

    // Singleton instance of the executor.
    @Volatile
    private var executor: ExecutorService? = null

    /**
     * Get the background executor or create one if it does not exist.
     *
     * @return [ExecutorService]
     */
    private fun getOrCreateExecutor(): ExecutorService {
        // If executor is null, create one.
        if (executor == null) {
            // Locks the class object so only one caller can create the executor; the inner check
            // stops a second thread from replacing it.
            synchronized(this::class.java) {
                // Check if executor is still null. If yes then only create a new one.
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor()
                }
            }
        }
        // Non-null here because the field is only ever assigned a new executor.
        return executor!!
    }

    /**
     * Execute a task on a single thread executor.
     *
     * @param runnable Runnable task
     */
    fun execute(runnable: Runnable) {
        // All callers share one worker thread, so tasks run one at a time in submission order.
        getOrCreateExecutor().execute(runnable)
    }
}
