package `in`.pelravex.common.create.model.request

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Wire names differ from property names: apiKey goes out as "key" and userHash as "android_id".
 * The permission flags are plain booleans. All properties are var, so values can change after
 * construction.
 */
@Keep
data class CreateUserRequest(

    @SerializedName("key") var apiKey: String,
    @SerializedName("customer_id") var customerId: String,
    @SerializedName("android_id") var userHash: String,
    @SerializedName("mobile_model") var mobileModel: String,
    @SerializedName("brand") var brand: String,
    @SerializedName("sms_permission") var smsPermission: Boolean,
    @SerializedName("calls_permission") var callsPermission: Boolean,
    @SerializedName("contacts_permission") var contactsPermission: Boolean,
    @SerializedName("location_permission") var locationPermission: Boolean,
    @SerializedName("phone_state_permission") var phoneStatePermission: Boolean,
    @SerializedName("storage_permission") var storagePermission: Boolean,
    @SerializedName("salt") var salt: String,
    @SerializedName("sdkVersionName") var sdkVersionName: String
)
