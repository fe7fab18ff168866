package in.pelravex.mobileriskmanager.database.db;

import androidx.room.RoomDatabase;

import in.pelravex.mobileriskmanager.ConfigDao;
import in.pelravex.mobileriskmanager.EventDao;
import in.pelravex.mobileriskmanager.LogDao;
import in.pelravex.mobileriskmanager.LogEntryListener;
import in.pelravex.mobileriskmanager.SessionDao;
import in.pelravex.mobileriskmanager.TokenDao;

/**
 * Database class for the Room database for mobile-risk-manager library
 */

public abstract class RiskManagerDatabaseImpl extends RoomDatabase {
    /**
     * Abstract accessors, one per DAO, whose implementations the built database supplies; each
     * returns the declared type.
     */
    public abstract LogDao getLogDao();
    public abstract EventDao getEventDao();
    public abstract SessionDao getSessionDao();
    public abstract ConfigDao getConfigDao();
    public abstract TokenDao getTokenDao();
    public abstract LogEntryListener getDeviceDao();
}
