package in.pelravex.mobileriskmanager.database.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;

import in.pelravex.mobileriskmanager.database.entities.LocationEntity;

/**
 * Database class for the Room database for mobile-risk-manager library
 */

@Database(entities = {LocationEntity.class}, version = 1, exportSchema = false)
public abstract class RiskManagerDatabase extends RiskManagerDatabaseImpl {
    private volatile static RiskManagerDatabase instance;

    /**
     * Method for getting a singleton instance of the Database class
     * @param context Application context
     * @return the Database class object
     */
    public static RiskManagerDatabase getInstance(Context context) {
        // The context is used only on the first call; later calls ignore it and return the
        // existing instance.
        if (instance != null) {
            return instance;
        }

        synchronized (RiskManagerDatabase.class) {
            if (instance == null) {
                // The database file name is fixed; changing it would open a new, empty database
                // instead of the existing data.
                instance = Room.databaseBuilder(context, RiskManagerDatabase.class, "mobile-risk-manager")
                        .build();
            }

            return instance;
        }
    }
}
