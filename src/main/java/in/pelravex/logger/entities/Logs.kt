/*
 * Room entity for one stored log row, also mapped to JSON by Gson under the same field names
 * except id, which is serialized as "hash" and is the primary key.
 */
package `in`.pelravex.logger.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

@Entity(tableName = "logs")
data class Logs(
    @PrimaryKey @SerializedName("hash") val id: String,
    @SerializedName("tag") val tag: String,
    @SerializedName("screenName") val screenName: String,
    @SerializedName("source") val source: Int?,
    @SerializedName("name") val name: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("timeInMillis") val timeInMillis: Long
)
