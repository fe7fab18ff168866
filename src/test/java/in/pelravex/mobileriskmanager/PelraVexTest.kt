/*
 * Tests PelraVex's public calls against the test server. Registration saves the account and flow
 * flags, and a data_reset registration clears stored device data except the Android ID. An unknown
 * API key reaches the callback as AUTHENTICATE_API_FAILED, and forgetUser deregisters the user on
 * the server. The map given to register carries the values under test.
 */
package `in`.pelravex.mobileriskmanager

import android.provider.Settings
import `in`.pelravex.SdkTest
import `in`.pelravex.common.pref.AccountPref
import `in`.pelravex.common.pref.FlowDataPref
import `in`.pelravex.mobileriskmanager.common.annotations.PelraVexErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PelraVexTest : SdkTest() {

    @Test
    fun registrationSavesAccountAndFlowData() {
        // flow_device false and flow_logs true map to isFlowDevice false and isFlowLogger true.
        assertTrue(register(mapOf("flow_data" to mapOf("flow_device" to false, "flow_logs" to true))))
        val account = AccountPref(context)
        assertTrue(server.isRegistered(account.getUsername()))
        assertNotNull(account.getAccessToken())
        assertEquals(API_KEY, account.getApiKey())
        val flows = FlowDataPref(context)
        assertFalse(flows.isFlowDevice())
        assertTrue(flows.isFlowLogger())
        // The token request sends the customer id that register uses.
        assertTrue(server.received("token_generator").last().body.contains("\"customer_id\":\"customer-1\""))
    }

    @Test
    fun aDataResetClearsTheStoredDeviceDataButTheAndroidId() {
        // The Android ID is set before registering, so a reset that keeps it can be checked.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "android-id-1")
        DeviceDataStore(context).saveBrand("before reset")
        assertTrue(register(mapOf("data_reset" to true)))
        // A fresh store instance shows the brand saved before the reset is gone.
        assertEquals(null, DeviceDataStore(context).brand)
        assertEquals("android-id-1", DeviceDataStore(context).androidId)
    }

    @Test
    fun unknownApiKeyReachesTheCallbackAsAnAuthenticationError() {
        // The failure arrives as the code passed to the callback; no exception is thrown.
        val code = awaitSdk { PelraVex.init(context, "unknown-key", "customer-2", it) }
        assertEquals(PelraVexErrorCode.AUTHENTICATE_API_FAILED, code)
    }

    @Test
    fun forgettingTheUserReachesTheServer() {
        assertTrue(register())
        val username = AccountPref(context).getUsername()
        // A null code means forgetUser succeeded.
        assertEquals(null, awaitSdk { PelraVex.forgetUser(it) })
        assertFalse(server.isRegistered(username))
    }
}
