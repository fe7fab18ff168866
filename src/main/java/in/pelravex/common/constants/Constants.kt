/*
 * Holds the SDK's shared string keys and integer codes. These cover preference names and keys for
 * per-data-type last sync times, partition counts and flow switches, plus account details, the
 * encrypted salt store, key store settings and sync mechanism codes. Every member is a const val,
 * so its value is inlined at each use site. Stored data is keyed by these string values, not by
 * the constant names.
 */
package `in`.pelravex.common.constants

import androidx.annotation.Keep

@Keep
object Constants {

    // Preference Constants
    const val PREF_KEY_INSTALLED_APP_LAST_SYNCED_TIME = "pref-key-installed-app-last-synced-time"
    const val PREF_KEY_CONTACTS_LAST_SYNCED_TIME = "pref-key-contacts-last-synced-time"
    const val PREF_KEY_CALL_LOGS_LAST_SYNCED_TIME = "pref-key-call-logs-last-synced-time"
    const val PREF_KEY_LOCATION_LAST_SYNCED_TIME = "pref-key-location-last-synced-time"
    const val PREF_KEY_SMS_LAST_SYNCED_TIME = "pref-key-sms-last-synced-time"
    const val PREF_KEY_DEVICE_LAST_SYNCED_TIME = "pref-key-device-last-synced-time"
    /**
     * The value reads "calendar", not "calendar-file" as the name suggests. Code always sees the
     * value, so it must not be changed to match the name.
     */
    const val PREF_KEY_CALENDAR_FILE_LAST_SYNCED_TIME = "pref-key-calendar-last-synced-time"
    /**
     * Partition counts sit beside the last-synced times, one key per data type. The calendar key
     * again drops the "file" part of its name.
     */
    const val PREF_KEY_CONTACTS_PARTITION_COUNT = "pref-key-contacts-partition-count"
    const val PREF_KEY_CALL_LOGS_PARTITION_COUNT = "pref-key-call-logs-partition-count"
    const val PREF_KEY_SMS_PARTITION_COUNT = "pref-key-sms-partition-count"
    const val PREF_KEY_TRACK_INBOX_SMS_PARTITION_COUNT = "pref-key-track-inbox-sms-partition-count"
    const val PREF_KEY_APP_NETWORK_PARTITION_COUNT = "pref-key-app-network-partition-count"
    const val PREF_KEY_CALENDAR_FILE_PARTITION_COUNT = "pref-key-calendar-partition-count"
    const val PREF_KEY_BACKGROUND_IS_REAL_TIME = "pref-key-background-is-real-time"
    const val PREF_KEY_FOREGROUND_IS_REAL_TIME = "pref-key-foreground-is-real-time"
    const val PREF_KEY_PERIODIC_SYNC_FREQUENCY = "pref-key-periodic-sync-frequency"
    const val PREF_KEY_MESSAGE_ACCOUNT_API_KEY = "pref-key-message-account-api-key"

    /**
     * A key's value can be renamed only if data already saved under the old string is migrated
     * first.
     */
    const val PREF_KEY_SYNC_MECHANISM = "pref-key-sync-mechanism"
    const val PREF_NAME_ACCOUNT_DETAILS = "pref-name-account-details"
    const val PREF_NAME_SYNC = "pref-name-sync"
    const val PREF_KEY_USERNAME = "pref-key-username"
    const val PREF_KEY_SYNC_ID = "pref-key-sync-id"
    const val PREF_KEY_USER_HASH = "pref-key-user-hash"
    const val PREF_KEY_ACCESS_TOKEN = "pref-key-access-token"

    // User flow control constants
    const val PREF_NAME_FLOW_DATA = "mobile-risk-manager-pref-name-flow-data"
    const val PREF_KEY_FLOW_CONTACTS = "pref-key-flow-contacts"
    const val PREF_KEY_FLOW_SENSOR = "pref-key-flow-sensor"
    const val PREF_KEY_FLOW_LOCATION = "pref-key-flow-location"
    const val PREF_KEY_FLOW_CALENDAR = "pref-key-flow-calendar"
    const val PREF_KEY_FLOW_APPS = "pref-key-flow-apps"
    const val PREF_KEY_FLOW_DEVICE = "pref-key-flow-device"
    const val PREF_KEY_FLOW_CALL_LOGS = "pref-key-flow-call-logs"
    const val PREF_KEY_FLOW_SMS = "pref-key-flow-sms"
    const val PREF_KEY_FLOW_BLUETOOTH = "pref-key-flow-bluetooth"
    const val PREF_KEY_FLOW_SETTING = "pref-key-flow-setting"
    const val PREF_KEY_FLOW_PERMISSIONS = "pref-key-flow-permissions"
    const val PREF_KEY_FLOW_BATTERY = "pref-key-flow-battery"
    const val PREF_KEY_FLOW_INCOMING_SMS = "pref-key-flow-incoming-sms"
    /**
     * The value ends in "notifications", plural, unlike the constant name.
     */
    const val PREF_KEY_FLOW_NOTIFICATION = "pref-key-flow-notifications"
    const val PREF_KEY_FLOW_LOGGER = "pref-key-flow-logger"
    const val PREF_KEY_FLOW_DEVICE_MATCH = "pref-key-flow-device-match"

    // Encrypted Preferences
    const val PREFERENCE_NAME_SALT = "risk-pref-name-salt"
    const val PREF_KEY_SYNC_ENCRYPT_SALT = "risk-pref-key-sync-encrypt-salt"

    // Encryption/Decryption Constants
    const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    const val CIPHER_ALGORITHM = "AES"

    // Mechanism Constants
    const val MECHANISM_PERIODIC_WORK_SYNC = 5
    const val MECHANISM_CONSTRAINT_FCM = 6
    const val MECHANISM_RELIABLE_SYNC_SERVICE = 8
    const val MECHANISM_INCOMING_SMS_SYNC = 10
    const val MECHANISM_PFM_SYNC = 13
}
