/*
 * Gathers device, network, SIM, locale and risk signals and uploads them as one DeviceInfo, but
 * only when at least one tracked value differs from the copy kept in DeviceDataStore. run calls
 * syncDeviceData, which exits early unless the flow preferences mark this as a flow device. It
 * then reads each system service in turn, saving every changed value to the store and raising the
 * dataChanged field. Only if that field is set does it fill the rest of the payload from the
 * store, preferences and Build, and hand it to ApiHelper; the result arrives later through a
 * callback that only logs.
 */
package in.pelravex.mobileriskmanager.devicedata;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.content.PermissionChecker;

import in.pelravex.common.network.BaseResponseCallback;
import in.pelravex.common.pref.AccountPref;
import in.pelravex.common.pref.FlowDataPref;
import in.pelravex.common.pref.SyncPref;
import in.pelravex.common.utils.CommonUtil;
import in.pelravex.logger.Logger;
import in.pelravex.mobileriskmanager.RootDetector;
import in.pelravex.mobileriskmanager.common.network.ApiHelper;
import in.pelravex.mobileriskmanager.devicedata.model.request.DeviceInfo;
import in.pelravex.mobileriskmanager.devicedata.utils.StorageSizeUtils;
import in.pelravex.mobileriskmanager.CloneAppDetector;
import in.pelravex.mobileriskmanager.ApiCodes;
import in.pelravex.mobileriskmanager.DeviceDataStore;
import in.pelravex.mobileriskmanager.EmulatorDetector;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TimeZone;

/**
 * Each run reads and updates the shared DeviceDataStore, comparing fresh readings against what
 * earlier runs saved.
 */
public final class DeviceData implements Runnable {

    private static final String TAG = "DeviceData";
    private final Context context;
    private final AccountPref accountPref;
    private final SyncPref syncPref;
    private final FlowDataPref flowDataPref;
    private final DeviceDataStore deviceDataStore;
    private final Logger logger;
    /**
     * Set whenever a tracked value differs from its stored copy during syncDeviceData, and decides
     * whether anything is sent.
     */
    private boolean dataChanged;

    /**
     * Builds its own preference and store helpers over the given context, which also supplies
     * every system service used later.
     */
    public DeviceData(Context context) {
        this.context = context;
        accountPref = new AccountPref(context);
        syncPref = new SyncPref(context);
        flowDataPref = new FlowDataPref(context);
        deviceDataStore = new DeviceDataStore(context);
        logger = Logger.getLogger(TAG);
    }

    @Override
    public void run() {
        syncDeviceData();
    }

    private void syncDeviceData() {
        logger.info("Sync Device Data");
        // Non-flow devices gather and send nothing.
        if (!flowDataPref.isFlowDevice()) return;
        final DeviceInfo deviceInfo = new DeviceInfo();
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // If the service is missing, memoryInfo keeps its zero defaults, so both RAM figures below
        // come out as 0.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        } else {
            logger.rareError("Activity Manager is null");
        }
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            // getRealMetrics reports the full display size; if there is no default display the
            // pixel sizes stay unset.
            if (windowManager.getDefaultDisplay() != null) {
                windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
                deviceInfo.setWidthPixels(displayMetrics.widthPixels);
                deviceInfo.setHeightPixels(displayMetrics.heightPixels);
            }
        } else {
            logger.rareError("Window Manager is null");
            // Fallback reads the size from the context's resources instead of from the display.
            deviceInfo.setWidthPixels(context.getResources().getDisplayMetrics().widthPixels);
            deviceInfo.setHeightPixels(context.getResources().getDisplayMetrics().heightPixels);
        }
        // Integer division by 1048576 (1024 x 1024) truncates bytes to whole megabytes, e.g.
        // 3,670,016 bytes gives 3.
        final long availRam = memoryInfo.availMem / 1048576; //getting in Mb
        final long totalRam = memoryInfo.totalMem / 1048576;
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null && hasPhoneStatePermission()) {
            final String networkTechnology = getNetworkTechnology(telephonyManager);
            // The label combines the raw network type with the optional "5g NSA" hint from
            // getNetworkTechnology.
            final String networkTypeLabel = ApiCodes.getNetworkTypeLabel(telephonyManager.getNetworkType(), networkTechnology);
            // Change pattern used throughout: a missing or different stored value marks
            // dataChanged and saves the new one, and the payload then takes the stored copy.
            if (deviceDataStore.getNetworkType() == null || !deviceDataStore.getNetworkType().equals(networkTypeLabel)) {
                dataChanged = true;
                deviceDataStore.saveNetworkType(networkTypeLabel);
            }
            deviceInfo.setNetworkType(deviceDataStore.getNetworkType());
            // Phone type is sent but not tracked, so a change here alone does not trigger a send.
            final String phoneTypeLabel = ApiCodes.getPhoneTypeLabel(telephonyManager.getPhoneType());
            deviceInfo.setPhoneType(phoneTypeLabel);

        } else {
            logger.rareError("Telephony Manager is null");
        }

        // Only the first two active subscriptions are read: list position 0 fills the first SIM
        // fields and position 1 the second, whatever slot index each reports.
        if (hasPhoneStatePermission()) {
            final SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            final List<SubscriptionInfo> subscriptionList = subscriptionManager.getActiveSubscriptionInfoList();
            if (subscriptionList != null) {
                for (int i = 0; i < subscriptionList.size(); i++) {
                    final SubscriptionInfo subscriptionInfo = subscriptionList.get(i);
                    final CharSequence carrierName = subscriptionInfo.getCarrierName();
                    final int simSlotIndex = subscriptionInfo.getSimSlotIndex();

                    if (i == 0) {
                        // A stored index equal to -2 or different from the one now reported is
                        // replaced and marks a change.
                        if (deviceDataStore.getSimSlot1() == -2 || deviceDataStore.getSimSlot1() != simSlotIndex) {
                            dataChanged = true;
                            deviceDataStore.setSimSlot1(simSlotIndex);
                        }
                        deviceInfo.setsIndex(deviceDataStore.getSimSlot1());
                        // A null carrier name leaves that field unset; the country code is copied
                        // as is.
                        if (carrierName != null)
                            deviceInfo.setsCarrierName(carrierName.toString());
                        deviceInfo.setsCountryIso(subscriptionInfo.getCountryIso());
                    } else if (i == 1) {
                        if (deviceDataStore.getSimSlot2() == -2 || deviceDataStore.getSimSlot2() != simSlotIndex) {
                            dataChanged = true;
                            deviceDataStore.setSimSlot2(simSlotIndex);
                        }
                        deviceInfo.setsIndex2(deviceDataStore.getSimSlot2());
                        if (carrierName != null)
                            deviceInfo.setsCarrierName2(carrierName.toString());
                        deviceInfo.setsCountryIso2(subscriptionInfo.getCountryIso());
                    }
                }
            } else {
                logger.warn("Active Subscription Info List is null");
            }
        }
        final int sdkInt = Build.VERSION.SDK_INT;
        // Reads the global boot counter, with -1 when the setting is absent; a reboot raises it
        // and so forces a send.
        final int bootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        if (deviceDataStore.getBootCount() == null || deviceDataStore.getBootCount() != bootCount) {
            dataChanged = true;
            deviceDataStore.saveBootCount(bootCount);
        }
        deviceInfo.setBootCount(bootCount);
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            final String ssid = wifiInfo.getSSID();
            // The stored SSID serves only for change detection; the payload takes the SSID
            // straight from WifiInfo along with the link speed.
            if (deviceDataStore.getWifiSsid() == null || !deviceDataStore.getWifiSsid().equals(ssid)) {
                dataChanged = true;
                deviceDataStore.saveWifiSsid(ssid);
            }
            deviceInfo.setSsId(wifiInfo.getSSID());
            deviceInfo.setLinkSpeed(wifiInfo.getLinkSpeed());
        } else {
            logger.rareError("Wifi Manager is null");
        }

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // A null result means no active network, and then the reason and type name stay unset.
            @SuppressLint("MissingPermission") final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                final String reason = activeNetworkInfo.getReason();
                deviceInfo.setReason(reason);
                final String typeName = activeNetworkInfo.getTypeName();
                if (deviceDataStore.getActiveNetworkTypeName() == null || !deviceDataStore.getActiveNetworkTypeName().equals(typeName)) {
                    dataChanged = true;
                    deviceDataStore.saveActiveNetworkTypeName(typeName);
                }
                deviceInfo.setTypeName(deviceDataStore.getActiveNetworkTypeName());
            }
        } else {
            logger.rareError("Connectivity Manager is null");
        }

        // Model, fingerprint and brand are only compared and saved here; they reach the payload
        // from the store when a send happens.
        final String mobileModel = Build.MODEL;
        if (deviceDataStore.getMobileModel() == null || !deviceDataStore.getMobileModel().equals(mobileModel)) {
            dataChanged = true;
            deviceDataStore.saveMobileModel(mobileModel);
        }

        final String fingerprint = Build.FINGERPRINT;
        if (deviceDataStore.getFingerprint() == null || !deviceDataStore.getFingerprint().equals(fingerprint)) {
            dataChanged = true;
            deviceDataStore.saveFingerprint(fingerprint);
        }

        final String brand = Build.BRAND;
        if (deviceDataStore.getBrand() == null || !deviceDataStore.getBrand().equals(brand)) {
            dataChanged = true;
            deviceDataStore.saveBrand(brand);
        }

        // Root probability is compared with exact double equality, so any change in the computed
        // score marks the data as changed.
        final RootDetector rootDetector = new RootDetector();
        final double rootProbability = rootDetector.computeRootProbability();
        if (deviceDataStore.getRooted() == -1 || deviceDataStore.getRooted() != rootProbability) {
            dataChanged = true;
            deviceDataStore.setRooted(rootProbability);
        }

        final String displayLanguage = getIso3Language(Locale.getDefault());
        // A null language, from a locale without a three-letter code, is neither saved nor counted
        // as a change.
        if ((deviceDataStore.getDisplayLanguage() == null || !deviceDataStore.getDisplayLanguage().equals(displayLanguage)) && displayLanguage != null) {
            dataChanged = true;
            deviceDataStore.saveDisplayLanguage(displayLanguage);
        }
        // Display country is sent each time but never tracked.
        deviceInfo.setDisplayCountry(getIso3Country(Locale.getDefault()));
        // OS version is stored as the SDK integer, so an OS upgrade forces a send.
        if (deviceDataStore.getOsVersion() == 0 || deviceDataStore.getOsVersion() != sdkInt) {
            dataChanged = true;
            deviceDataStore.setOsVersion(sdkInt);
        }
        // Nothing below runs unless a tracked value changed; fields filled earlier are sent only
        // as part of this payload.
        if (dataChanged) {
            deviceInfo.setUsername(accountPref.getUsername());
            deviceInfo.setUserHash(accountPref.getUserHash());
            deviceInfo.setSyncId(syncPref.getSyncId());
            deviceInfo.setSyncMechanism(syncPref.getSyncMechanism());
            deviceInfo.setManufacturer(Build.MANUFACTURER);
            // Mixes user, RAM, fingerprint, SDK level and the current time, so each send gets a
            // new id; e.g. username u1, 2048 MB, fingerprint fp, SDK 34 and time 5000 give the MD5
            // of u12048fp345000, and a null username contributes the text null.
            final String idSource = deviceInfo.getUsername() + availRam + deviceDataStore.getFingerprint() + sdkInt + System.currentTimeMillis();
            final String id = CommonUtil.getMd5Hash(idSource);
            deviceInfo.setId(id);
            // The same value serves as id and hash, and the upload callbacks log it to trace this
            // batch.
            deviceInfo.setHash(id);
            deviceInfo.setFingerprint(deviceDataStore.getFingerprint());
            deviceInfo.setBrand(deviceDataStore.getBrand());
            deviceInfo.setDevice(Build.DEVICE);
            deviceInfo.setProduct(Build.PRODUCT);
            deviceInfo.setSupportedAbis(Arrays.toString(Build.SUPPORTED_ABIS));
            deviceInfo.setModel(deviceDataStore.getMobileModel());
            deviceInfo.setSdk(deviceDataStore.getOsVersion());
            deviceInfo.setAndroidId(deviceDataStore.getAndroidId());
            deviceInfo.setAppScope(deviceDataStore.getAppScopeId());
            deviceInfo.setRamAvailable(availRam);
            deviceInfo.setRamTotal(totalRam);
            deviceInfo.setTimeZoneName(TimeZone.getDefault().getID());
            // Same truncating division as the RAM figures, so anything under one megabyte reports
            // as 0.
            deviceInfo.setAvailableInternalSize(StorageSizeUtils.getAvailableInternalSize() / 1048576); //Internal Storage in MB
            deviceInfo.setTotalInternalSize(StorageSizeUtils.getTotalInternalSize() / 1048576); //Total Internal Storage in MB
            deviceInfo.setAvailableExternalSize(StorageSizeUtils.getAvailableExternalSize() / 1048576); //External Storage in MB
            deviceInfo.setTotalExternalSize(StorageSizeUtils.getTotalExternalSize() / 1048576); //Total External storage in MB
            deviceInfo.setDisplayLanguage(deviceDataStore.getDisplayLanguage());
            deviceInfo.setOsLastUpdatedAt(Build.TIME); //Epoch when the OS build was done
            deviceInfo.setElapsedTime(SystemClock.elapsedRealtime()); //Time since boot, including deep sleep
            deviceInfo.setRealTime(syncPref.isRealTime());
            // Fixed SDK version string reported with every payload.
            deviceInfo.setSdkVersionName("6.9.0");
            deviceInfo.setRooted(deviceDataStore.getRooted());
            // Clone and emulator checks run only once a send is already decided, so their results
            // never trigger one by themselves.
            final CloneAppDetector cloneAppDetector = new CloneAppDetector();
            final boolean cloned = cloneAppDetector.isCloned();
            deviceInfo.setAppClone(cloned);
            final EmulatorDetector emulatorDetector = new EmulatorDetector();
            final boolean emulator = emulatorDetector.isEmulator();
            deviceInfo.setEmulator(emulator);
            // The emulator flag is passed back in to pick the name.
            deviceInfo.setEmulatorName(emulatorDetector.getEmulatorName(emulator));
            deviceInfo.setDeveloperMode(isDeveloperModeEnabled());

            sendDeviceInfo(deviceInfo);
        } else {
            logger.info("Skip sending device data");
        }
    }

    /**
     * getISO3Language throws MissingResourceException when the locale has no three-letter code;
     * that is logged and turned into null.
     */
    private String getIso3Language(Locale locale) {
        try {
            return locale.getISO3Language();
        } catch (MissingResourceException exception) {
            logger.error("Missing Resource Exception Message", exception.getMessage());
        }
        return null;
    }

    /**
     * Same handling as getIso3Language, for the country code; a null result goes straight into the
     * payload.
     */
    private String getIso3Country(Locale locale) {
        try {
            return locale.getISO3Country();
        } catch (MissingResourceException exception) {
            logger.error("Missing Resource Exception Message", exception.getMessage());
        }
        return null;
    }

    /**
     * Developer mode counts as on only when the global setting is non-zero and debugging features
     * are not restricted for the user; from Android 14 the user must also be an admin.
     */
    private boolean isDeveloperModeEnabled() {
        final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (userManager == null) {
            logger.rareError("User Manager is null");
            return false;
        }
        // When the setting is absent, eng builds default to enabled (1) and all other builds to
        // disabled (0).
        final int developmentSettings = Settings.Global.getInt(
                context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, Build.TYPE.equals("eng") ? 1 : 0);
        final boolean developerModeEnabled = developmentSettings != 0;
        final boolean debuggingFeaturesDisallowed = userManager.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES);
        // E.g. on API 34 a non-admin user with the setting at 1 and no restriction gets false,
        // while on API 33 the same user gets true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return userManager.isAdminUser() && !debuggingFeaturesDisallowed && developerModeEnabled;
        } else {
            return !debuggingFeaturesDisallowed && developerModeEnabled;
        }
    }

    /**
     * Returns "5g NSA" when the signal strength reports both NR and LTE cells, and null otherwise,
     * including below Android 10, where the check is skipped.
     */
    private String getNetworkTechnology(TelephonyManager telephonyManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final SignalStrength signalStrength = telephonyManager.getSignalStrength();
            if (signalStrength != null) {
                List<CellSignalStrengthNr> nr5GList = signalStrength.getCellSignalStrengths(CellSignalStrengthNr.class);
                List<CellSignalStrengthLte> lteList = signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class);
                // NR alone or LTE alone yields null.
                if (!nr5GList.isEmpty() && !lteList.isEmpty())
                    return "5g NSA";
                return null;
            }
            logger.rareError("Signal Strength is null");
        }
        return null;
    }

    /**
     * Checked before each telephony and subscription read, since those calls need
     * READ_PHONE_STATE.
     */
    private boolean hasPhoneStatePermission() {
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The upload is asynchronous: this returns at once and the callback only logs the batch hash;
     * errors and failures also pass on to the base callback's handling, while success does not.
     */
    private void sendDeviceInfo(final DeviceInfo deviceInfo) {
        ApiHelper.getInstance().sendDeviceInfo(deviceInfo, "Device Data", new BaseResponseCallback() {
            @Override
            public void onError() {
                logger.error("Batch Id", deviceInfo.getHash());
                super.onError();
            }

            @Override
            public void onFail() {
                logger.error("Batch Id", deviceInfo.getHash());
                super.onFail();
            }

            @Override
            public void onSuccess() {
                logger.debug("Batch Id", deviceInfo.getHash());
            }
        });
    }

}
