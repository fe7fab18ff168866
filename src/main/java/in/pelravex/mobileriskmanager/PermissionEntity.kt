package `in`.pelravex.mobileriskmanager

import com.google.gson.annotations.SerializedName

/** A permission name and whether it is granted. */
data class PermissionEntity(
    @SerializedName("name") val name: String,
    @SerializedName("granted") val granted: Boolean
)
