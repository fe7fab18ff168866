/*
 * Tests DeviceData uploads and the retry outcomes of ApiHelper.sendDeviceInfo. Each test registers
 * first and gives Robolectric's active network a type name. DeviceData.run uploads a snapshot only
 * when it differs from the last one sent, and the sendDeviceInfo callback reports "success",
 * "error" or "fail".
 */
package `in`.pelravex.mobileriskmanager.devicedata

import android.net.ConnectivityManager
import `in`.pelravex.SdkTest
import `in`.pelravex.common.pref.AccountPref
import `in`.pelravex.mobileriskmanager.common.network.ApiHelper
import `in`.pelravex.mobileriskmanager.devicedata.model.request.DeviceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

class DeviceDataTest : SdkTest() {

    @Before
    fun registeredOnWifi() {
        assertTrue(register())
        // A device's active network always has a type name; Robolectric's has none.
        val network = context.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        // mTypeName is private to NetworkInfo, so it is set by reflection.
        ReflectionHelpers.setField(network, "mTypeName", "WIFI")
    }

    @Test
    fun aSnapshotIsUploadedOnlyWhenSomethingChanged() {
        ShadowBuild.setModel("Model One")
        ShadowBuild.setBrand("BrandX")
        val before = server.received("device").size
        DeviceData(context).run()
        // The upload runs asynchronously, so the test waits for the server's count to rise.
        await { server.received("device").size == before + 1 }
        val first = server.received("device").last().body
        for (field in listOf("\"model\":\"Model One\"", "\"brand\":\"BrandX\"", "\"sdk\":35", "\"rooted\":",
                "\"username\":\"${AccountPref(context).getUsername()}\"")) {
            assertTrue(field, first.contains(field))
        }

        // The first run repeats the same snapshot and sends nothing. The run after the model
        // change sends one more upload, making two.
        DeviceData(context).run()
        ShadowBuild.setModel("Model Two")
        DeviceData(context).run()
        await { server.received("device").size == before + 2 }
        // The pause gives any extra upload time to arrive, so the exact count of two is
        // meaningful.
        Thread.sleep(300)
        assertEquals(before + 2, server.received("device").size)
        assertTrue(server.received("device").last().body.contains("\"model\":\"Model Two\""))
    }

    private fun send(requestName: String) = awaitApi {
        ApiHelper.getInstance().sendDeviceInfo(DeviceInfo().apply { id = requestName; hash = requestName }, requestName, it)
    }

    @Test
    fun errorsAreRetriedThenReported() {
        server.failNext("device", 429)
        // After a single 429, the retry succeeds.
        assertEquals("success", send("Rate limited once"))
        server.failNext("device", 500, 500, 500)
        // Three failures in a row end in "error".
        assertEquals("error", send("Failing three times"))
        server.failNext("device", 401)
        // A 401 ends in "error".
        assertEquals("error", send("Refused at once"))
        server.failNext("device", 200)
        // A reply with another status ends in "fail", not "error".
        assertEquals("fail", send("Answered with another status"))
        server.failNext("device", 0)
        assertEquals("error", send("Connection dropped"))
    }

    @Test
    fun aRecoveryGivesTheNextFailuresTheirRetries() {
        // In each round, one failure is followed by a retry that succeeds, so the server records
        // two requests. Changing the model makes every round send a new snapshot. An earlier
        // recovery must not use up the retry for the next failure.
        for (status in listOf(503, 429, 500)) {
            val before = server.received("device").size
            server.failNext("device", status)
            ShadowBuild.setModel("Model $status")
            DeviceData(context).run()
            await { server.received("device").size == before + 2 }
        }
    }
}
