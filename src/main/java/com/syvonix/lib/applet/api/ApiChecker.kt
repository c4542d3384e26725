package com.syvonix.lib.applet.api

/**
 * Tells whether the applet may call an extension API: with a white list only the names on it,
 * without one every name.
 */
class ApiChecker(private val extensionApiWhiteList: List<String>?) {

    fun isExtensionApiAllowed(apiName: String): Boolean {
        return extensionApiWhiteList == null || apiName in extensionApiWhiteList
    }
}
