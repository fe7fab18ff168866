package `in`.pelravex.mobileriskmanager

import `in`.pelravex.SdkTest
import `in`.pelravex.common.pref.AccountPref
import `in`.pelravex.common.pref.FlowDataPref
import `in`.pelravex.mobileriskmanager.common.annotations.PelraVexErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class PelraVexTest : SdkTest() {

    @Test
    fun registrationSavesAccountAndFlowData() {
        val (ok, _) = register(mapOf("flow_data" to mapOf("flow_device" to false, "flow_logs" to true)))
        assertTrue(ok)
        val account = AccountPref(context)
        assertTrue(server.isRegistered(account.getUsername()))
        assertNotNull(account.getAccessToken())
        assertEquals(API_KEY, account.getApiKey())
        val flows = FlowDataPref(context)
        assertFalse(flows.isFlowDevice())
        assertTrue(flows.isFlowLogger())
        assertTrue(server.received("token_generator").last().body.contains("\"customer_id\":\"customer-1\""))
    }

    @Test
    fun aDataResetClearsTheStoredDeviceData() {
        DeviceDataStore(context).saveBrand("before reset")
        assertTrue(register(mapOf("data_reset" to true)).first)
        assertEquals(null, DeviceDataStore(context).brand)
    }

    @Test
    fun unknownApiKeyReachesTheCallbackAsAnAuthenticationError() {
        val latch = CountDownLatch(1)
        var code = 0
        PelraVex.init(context, "unknown-key", "customer-2", object : PelraVex.Callback {
            override fun onSuccess() = latch.countDown()
            override fun onError(errorCode: Int, message: String?) { code = errorCode; latch.countDown() }
        })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        assertEquals(PelraVexErrorCode.AUTHENTICATE_API_FAILED, code)
    }

    @Test
    fun forgettingTheUserReachesTheServer() {
        assertTrue(register().first)
        val username = AccountPref(context).getUsername()
        val latch = CountDownLatch(1)
        var ok = false
        PelraVex.forgetUser(object : PelraVex.Callback {
            override fun onSuccess() { ok = true; latch.countDown() }
            override fun onError(errorCode: Int, message: String?) = latch.countDown()
        })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        assertTrue(ok)
        assertFalse(server.isRegistered(username))
    }
}
