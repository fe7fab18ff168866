/*
 * Tests LoggerData against route 23 of the test server. Each test starts registered with an empty
 * log table, writes warn rows, runs LoggerData, then checks what was sent and which row ids
 * remain. The tests cover the six-row upload and delete, a refused batch, and syncData over a time
 * range.
 */
package `in`.pelravex.mobileriskmanager.logs

import `in`.pelravex.SdkTest
import `in`.pelravex.logger.Logger
import `in`.pelravex.logger.database.db.LoggerDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class LoggerDataTest : SdkTest() {

    private val dao get() = LoggerDatabase.getInstance(context).logsDao()

    @Before
    fun registeredWithAnEmptyStore() {
        assertTrue(register())
        // Int.MAX_VALUE as the limit fetches every row, so all of them are deleted.
        onLogger { dao.delete(dao.getOldestLogs(Int.MAX_VALUE)) }
    }

    private fun writeRows(count: Int): List<String> {
        val logger = Logger.getLogger("Rows")
        repeat(count) { logger.warn("row $it") }
        // Gives the ids of every stored row, not only the rows just written.
        return onLogger { dao.getOldestLogs(Int.MAX_VALUE).map { it.id } }
    }

    private fun storedIds() = onLogger { dao.getOldestLogs(Int.MAX_VALUE).map { it.id } }

    @Test
    fun sixRowsAreUploadedAndThenDeletedWhileFiveStay() {
        val sent = server.received("23").size
        // run() logs one row of its own before it counts them: 4 + 1 stay, 5 + 1 go.
        val four = writeRows(4)
        LoggerData(context).run()
        drainLogger()
        assertTrue(storedIds().containsAll(four))
        assertEquals(sent, server.received("23").size)

        // Removing run()'s own row leaves the four; one more row plus run's own makes six.
        onLogger { dao.delete(dao.getOldestLogs(Int.MAX_VALUE).filter { it.id !in four }) }
        writeRows(1)
        LoggerData(context).run()
        await { server.received("23").size == sent + 1 }
        assertTrue(server.received("23").last().body.contains("row 3"))
        await { storedIds().none { it in four } }
    }

    @Test
    fun aRefusedBatchKeepsTheRows() {
        val rows = writeRows(6)
        server.failNext("23", 200)
        val sent = server.received("23").size
        LoggerData(context).run()
        await { server.received("23").size == sent + 1 }
        // Gives a wrongful delete time to happen before the check.
        Thread.sleep(200)
        assertTrue(storedIds().containsAll(rows))
    }

    @Test
    fun syncDataSendsAnyLogsInTheRange() {
        val start = System.currentTimeMillis()
        writeRows(1)
        val sent = server.received("23").size
        LoggerData(context).syncData(start, -1)
        await { server.received("23").size == sent + 1 }
    }
}
