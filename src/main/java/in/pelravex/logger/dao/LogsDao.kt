package `in`.pelravex.logger.dao

import `in`.pelravex.logger.entities.Logs

/**
 * Read, insert and delete operations over stored Logs entries.
 */
interface LogsDao {

    fun insert(log: Logs)

    fun insertAll(logs : List<Logs>)

    fun delete(logs : List<Logs>)

    fun getLogsBySource(source:Int) : List<Logs>

    fun deleteBefore(timeInMillis: Long)

    fun count(): Long

    fun getLogsBetween(startTime : Long,endTime : Long) : List<Logs>
}
