package `in`.pelravex.mobileriskmanager

import androidx.room.Dao

// The DAOs of RiskManagerDatabase; no query of theirs is made yet.
@Dao interface LogDao
@Dao interface EventDao
@Dao interface SessionDao
@Dao interface ConfigDao
@Dao interface TokenDao
@Dao interface LogEntryListener
