/*
 * Keeps component hosts by appId so they can be looked up, and forgets them when a host is
 * destroyed. Keys are held weakly by the WeakHashMap, so an entry may also vanish once no other
 * reference to that appId string remains.
 */
package com.syvonix.lib.applet.main.host

import android.support.v4.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import java.util.WeakHashMap

object HostManager {

    private val hostMap by lazy { WeakHashMap<String, ComponentHost>() }

    fun createHost(
            activity: FragmentActivity,
            finAppInfo: FinAppInfo,
            isSingleTask: Boolean,
            isSingleProcess: Boolean,
            extensionApiWhiteList: List<String>?,
            launchError: Error?,
            originalFinAppConfig: String,
            originalFinAppInfo: String,
            callback: ComponentCallback
    ): ComponentHost {
        with(ComponentHost(activity,
                finAppInfo,
                isSingleTask,
                isSingleProcess,
                extensionApiWhiteList,
                launchError,
                originalFinAppConfig,
                originalFinAppInfo,
                callback)) {
            // A second host created for the same appId replaces the earlier entry.
            hostMap[finAppInfo.appId] = this
            return this
        }
    }

    /**
     * Returns the removed host, or null if none was registered.
     */
    fun removeHost(appId: String) = hostMap.remove(appId)

    fun getHost(appId: String) = hostMap[appId]
}
