/*
 * Provides one shared Room database named "logger" that holds the Logs table, built on first
 * request and checked each time it is opened. When SQLite's integrity check reports anything but
 * ok, the callback deletes the database file through the stored context.
 */
package `in`.pelravex.logger.database.db

import android.content.Context
import android.util.Log
import androidx.room.Database
import `in`.pelravex.logger.entities.Logs
import `in`.pelravex.logger.dao.LogsDao
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Logger database class.
 */
@Database(entities = [Logs::class], version = 1, exportSchema = false)
abstract class LoggerDatabase : RoomDatabase() {

    abstract fun logsDao(): LogsDao

    companion object {

        @Volatile
        private var instance: LoggerDatabase? = null
        private val TAG = LoggerDatabase::class.java.simpleName

        /**
         * Get or create database instance.
         *
         * @param context [Context]
         *
         * @return [LoggerDatabase]
         */
        fun getInstance(context: Context): LoggerDatabase {
            // Double-checked locking on the volatile field lets only the first caller build the
            // database, so the context passed by later callers is ignored. A schema version change
            // without a migration drops and recreates the tables, losing stored rows.
            if (instance == null) synchronized(LoggerDatabase::class.java) {
                if (instance == null) instance =
                    Room.databaseBuilder( context, LoggerDatabase::class.java, "logger").fallbackToDestructiveMigration()
                        .addCallback(CorruptionCheckCallback(context)).build()
            }
            return instance!!
        }

        /**
         * Check integrity of database.
         *
         * @param db [SupportSQLiteDatabase]
         *
         * @return Boolean
         */
        private fun isIntegrityFailed(db: SupportSQLiteDatabase): Boolean {
            // integrity_check returns a single "ok" row when healthy and otherwise rows describing
            // problems; only the first row is read, and an empty result counts as healthy.
            db.query("PRAGMA integrity_check;").use {
                if (it.moveToFirst()) {
                    return it.getString(0) != "ok"
                }
                return false
            }
        }

        /**
         * Callback class for database.
         *
         * @property context [Context]
         */
        private class CorruptionCheckCallback(
            private val context: Context
        ) : Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                if (isIntegrityFailed(db)) {
                    Log.e(TAG, "Database is corrupted! Resetting...")
                    context.deleteDatabase("logger")
                }
            }
        }

    }
}
