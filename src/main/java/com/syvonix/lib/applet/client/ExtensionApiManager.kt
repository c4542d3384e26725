package com.syvonix.lib.applet.client

import java.util.concurrent.ConcurrentHashMap

/**
 * The API white lists of local applets, by applet id: a local applet may call only the APIs its
 * start request lists (no list: all).
 */
class ExtensionApiManager internal constructor() {

    private val localAppletApiWhiteLists = ConcurrentHashMap<String, List<String>>()

    fun setLocalAppletApiWhiteList(appId: String, apiWhiteList: List<String>?) {
        if (apiWhiteList == null) {
            localAppletApiWhiteLists.remove(appId)
        } else {
            localAppletApiWhiteLists[appId] = apiWhiteList
        }
    }

    fun getLocalAppletApiWhiteList(appId: String): List<String>? = localAppletApiWhiteLists[appId]
}
