package `in`.pelravex.logger.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import `in`.pelravex.logger.entities.Logs

/**
 * Read, insert and delete operations over stored Logs entries.
 */
@Dao
interface LogsDao {

    @Insert
    fun insert(log: Logs)

    @Insert
    fun insertAll(logs : List<Logs>)

    @Delete
    fun delete(logs : List<Logs>)

    // At most `source` rows, the oldest first.
    @Query("SELECT * FROM logs ORDER BY timeInMillis ASC LIMIT :source")
    fun getLogsBySource(source:Int) : List<Logs>

    // Removes the `timeInMillis` oldest rows: a count, as deleteOldLogsIfNeeded passes it.
    @Query("DELETE FROM logs WHERE id IN (SELECT id FROM logs ORDER BY timeInMillis ASC LIMIT :timeInMillis)")
    fun deleteBefore(timeInMillis: Long)

    @Query("SELECT COUNT(*) FROM logs")
    fun count(): Long

    @Query("SELECT * FROM logs WHERE timeInMillis BETWEEN :startTime AND :endTime ORDER BY timeInMillis ASC")
    fun getLogsBetween(startTime : Long,endTime : Long) : List<Logs>
}
