package com.syvonix.lib.applet.model

/**
 * Licence check result sent as JSON to the applet process; every flag starts true and a failed
 * check sets its own flag false.
 */
class CheckLicenseResult {
    var isLicenseRequestSuccess: Boolean = true
    var isApiUrlValid: Boolean = true
    var isAndroidDeviceEnable: Boolean = true
    var isDeviceAllowed: Boolean = true
    var isAppStoreNumValid: Boolean = true
}
