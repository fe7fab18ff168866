/*
 * Immutable record of one location fix, stored by Room in the location table and mapped by Gson,
 * where the primary key travels as "hash" and the time as "timeInMillis".
 */
package in.pelravex.mobileriskmanager.database.entities;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

@Keep
@Entity(tableName = "location")
public final class LocationEntity {

    /**
     * Primary key of the table, so Room requires it to be non-null and no two rows may share the
     * same id.
     */
    @SerializedName("hash")
    @PrimaryKey
    @NonNull
    private final String id;

    @SerializedName("latitude")
    private final double latitude;

    @SerializedName("longitude")
    private final double longitude;

    @SerializedName("accuracy")
    private final float accuracy;

    /**
     * The JSON name differs from the field name, so serialized data carries this value under
     * timeInMillis.
     */
    @SerializedName("timeInMillis")
    private final long time; // Milli-seconds

    @SerializedName("provider")
    private final String provider;

    @SerializedName("isMocked")
    private final boolean isMocked;

    /**
     * No field is settable, so Room builds each row through this constructor by matching parameter
     * names to fields.
     */
    public LocationEntity(@NonNull String id, double latitude, double longitude, float accuracy, long time, String provider, boolean isMocked) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.time = time;
        this.provider = provider;
        this.isMocked = isMocked;
    }

    public float getAccuracy() {
        return accuracy;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvider() {
        return provider;
    }

    public long getTime() {
        return time;
    }

    public boolean isMocked() {
        return isMocked;
    }
}
