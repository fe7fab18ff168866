package `in`.pelravex.mobileriskmanager

import android.telephony.TelephonyManager

/**
 * Batch tags of the data sources and labels of TelephonyManager's network and phone types.
 */
internal object ApiCodes {

    private val NETWORK_TYPES = mapOf(
        TelephonyManager.NETWORK_TYPE_GPRS to "GPRS",
        TelephonyManager.NETWORK_TYPE_EDGE to "EDGE",
        TelephonyManager.NETWORK_TYPE_UMTS to "UMTS",
        TelephonyManager.NETWORK_TYPE_CDMA to "CDMA",
        TelephonyManager.NETWORK_TYPE_EVDO_0 to "EVDO_0",
        TelephonyManager.NETWORK_TYPE_EVDO_A to "EVDO_A",
        TelephonyManager.NETWORK_TYPE_1xRTT to "1xRTT",
        TelephonyManager.NETWORK_TYPE_HSDPA to "HSDPA",
        TelephonyManager.NETWORK_TYPE_HSUPA to "HSUPA",
        TelephonyManager.NETWORK_TYPE_HSPA to "HSPA",
        TelephonyManager.NETWORK_TYPE_IDEN to "IDEN",
        TelephonyManager.NETWORK_TYPE_EVDO_B to "EVDO_B",
        TelephonyManager.NETWORK_TYPE_LTE to "LTE",
        TelephonyManager.NETWORK_TYPE_EHRPD to "EHRPD",
        TelephonyManager.NETWORK_TYPE_HSPAP to "HSPAP",
        TelephonyManager.NETWORK_TYPE_GSM to "GSM",
        TelephonyManager.NETWORK_TYPE_TD_SCDMA to "TD_SCDMA",
        TelephonyManager.NETWORK_TYPE_IWLAN to "IWLAN",
        TelephonyManager.NETWORK_TYPE_NR to "NR"
    )

    private val PHONE_TYPES = mapOf(
        TelephonyManager.PHONE_TYPE_NONE to "NONE",
        TelephonyManager.PHONE_TYPE_GSM to "GSM",
        TelephonyManager.PHONE_TYPE_CDMA to "CDMA",
        TelephonyManager.PHONE_TYPE_SIP to "SIP"
    )

    /** The batch tag of data source n: its decimal text. */
    @JvmStatic
    fun code(n: Int): String = n.toString()

    /** The technology text when one was found, else the label of the network type. */
    @JvmStatic
    fun getNetworkTypeLabel(networkType: Int, technology: String?): String =
        technology ?: NETWORK_TYPES[networkType] ?: "UNKNOWN"

    @JvmStatic
    fun getPhoneTypeLabel(phoneType: Int): String = PHONE_TYPES[phoneType] ?: "UNKNOWN"
}
