/*
 * Tests the device rules. RootDetector's score grows with each matching check, EmulatorDetector
 * judges the Build fields, and DeviceDataStore keeps values across instances. ShadowBuild sets the
 * Build fields, and cleanBuild sets a release-keys baseline so that each step changes only what it
 * names.
 */
package `in`.pelravex.mobileriskmanager

import `in`.pelravex.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBuild

class DeviceRulesTest : SdkTest() {

    /**
     * The baseline is a plain release build with release-keys tags and no emulator values.
     */
    private fun cleanBuild() {
        ShadowBuild.setFingerprint("acme/phone/phone:15/AP1/1:user/release-keys")
        ShadowBuild.setModel("Phone 9")
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setBrand("acme")
        ShadowBuild.setProduct("phone")
        ShadowBuild.setDevice("phone")
        ShadowBuild.setHardware("tensor")
        ShadowBuild.setTags("release-keys")
    }

    @Test
    fun rootScoreCountsTestKeysAndSixteenCharacterIds() {
        assertTrue(register())
        cleanBuild()
        // The baseline score is measured rather than assumed to be zero, so only the checks that
        // this test triggers are asserted.
        val base = RootDetector().computeRootProbability()
        // Eleven single checks run while the hidden lists are empty: one match adds 100/11.
        ShadowBuild.setTags("test-keys")
        // 100/11 is 9.0909..., and the 0.0002 tolerance covers the rounding.
        assertEquals(base + 9.0909, RootDetector().computeRootProbability(), 0.0002)
        // Each of the three values is 16 characters long. Together they add only one more 100/11,
        // so the total is 200/11 ≈ 18.1818, and they act as a single check.
        ShadowBuild.setManufacturer("ManufacturerABCD")
        ShadowBuild.setBrand("BrandABCDEFGHIJK")
        ShadowBuild.setModel("ModelABCDEFGHIJK")
        assertEquals(base + 18.1818, RootDetector().computeRootProbability(), 0.0002)
    }

    @Test
    fun emulatorsAreToldByTheirBuildProperties() {
        cleanBuild()
        assertFalse(EmulatorDetector().isEmulator())
        // On a clean build, getEmulatorName(false) returns null.
        assertNull(EmulatorDetector().getEmulatorName(false))
        // The hardware value "ranchu" alone makes the build an emulator.
        ShadowBuild.setHardware("ranchu")
        assertTrue(EmulatorDetector().isEmulator())
        assertEquals("Android Emulator (new)", EmulatorDetector().getEmulatorName(true))
        // With the model "google_sdk" set, the name changes even though the hardware is still
        // "ranchu".
        ShadowBuild.setModel("google_sdk")
        assertEquals("Google Emulator", EmulatorDetector().getEmulatorName(true))
        cleanBuild()
        // This product value alone does not mark the build as an emulator.
        ShadowBuild.setProduct("knox_phone")
        assertFalse(EmulatorDetector().isEmulator())
        // This fingerprint marks an emulator that matches no named kind, so the fallback name is
        // returned.
        ShadowBuild.setFingerprint("generic/sdk_gphone/test-keys")
        assertTrue(EmulatorDetector().isEmulator())
        assertEquals("Unknown Virtual Device", EmulatorDetector().getEmulatorName(true))
    }

    @Test
    fun deviceDataStoreDefaultsAndRoundTrips() {
        val store = DeviceDataStore(context)
        // Defaults before any write: osVersion 0, rooted -1.0, simSlot1 -2 and bootCount null.
        assertEquals(0, store.osVersion)
        assertEquals(-1.0, store.rooted, 0.0)
        assertEquals(-2, store.simSlot1)
        assertNull(store.bootCount)
        store.osVersion = 35
        store.rooted = 9.0909
        store.simSlot2 = 1
        store.saveBootCount(12)
        store.saveAppScopeId(4)
        store.saveBrand("acme")
        // A new instance reads the values back, so they are stored persistently and not held only
        // in the first object.
        val reread = DeviceDataStore(context)
        assertEquals(35, reread.osVersion)
        assertEquals(9.0909, reread.rooted, 0.0)
        assertEquals(1, reread.simSlot2)
        assertEquals(12, reread.bootCount)
        // clear resets brand and osVersion but keeps appScopeId.
        reread.clear()
        assertNull(reread.brand)
        assertEquals(0, reread.osVersion)
        assertEquals(4, reread.appScopeId)
    }
}
