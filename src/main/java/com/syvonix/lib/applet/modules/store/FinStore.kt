package com.syvonix.lib.applet.modules.store

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.appinfo.AppletInfoLoader

/**
 * One applet store: the api server of one [FinStoreConfig] with what the SDK keeps for it. The
 * store list ([FinStores]) holds one per configured server; [AppletStore] is the implementation.
 */
interface FinStore {
    val finAppConfig: FinAppConfig
    val finStoreConfig: FinStoreConfig
    val finAppInfoManager: AppletInfoLoader
    val frameworkManager: FrameworkManager
    val licenseConfigManager: LicenseConfigManager

    /**
     * Checks that the store may start the applet (store config verified, id not blank); a
     * failure is reported to the start callback and [onCheckFinished] gets false.
     */
    fun checkAppletAvailable(
        context: Context,
        from: Int,
        appletId: String,
        id: String,
        sequence: Int,
        appType: String,
        emptyIdMessageResId: Int,
        onCheckFinished: (Boolean) -> Unit
    )

    /**
     * Installs the framework from the offline framework zip at [offlineLibraryPath].
     */
    fun preloadFramework(
        context: Context,
        apiServer: String,
        offlineLibraryPath: String,
        callback: FinCallback<FrameworkInfo>
    )

    /**
     * Installs the applet from the offline applet zip at [offlineAppletPath] on [frameworkInfo].
     */
    fun preloadApplet(
        context: Context,
        appId: String,
        frameworkInfo: FrameworkInfo,
        offlineAppletPath: String,
        callback: FinCallback<String>
    )

    fun downloadApplets(
        context: Context,
        appIds: List<String>,
        waitDownloadCompleted: Boolean,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    )
}
