package `in`.pelravex.mobileriskmanager.devicedata.model.request

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import `in`.pelravex.common.model.request.CommonRequest

/**
 * Body of the device request: the snapshot DeviceData collects, on top of the CommonRequest fields.
 */
@Keep
class DeviceInfo : CommonRequest() {
    @SerializedName("hash") var hash: String? = null
    @SerializedName("widthPixels") var widthPixels: Int? = null
    @SerializedName("heightPixels") var heightPixels: Int? = null
    @SerializedName("networkType") var networkType: String? = null
    @SerializedName("phoneType") var phoneType: String? = null
    @set:JvmName("setsIndex") @SerializedName("simSlotIndex") var sIndex: Int? = null
    @set:JvmName("setsCarrierName") @SerializedName("simCarrierName") var sCarrierName: String? = null
    @set:JvmName("setsCountryIso") @SerializedName("simCountryIso") var sCountryIso: String? = null
    @set:JvmName("setsIndex2") @SerializedName("simSlotIndex2") var sIndex2: Int? = null
    @set:JvmName("setsCarrierName2") @SerializedName("simCarrierName2") var sCarrierName2: String? = null
    @set:JvmName("setsCountryIso2") @SerializedName("simCountryIso2") var sCountryIso2: String? = null
    @SerializedName("bootCount") var bootCount: Int? = null
    @SerializedName("ssid") var ssId: String? = null
    @SerializedName("linkSpeed") var linkSpeed: Int? = null
    @SerializedName("reason") var reason: String? = null
    @SerializedName("typeName") var typeName: String? = null
    @SerializedName("displayCountry") var displayCountry: String? = null
    @SerializedName("displayLanguage") var displayLanguage: String? = null
    @SerializedName("manufacturer") var manufacturer: String? = null
    @SerializedName("fingerprint") var fingerprint: String? = null
    @SerializedName("brand") var brand: String? = null
    @SerializedName("device") var device: String? = null
    @SerializedName("product") var product: String? = null
    @SerializedName("supportedAbis") var supportedAbis: String? = null
    @SerializedName("model") var model: String? = null
    @SerializedName("sdk") var sdk: Int? = null
    @SerializedName("androidId") var androidId: String? = null
    @SerializedName("appScope") var appScope: Int? = null
    @SerializedName("ramAvailable") var ramAvailable: Long? = null
    @SerializedName("ramTotal") var ramTotal: Long? = null
    @SerializedName("timeZoneName") var timeZoneName: String? = null
    @SerializedName("availableInternalSize") var availableInternalSize: Long? = null
    @SerializedName("totalInternalSize") var totalInternalSize: Long? = null
    @SerializedName("availableExternalSize") var availableExternalSize: Long? = null
    @SerializedName("totalExternalSize") var totalExternalSize: Long? = null
    @SerializedName("osLastUpdatedAt") var osLastUpdatedAt: Long? = null
    @SerializedName("elapsedTime") var elapsedTime: Long? = null
    @SerializedName("rooted") var rooted: Double? = null
    @SerializedName("appClone") var appClone: Boolean? = null
    @SerializedName("emulator") var emulator: Boolean? = null
    @SerializedName("emulatorName") var emulatorName: String? = null
    @SerializedName("developerMode") var developerMode: Boolean? = null
}
