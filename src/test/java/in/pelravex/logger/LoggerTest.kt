/*
 * Tests the logger's Room store: reads by time range and by age, trimming to the newest 10,000
 * rows, and the device-state rows that LogUtils.startLogging writes. Logger writes and query
 * callbacks run on the logger's own thread, so tests call drainLogger before reading and run DAO
 * calls through onLogger. Each test starts with an empty table.
 */
package `in`.pelravex.logger

import `in`.pelravex.SdkTest
import `in`.pelravex.logger.database.db.LoggerDatabase
import `in`.pelravex.logger.entities.Logs
import `in`.pelravex.logger.init.LogInitProvider
import `in`.pelravex.logger.utils.LogUtils
import android.app.ActivityManager
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoggerTest : SdkTest() {

    private val dao get() = LoggerDatabase.getInstance(context).logsDao()

    @Before
    fun emptyStore() {
        LogInitProvider.initLibrary(context)
        // Fetching the oldest rows with no real limit and deleting them empties the table before
        // each test.
        onLogger { dao.delete(dao.getOldestLogs(Int.MAX_VALUE)) }
    }

    /**
     * The callback runs on the logger's thread. drainLogger waits for it, because otherwise result
     * could still be the empty list.
     */
    private fun query(run: (Logger.QueryLogsInterface) -> Unit): List<Logs> {
        var result: List<Logs> = emptyList()
        run(object : Logger.QueryLogsInterface {
            override fun queryList(logsList: List<Logs>) { result = logsList }
        })
        drainLogger()
        return result
    }

    @Test
    fun rowsComeBackInRangeAndOldestFirst() {
        val logger = Logger.getLogger("Screen", 7)
        val start = System.currentTimeMillis()
        logger.debug("first", "1")
        // The short sleeps give each row its own timestamp, so the oldest-first order is fixed.
        Thread.sleep(5)
        logger.error("second", "2")
        Thread.sleep(5)
        logger.warn("third")
        drainLogger()
        val inRange = query { logger.queryLogsInRange(start, System.currentTimeMillis(), it) }
        // The tag holds the level of the call that wrote the row.
        assertEquals(listOf("debug", "error", "warn"), inRange.map { it.tag })
        // source is the number given as getLogger's second argument.
        assertEquals(7, inRange[0].source)
        assertEquals(emptyList<Logs>(), query { logger.queryLogsInRange(0, start - 1, it) })
        // findOldLogs(2) returns the two oldest rows, oldest first.
        assertEquals(listOf("1", "2"), query { logger.findOldLogs(2, it) }.map { it.message })
    }

    @Test
    fun oldLogsAreTrimmedToTheLimit() {
        val logger = Logger.getLogger("Screen")
        // Writes 10,005 rows named "bulk". With "newest" that makes 10,006 rows, and trimming to
        // 10,000 deletes the 6 oldest, which leaves 9,999 bulk rows.
        logger.debug("bulk", (1..10_005).map { "$it" })
        // The sleep runs on the logger's thread after the bulk write, so "newest" gets a later
        // timestamp than every bulk row.
        onLogger { Thread.sleep(5) }
        logger.info("newest")
        drainLogger()
        logger.deleteOldLogsIfNeeded()
        assertEquals(10_000L, onLogger { dao.count() })
        val remaining = onLogger { dao.getOldestLogs(Int.MAX_VALUE) }
        assertEquals("newest", remaining.last().message)
        assertEquals(9_999, remaining.count { it.name == "bulk" })
    }

    @Test
    fun theDeviceStateIsReadIntoTheStore() {
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        shadowOf(context.getSystemService(ActivityManager::class.java)).setBackgroundRestricted(true)
        LogUtils(context).startLogging()
        drainLogger()
        // Maps each row's name to its message.
        val rows = onLogger { dao.getOldestLogs(Int.MAX_VALUE) }.associate { it.name to it.message }
        assertEquals("true", rows["In Power Save"])
        assertEquals("true", rows["Is Background Restricted"])
        assertEquals("2.9.0", rows["Version Name"])
    }
}
