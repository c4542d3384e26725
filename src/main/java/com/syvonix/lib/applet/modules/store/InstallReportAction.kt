/*
 * Completes an applet install by saving the applet to the store and then recording its version and
 * hashes through AppSyncManager, along with whether installation succeeded. UnzipAppletCallback
 * invokes it with false and SubpackageCounterAction with true.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import com.syvonix.lib.applet.appinfo.AppSyncManager
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.ext.nullToEmpty

internal class InstallReportAction(
    private val appletStore: AppletStore,
    private val applet: FinApplet,
    private val context: Context,
    private val appId: String,
    private val appletKey: String,
    private val extraId: String,
    private val finAppStoreName: String
) : (Boolean) -> Unit {

    override fun invoke(installSuccess: Boolean) {
        appletStore.recordAppletUsage(applet)
        // Null version and hash fields are saved as empty strings.
        val version = applet.version.nullToEmpty()
        val fileMd5 = applet.fileMd5.nullToEmpty()
        val ftpkgSha256 = applet.ftpkgSha256.nullToEmpty()
        AppSyncManager.saveAppInfo(
            context,
            appId,
            appletKey,
            version,
            fileMd5,
            ftpkgSha256,
            finAppStoreName,
            extraId,
            installSuccess
        )
    }
}
