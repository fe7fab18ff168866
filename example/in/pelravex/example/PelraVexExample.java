package in.pelravex.example;

import android.app.Application;
import android.net.ConnectivityManager;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import in.pelravex.common.pref.AccountPref;
import in.pelravex.common.pref.FlowDataPref;
import in.pelravex.mobileriskmanager.PelraVex;
import in.pelravex.stubs.AndroidKeyStoreStandIn;
import in.pelravex.stubs.ServerStandIn;

import java.security.SecureRandom;
import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host app's part, on Robolectric as the host: the device key store, WorkManager, the server
 * (the stand-in) and its keys, then PelraVex.init. It prints what the server received and what the
 * SDK saved. Run: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class PelraVexExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What a device has and Robolectric leaves unset: an install folder and a named network.
        app.getApplicationInfo().nativeLibraryDir = "/data/app/" + app.getPackageName() + "/lib";
        ReflectionHelpers.setField(app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo(), "mTypeName", "WIFI");
        Security.addProvider(new AndroidKeyStoreStandIn());
        // WorkManager as the host sets it up (its resources come with an app build, so on this host its test helper).
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().build());
        System.setProperty("pelravex.encrypt.key", randomKey());
        System.setProperty("pelravex.decrypt.key", randomKey());
        try (ServerStandIn server = new ServerStandIn("example-api-key")) {
            System.setProperty("pelravex.base.url", server.baseUrl());
            CountDownLatch done = new CountDownLatch(1);
            PelraVex.init(app, "example-api-key", "customer-42", new PelraVex.Callback() {
                @Override public void onSuccess() {
                    System.out.println("init: registered");
                    done.countDown();
                }

                @Override public void onError(int errorCode, String message) {
                    System.out.println("init: error " + errorCode + " " + message);
                    done.countDown();
                }
            });
            done.await(30, TimeUnit.SECONDS);
            // The syncs that init starts run in the background: give them a moment to upload (the log
            // batch goes out only when more than five log rows are stored by the time LoggerData runs).
            for (int i = 0; i < 50 && (server.received("device").isEmpty() || server.received("15").isEmpty()
                    || server.received("23").isEmpty()); i++) {
                Thread.sleep(100);
            }
            for (String route : new String[]{"token_generator", "device", "15", "23"}) {
                for (ServerStandIn.Exchange exchange : server.received(route)) {
                    System.out.println("server received on " + route + ": " + exchange.body);
                }
            }
            AccountPref account = new AccountPref(app);
            FlowDataPref flows = new FlowDataPref(app);
            System.out.println("saved username: " + account.getUsername() + ", user hash: " + account.getUserHash()
                    + ", access token: " + account.getAccessToken());
            System.out.println("saved flows: device " + flows.isFlowDevice() + ", permissions " + flows.isFlowPermissions()
                    + ", logger " + flows.isFlowLogger());
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
    }

    private static String randomKey() {
        StringBuilder key = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 32; i++) key.append((char) ('a' + random.nextInt(26)));
        return key.toString();
    }
}
