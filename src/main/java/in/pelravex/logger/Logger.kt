package `in`.pelravex.logger

import android.util.Log

import androidx.annotation.Keep

import `in`.pelravex.logger.common.multithreading.SingleThreadExecutor
import `in`.pelravex.logger.database.db.LoggerDatabase
import `in`.pelravex.logger.entities.Logs
import `in`.pelravex.logger.init.LogInitProvider

import java.util.UUID

/**
 * Each call queues a write on SingleThreadExecutor and returns before the row is stored.
 * LogInitProvider.mContext must be set by the time the task runs.
 */
@Keep
class Logger {

    /**
     * Screen Name
     */
    private val screenName: String

    /**
     * Data Source Type for the Logs
     */
    private val dataSourceType: Int?

    /**
     * Constructor with the screen name and an
     * optional data source type
     *
     * @param screenName     Name of the screen under which the logs are generated
     * @param dataSourceType Type of Data Source generated
     */
    private constructor(screenName: String, dataSourceType: Int? = null) {
        this.screenName = screenName
        this.dataSourceType = dataSourceType
    }

    /**
     * Debug Log
     *
     * @param key   Type of the log with default value
     * @param value Value to be inserted with default value
     */
    fun debug(key: String?, value: String?) {
        // DBG is false, so nothing reaches Logcat; the database row is written regardless.
        if (DBG) Log.d(screenName, "$key: $value")
        SingleThreadExecutor.execute {
            // Row fields: random id, level, screen, source type, key, value and the time of the
            // write, not the time of the call.
            LoggerDatabase.getInstance(LogInitProvider.mContext).logsDao().insert(Logs(
                    UUID.randomUUID().toString(),
                    "debug",
                    screenName,
                    dataSourceType,
                    key,
                    value,
                    System.currentTimeMillis()
            ))
        }
    }

    /**
     * Error Log
     *
     * @param value Value to be inserted
     */
    fun error(value: String?) {
        if (DBG) Log.e(screenName, value ?: "")
        SingleThreadExecutor.execute {
            LoggerDatabase.getInstance(LogInitProvider.mContext).logsDao().insert(Logs(
                    UUID.randomUUID().toString(),
                    "error",
                    screenName,
                    dataSourceType,
                    null,
                    value,
                    System.currentTimeMillis()
            ))
        }
    }

    /**
     * Debug Log
     *
     * @param name    Type of the log
     * @param message Values to be inserted, one log each
     */
    fun debug(name: String, message: List<String>) {
        if (DBG) Log.d(screenName, "$name: $message")
        SingleThreadExecutor.execute {
            // Stores one row per element, each with its own id and timestamp. An empty list passes
            // an empty batch to insertAll.
            LoggerDatabase.getInstance(LogInitProvider.mContext).logsDao().insertAll(message.map {
                return@map Logs(
                        UUID.randomUUID().toString(),
                        "debug",
                        screenName,
                        dataSourceType,
                        name,
                        it,
                        System.currentTimeMillis()
                )
            })
        }
    }

    /**
     * Error Log
     *
     * @param key   Type of the log
     * @param value Value to be inserted
     */
    fun error(key: String?, value: String?) {
        if (DBG) Log.e(screenName, "$key: $value")
        SingleThreadExecutor.execute {
            LoggerDatabase.getInstance(LogInitProvider.mContext).logsDao().insert(Logs(
                    UUID.randomUUID().toString(),
                    "error",
                    screenName,
                    dataSourceType,
                    key,
                    value,
                    System.currentTimeMillis()
            ))
        }
    }

    /**
     * Warning Log
     *
     * @param key   Type of the log with default value
     * @param value Value to be inserted with default value
     */
    fun warn(key: String?, value: String?) {
        if (DBG) Log.w(screenName, "$key: $value")
        SingleThreadExecutor.execute {
            LoggerDatabase.getInstance(LogInitProvider.mContext).logsDao().insert(Logs(
                    UUID.randomUUID().toString(),
                    "warn",
                    screenName,
                    dataSourceType,
                    key,
                    value,
                    System.currentTimeMillis()
            ))
        }
    }

    /**
     * Deletes Logs List
     *
     * @param logsList List of logs to be deleted
     */
    fun deleteLogsList(logsList: List<Logs>) {
        if (DBG) Log.d(screenName, "Delete Logs List Size: ${logsList.size}")
        SingleThreadExecutor.execute { LoggerDatabase.getInstance(LogInitProvider.mContext).logsDao().delete(logsList) }
    }

    /**
     * Deletes Old Logs from database
     */
    fun deleteOldLogsIfNeeded() {
        SingleThreadExecutor.execute {
            val logsDao = LoggerDatabase.getInstance(LogInitProvider.mContext).logsDao()
            val logsCount = logsDao.count()

            // Keeps about 10000 rows. For example, 10250 rows passes 250 to deleteOldest; at or
            // under 10000 nothing is deleted.
            if (logsCount > 10000) {
                val deleteTill = logsCount - 10000
                logsDao.deleteOldest(deleteTill)
            }
        }
    }

    /**
     * Warning Log
     *
     * @param value Object value
     */
    fun warn(value: String?) {
        // Unlike the keyed overloads, this one and info, rareError and fail never write to Logcat,
        // even with DBG on.
        SingleThreadExecutor.execute {
            LoggerDatabase.getInstance(LogInitProvider.mContext).logsDao().insert(Logs(
                    UUID.randomUUID().toString(),
                    "warn",
                    screenName,
                    dataSourceType,
                    null,
                    value,
                    System.currentTimeMillis()
            ))
        }
    }

    /**
     * Info Log
     *
     * @param value Object value
     */
    fun info(value: String?) {
        SingleThreadExecutor.execute {
            LoggerDatabase.getInstance(LogInitProvider.mContext).logsDao().insert(Logs(
                    UUID.randomUUID().toString(),
                    "info",
                    screenName,
                    dataSourceType,
                    null,
                    value,
                    System.currentTimeMillis()
            ))
        }
    }

    /**
     * WTF Log
     *
     * @param value Object value
     */
    fun rareError(value: String?) {
        SingleThreadExecutor.execute {
            // Stored with the level "wtf", not "rareError".
            LoggerDatabase.getInstance(LogInitProvider.mContext).logsDao().insert(Logs(
                    UUID.randomUUID().toString(),
                    "wtf",
                    screenName,
                    dataSourceType,
                    null,
                    value,
                    System.currentTimeMillis()
            ))
        }
    }

    /**
     * Fail Log
     *
     * @param value Object value
     */
    fun fail(value: String?) {
        SingleThreadExecutor.execute {
            LoggerDatabase.getInstance(LogInitProvider.mContext).logsDao().insert(Logs(
                    UUID.randomUUID().toString(),
                    "fail",
                    screenName,
                    dataSourceType,
                    null,
                    value,
                    System.currentTimeMillis()
            ))
        }
    }

    /**
     * Queries logs in a given range
     *
     * @param rangeStart         Range Start Time
     * @param rangeEnd           Range End Time
     * @param queryLogsInterface Query Logs Interface (Callback Pattern)
     */
    fun queryLogsInRange(rangeStart: Long, rangeEnd: Long, queryLogsInterface: QueryLogsInterface) {
        if (DBG) Log.w(screenName, "Query Logs between $rangeStart and $rangeEnd")
        SingleThreadExecutor.execute {
            val logsList = LoggerDatabase.getInstance(LogInitProvider.mContext).logsDao().getLogsBetween(rangeStart, rangeEnd)
            var logsInRange = logsList
            // A null result from the DAO becomes an empty list, so the callback always gets a
            // non-null list.
            if (logsList == null) logsInRange = emptyList()
            // The callback runs on the executor's thread, not the caller's, so UI work must be
            // posted back.
            queryLogsInterface.queryList(logsInRange)
        }
    }

    /**
     * Finds the oldest logs
     *
     * @param limit              The most logs to read
     * @param queryLogsInterface Query Logs Interface (Callback Pattern)
     */
    fun findOldLogs(limit: Int, queryLogsInterface: QueryLogsInterface) {
        if (DBG) Log.w(screenName, "Find Old Logs: $limit")
        SingleThreadExecutor.execute {
            // At most limit rows are read, the oldest first.
            val oldLogs = LoggerDatabase.getInstance(LogInitProvider.mContext).logsDao().getOldestLogs(limit)
            var oldLogsList = oldLogs
            if (oldLogs == null) oldLogsList = emptyList()
            queryLogsInterface.queryList(oldLogsList)
        }
    }

    /**
     * Query Logs Interface that acts as
     * a Callback Interface for the queried logs
     */
    @Keep
    interface QueryLogsInterface {
        fun queryList(logsList: List<Logs>)
    }

    companion object {

        /**
         * Debug Logs Flag
         */
        private const val DBG = false

        /**
         * Get New Logger instance based on Screen Name
         *
         * @param screenName Screen Name
         */
        @Keep
        @JvmStatic
        fun getLogger(screenName: String): Logger {
            // Returns a new instance on each call; its rows carry a null data source type.
            return Logger(screenName)
        }

        /**
         * Get New Logger instance based on Screen Name
         *
         * @param screenName     Screen Name
         * @param dataSourceType Data Source Type for the Logs
         */
        @Keep
        @JvmStatic
        fun getLogger(screenName: String, dataSourceType: Int): Logger {
            // This dataSourceType is stored on every row the logger writes.
            return Logger(screenName, dataSourceType)
        }
    }
}
