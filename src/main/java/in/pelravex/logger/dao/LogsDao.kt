/*
 * Declares the Room queries over the logs table; ordering and trimming go by timeInMillis, so rows
 * with equal times have no fixed order among themselves.
 */
package `in`.pelravex.logger.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import `in`.pelravex.logger.entities.Logs

@Dao
interface LogsDao {

    @Insert
    fun insert(log: Logs)

    @Insert
    fun insertAll(logs : List<Logs>)

    @Delete
    fun delete(logs : List<Logs>)

    // At most `limit` rows, the oldest first.
    @Query("SELECT * FROM logs ORDER BY timeInMillis ASC LIMIT :limit")
    fun getOldestLogs(limit:Int) : List<Logs>

    // Removes the `count` oldest rows.
    @Query("DELETE FROM logs WHERE id IN (SELECT id FROM logs ORDER BY timeInMillis ASC LIMIT :count)")
    fun deleteOldest(count: Long)

    @Query("SELECT COUNT(*) FROM logs")
    fun count(): Long

    /**
     * BETWEEN includes both ends, so a row stamped exactly at startTime or endTime is returned.
     */
    @Query("SELECT * FROM logs WHERE timeInMillis BETWEEN :startTime AND :endTime ORDER BY timeInMillis ASC")
    fun getLogsBetween(startTime : Long,endTime : Long) : List<Logs>
}
