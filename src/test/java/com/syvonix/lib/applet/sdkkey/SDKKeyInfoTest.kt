/*
 * Checks that SDKKeyInfo.getSdkKeyInfo gives null for blank keys, for keys that do not decode, and
 * for plain field text passed as a key. It also checks the licence-config predicates on instances
 * built directly through the constructor. A failed decode is tried twice to show no cached entry
 * turns it valid.
 */
package com.syvonix.lib.applet.sdkkey

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SDKKeyInfoTest {

    @Test
    fun blankKeyGivesNoInfo() {
        // null, empty and whitespace-only keys all give null.
        assertNull(SDKKeyInfo.getSdkKeyInfo(null))
        assertNull(SDKKeyInfo.getSdkKeyInfo(""))
        assertNull(SDKKeyInfo.getSdkKeyInfo("   "))
    }

    @Test
    fun placeholderKeyIsRefused() {
        assertNull(SDKKeyInfo.getSdkKeyInfo("YOUR_SDK_KEY"))
        // Asked twice: a failed decode is not cached as a valid entry.
        assertNull(SDKKeyInfo.getSdkKeyInfo("YOUR_SDK_KEY"))
    }

    @Test
    fun keyIsDecodedNotReadAsPlainFields() {
        // Text shaped like a decoded key, given as the key itself, must not pass as one.
        assertNull(SDKKeyInfo.getSdkKeyInfo("3&com.syvonix.applet_wrapper&2&1&1&1"))
    }

    @Test
    fun licenseConfigValidOnlyForOneAndTwo() {
        // Only 1 and 2 count as valid; 0, 3 and null do not.
        assertTrue(info(1).isLicenseConfigValid())
        assertTrue(info(2).isLicenseConfigValid())
        assertFalse(info(0).isLicenseConfigValid())
        assertFalse(info(3).isLicenseConfigValid())
        assertFalse(info(null).isLicenseConfigValid())
    }

    @Test
    fun licenseConfigTwoOnlyForTwo() {
        // Only 2 passes, and a null config does not.
        assertTrue(info(2).isLicenseConfigTwo())
        assertFalse(info(1).isLicenseConfigTwo())
        assertFalse(info(null).isLicenseConfigTwo())
    }

    /**
     * Only licenseConfig varies between instances; the other constructor arguments are fixed.
     */
    private fun info(licenseConfig: Int?) =
        SDKKeyInfo(3, "com.syvonix.applet_wrapper", true, true, licenseConfig, null)
}
