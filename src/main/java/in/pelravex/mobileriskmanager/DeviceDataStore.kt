/*
 * Keeps a set of device attributes in one private SharedPreferences file, passing every key and
 * value through the CommonUtil Base64 helpers on the way in and out. Each attribute has a reader
 * that looks up its encoded key, decodes the stored string and, for numeric attributes, parses it;
 * writers encode the value and commit it with apply(). If opening the file fails, prefs stays
 * null, every reader returns null or its fallback, and writers and clear do nothing. clear removes
 * thirteen attribute keys but not the app scope id, which survives it.
 */
package `in`.pelravex.mobileriskmanager

import android.content.Context
import android.content.SharedPreferences
import `in`.pelravex.common.utils.CommonUtil.getBase64Decode
import `in`.pelravex.common.utils.CommonUtil.getBase64Encode
import `in`.pelravex.logger.Logger

/**
 * The context is used only to open the preferences file in the initializer below and is not kept
 * as a property.
 */
internal class DeviceDataStore(context: Context) {

  companion object {
    private val TAG = DeviceDataStore::class.java.simpleName
  }

  private val logger: Logger = Logger.getLogger(TAG)

  // Both the keys and the values are stored Base64-encoded
  private val prefs: SharedPreferences? = try {
    // The file name is passed through the encoder too, so the file on disk is named by the encoded
    // text rather than the literal string; MODE_PRIVATE limits access to the calling app.
    context.getSharedPreferences(getBase64Encode("pref-name-device-data"), Context.MODE_PRIVATE)
  } catch (e: StackOverflowError) {
    logger.rareError("Stack Overflow Error")
    null
  }

  val activeNetworkTypeName: String?
    get() {
      // getString returns null when the key was never written, and the let below then skips
      // decoding, so the property is null in that case as well as when prefs is null.
      val encodedValue: String? = prefs?.getString(
          getBase64Encode("pref-key-device-data-active-network-type-name"), null)
      return encodedValue?.let {
        getBase64Decode(encodedValue)
      }
    }

  /**
   * apply() updates the in-memory map at once and writes to disk in the background, so a read
   * right after this call already sees the new value.
   */
  fun saveActiveNetworkTypeName(activeNetwork: String) {
    prefs?.edit()
        ?.putString(getBase64Encode("pref-key-device-data-active-network-type-name"),
            getBase64Encode(activeNetwork))
        ?.apply()
  }

  val androidId: String?
    get() {
      val encodedValue: String? = prefs?.getString(
          getBase64Encode("pref-key-device-data-android-id"), null)
      return encodedValue?.let {
        getBase64Decode(encodedValue)
      }
    }

  fun saveAndroidId(androidId: String) {
    prefs?.edit()
        ?.putString(getBase64Encode("pref-key-device-data-android-id"), getBase64Encode(androidId))
        ?.apply()
  }

  /**
   * Each key is removed through its own editor and apply(); the app-scope-id key is not in this
   * list.
   */
  fun clear() {
    prefs?.edit()
        ?.remove(getBase64Encode("pref-key-device-data-android-id"))
        ?.apply()
    prefs?.edit()
        ?.remove(getBase64Encode("pref-key-device-data-boot-count"))
        ?.apply()
    prefs?.edit()
        ?.remove(getBase64Encode("pref-key-device-data-brand"))
        ?.apply()
    prefs?.edit()
        ?.remove(getBase64Encode("pref-key-device-data-display-language"))
        ?.apply()
    prefs?.edit()
        ?.remove(getBase64Encode("pref-key-device-data-fingerprint"))
        ?.apply()
    prefs?.edit()
        ?.remove(getBase64Encode("pref-key-device-data-mobile-model"))
        ?.apply()
    prefs?.edit()
        ?.remove(getBase64Encode("pref-key-device-data-network-type"))
        ?.apply()
    prefs?.edit()
        ?.remove(getBase64Encode("pref-key-device-data-rooted"))
        ?.apply()
    prefs?.edit()
        ?.remove(getBase64Encode("pref-key-device-data-sim-slot-1"))
        ?.apply()
    prefs?.edit()
        ?.remove(getBase64Encode("pref-key-device-data-sim-slot-2"))
        ?.apply()
    prefs?.edit()
        ?.remove(getBase64Encode("pref-key-device-data-os-version"))
        ?.apply()
    prefs?.edit()
        ?.remove(getBase64Encode("pref-key-device-data-wifi-ssid"))
        ?.apply()
    prefs?.edit()
        ?.remove(getBase64Encode("pref-key-device-data-active-network-type-name"))
        ?.apply()
  }

  val appScopeId: Int?
    get() {
      val encodedValue: String? = prefs?.getString(
          getBase64Encode("pref-key-device-data-app-scope-id"), null)
      return encodedValue?.let {
        // toIntOrNull turns a decoded value that is not a valid Int into null instead of throwing,
        // for example "42" gives 42 and "4x2" gives null.
        getBase64Decode(encodedValue).toIntOrNull()
      }
    }

  /**
   * The Int is stored as its decimal text before encoding, for example 7 becomes "7", which the
   * getter parses back with toIntOrNull.
   */
  fun saveAppScopeId(appScopeId: Int) {
    prefs?.edit()
        ?.putString(getBase64Encode("pref-key-device-data-app-scope-id"),
            getBase64Encode(appScopeId.toString()))?.apply()
  }

  val bootCount: Int?
    get() {
      val encodedValue: String? = prefs?.getString(
          getBase64Encode("pref-key-device-data-boot-count"), null)
      return encodedValue?.let {
        getBase64Decode(encodedValue).toIntOrNull()
      }
    }

  fun saveBootCount(bootCount: Int) {
    prefs?.edit()
        ?.putString(getBase64Encode("pref-key-device-data-boot-count"),
            getBase64Encode(bootCount.toString()))?.apply()
  }

  val brand: String?
    get() {
      val encodedValue: String? = prefs?.getString(
          getBase64Encode("pref-key-device-data-brand"), null)
      return encodedValue?.let {
        getBase64Decode(encodedValue)
      }
    }

  fun saveBrand(brand: String) {
    prefs?.edit()
        ?.putString(getBase64Encode("pref-key-device-data-brand"), getBase64Encode(brand))
        ?.apply()
  }

  val displayLanguage: String?
    get() {
      val encodedValue: String? = prefs?.getString(
          getBase64Encode("pref-key-device-data-display-language"), null)
      return encodedValue?.let {
        getBase64Decode(encodedValue)
      }
    }

  fun saveDisplayLanguage(displayLanguage: String) {
    prefs?.edit()
        ?.putString(getBase64Encode("pref-key-device-data-display-language"),
            getBase64Encode(displayLanguage))?.apply()
  }

  val fingerprint: String?
    get() {
      val encodedValue: String? = prefs?.getString(
          getBase64Encode("pref-key-device-data-fingerprint"), null)
      return encodedValue?.let {
        getBase64Decode(encodedValue)
      }
    }

  fun saveFingerprint(fingerprint: String) {
    prefs?.edit()
        ?.putString(getBase64Encode("pref-key-device-data-fingerprint"), getBase64Encode(fingerprint))
        ?.apply()
  }

  val mobileModel: String?
    get() {
      val encodedValue: String? = prefs?.getString(
          getBase64Encode("pref-key-device-data-mobile-model"), null)
      return encodedValue?.let {
        getBase64Decode(encodedValue)
      }
    }

  fun saveMobileModel(mobileModel: String) {
    prefs?.edit()
        ?.putString(getBase64Encode("pref-key-device-data-mobile-model"),
            getBase64Encode(mobileModel))?.apply()
  }

  val networkType: String?
    get() {
      val encodedValue: String? = prefs?.getString(
          getBase64Encode("pref-key-device-data-network-type"), null)
      return encodedValue?.let {
        getBase64Decode(encodedValue)
      }
    }

  fun saveNetworkType(networkType: String) {
    prefs?.edit()
        ?.putString(getBase64Encode("pref-key-device-data-network-type"),
            getBase64Encode(networkType))?.apply()
  }

  /**
   * Unlike the nullable readers, this property falls back to 0 when the key is missing, prefs is
   * null or the decoded text does not parse as an Int, and writes through its own setter.
   */
  var osVersion: Int
    get() {
      val encodedValue: String? = prefs?.getString(
          getBase64Encode("pref-key-device-data-os-version"), null)
      return encodedValue?.let {
        val value = getBase64Decode(encodedValue).toIntOrNull()
        value
      } ?: 0
    } set(osVersion) {
      prefs?.edit()
          ?.putString(getBase64Encode("pref-key-device-data-os-version"),
              getBase64Encode(osVersion.toString()))?.apply()
    }

  var rooted: Double
    get() {
      val encodedValue: String? = prefs?.getString(
          getBase64Encode("pref-key-device-data-rooted"), null)
      return encodedValue?.let {
        val value = getBase64Decode(encodedValue).toDoubleOrNull()
        value
      } ?: -1.0
    } set(rooted) {
      prefs?.edit()
          ?.putString(getBase64Encode("pref-key-device-data-rooted"), getBase64Encode(rooted.toString()))
          ?.apply()
    }

  /**
   * A missing or unparsable value reads as -2 rather than null, so callers always get an Int.
   */
  var simSlot1: Int
    get() {
      val encodedValue: String? = prefs?.getString(
          getBase64Encode("pref-key-device-data-sim-slot-1"), null)
      return encodedValue?.let {
        val value = getBase64Decode(encodedValue).toIntOrNull()
        value
      } ?: -2
    } set(simSlot1) {
      prefs?.edit()
          ?.putString(getBase64Encode("pref-key-device-data-sim-slot-1"),
              getBase64Encode(simSlot1.toString())
          )?.apply()
    }

  /**
   * Same storage and -2 fallback as simSlot1, under a separate key, so the two slots are read and
   * written independently.
   */
  var simSlot2: Int
    get() {
      val encodedValue: String? = prefs?.getString(
          getBase64Encode("pref-key-device-data-sim-slot-2"), null)
      return encodedValue?.let {
        val value = getBase64Decode(encodedValue).toIntOrNull()
        value
      } ?: -2
    } set(simSlot2) {
      prefs?.edit()
          ?.putString(getBase64Encode("pref-key-device-data-sim-slot-2"),
              getBase64Encode(simSlot2.toString())
          )?.apply()
    }

  /**
   * Returns null when no SSID was saved or prefs could not be opened.
   */
  val wifiSsid: String?
    get() {
      val encodedValue: String? = prefs?.getString(
          getBase64Encode("pref-key-device-data-wifi-ssid"), null)
      return encodedValue?.let {
        getBase64Decode(encodedValue)
      }
    }

  /**
   * The SSID is stored exactly as given, after encoding; an empty string is saved as is and is not
   * treated as a removal.
   */
  fun saveWifiSsid(ssId: String) {
    prefs?.edit()
        ?.putString(getBase64Encode("pref-key-device-data-wifi-ssid"), getBase64Encode(ssId))?.apply()
  }

}
