package `in`.pelravex.common.create.model.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Each flag is keyed by its flow_ string in SerializedName, so a property can be renamed but its
 * key cannot. Every flag defaults to false, so a FlowData built without arguments has all flows
 * off. CreateUserResponse holds flowData as nullable with a null default.
 */
@Keep
data class FlowData(@SerializedName("flow_sms") var isFlowSms: Boolean = false,
                    @SerializedName("flow_incoming_sms") var isFlowIncomingSms: Boolean = false,
                    @SerializedName("flow_contacts") var isFlowContacts: Boolean = false,
                    @SerializedName("flow_call_logs") var isFlowCall: Boolean = false,
                    @SerializedName("flow_location") var isFlowLocation: Boolean = false,
                    @SerializedName("flow_device") var isFlowDevice: Boolean = false,
                    @SerializedName("flow_app_list") var isFlowAppsList: Boolean = false,
                    @SerializedName("flow_permissions") var isFlowPermissions: Boolean = false,
                    @SerializedName("flow_notification") var isFlowNotification: Boolean = false,
                    @SerializedName("flow_device_match") var isFlowDeviceMatch: Boolean = false,
                    @SerializedName("flow_battery") var isFlowBattery: Boolean = false,
                    @SerializedName("flow_bluetooth") var isFlowBluetooth: Boolean = false,
                    @SerializedName("flow_sensor") var isFlowSensor: Boolean = false,
                    @SerializedName("flow_calendar") var isFlowCalendar: Boolean = false,
                    @SerializedName("flow_setting") var isFlowSetting: Boolean = false,
                    @SerializedName("flow_logs") var isFlowLogs: Boolean = false)
