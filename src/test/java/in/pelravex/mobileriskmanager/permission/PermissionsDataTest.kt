/*
 * Tests that PermissionsData sends the app's permissions to route 15 only when they differ from
 * what was last accepted, and that it sends nothing while the permissions flow is off.
 */
package `in`.pelravex.mobileriskmanager.permission

import android.Manifest
import android.content.pm.PackageInfo
import `in`.pelravex.SdkTest
import `in`.pelravex.common.pref.FlowDataPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PermissionsDataTest : SdkTest() {

    @Before
    fun registered() {
        assertTrue(register())
    }

    private fun request(granted: Boolean) {
        // Edits the package info that the shadow package manager reports, so READ_PHONE_STATE
        // appears requested; flag 0 marks it not granted.
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        info.requestedPermissions = arrayOf(Manifest.permission.READ_PHONE_STATE)
        info.requestedPermissionsFlags = intArrayOf(if (granted) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0)
    }

    /** Runs the sync and gives the body it sent, or null when it sent nothing. */
    private fun sync(): String? {
        val before = server.received("15").size
        PermissionsData(context).run()
        drainLogger()
        // A sent batch is stored once the server accepts it; wait for that before the next run.
        Thread.sleep(300)
        // singleOrNull also gives null when more than one body was sent.
        return server.received("15").drop(before).singleOrNull()?.body
    }

    @Test
    fun aPermissionIsSentOnceAndAgainAfterItChanges() {
        request(granted = true)
        val first = sync()!!
        assertTrue(first.contains("{\"name\":\"android.permission.READ_PHONE_STATE\",\"granted\":true}"))
        // Only the first batch carries the "Permission Listener" entry, set to false.
        assertTrue(first.contains("{\"name\":\"Permission Listener\",\"granted\":false}"))
        // Unchanged permissions send nothing on the second run.
        assertEquals(null, sync())
        request(granted = false)
        val changed = sync()!!
        assertTrue(changed.contains("{\"name\":\"android.permission.READ_PHONE_STATE\",\"granted\":false}"))
        assertFalse(changed.contains("Permission Listener"))
        assertEquals(null, sync())
    }

    @Test
    fun nothingIsSentWhenTheFlowIsOff() {
        // The flow is turned off before the grant, so even a first sync sends nothing.
        FlowDataPref(context).saveFlowPermissions(false)
        request(granted = true)
        assertEquals(null, sync())
    }
}
