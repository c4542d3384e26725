/*
 * Starts an applet from the app info the loader already holds, without asking a server for its
 * details. onStart checks the network, records whether the app info lists packages or an ftpkg
 * url, and then goes one of two ways. Offline web applets go straight to loadPackage. Other
 * applets first have their framework prepared, and its result is passed on to loadPackage.
 * loadPackage puts the framework info on both the app info and the applet, then downloads the
 * package when no packages are listed, or opens the applet at once when they are. Failures in
 * either step end in showError.
 */
package com.syvonix.lib.applet.main.download

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.ftpkg.AppletCacheStore
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkStatusUtils
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import java.io.File

internal class LocalAppletStarter(
    host: Host,
    finAppletEventCallback: AppletEventCallback
) : AppletLoader(
    host,
    finAppletEventCallback
) {

    override fun onStart() {
        super.onStart()
        getApp()
    }

    private fun getApp() {
        // Without a network nothing else runs: the dialog uses code 10001 and an empty title.
        if (!NetworkStatusUtils.isNetworkConnected(activity)) {
            showErrorDialog(
                10001, "",
                activity.getString(R.string.fin_applet_network_cannot_connect).replaceAppletText(appConfig.appletText)
            )
            return
        }

        val finApplet = appInfo.toFinApplet()
        // These flags and the cache flag are set before the branch below, so they hold whichever
        // path is taken.
        host.getRuntime().packageManager.setHasPackages(!(appInfo.packages.isNullOrEmpty()))
        val hasFtpkg = appInfo.ftpkgUrl.isNotNullOrEmpty()
        host.getRuntime().packageManager.setHasFtpkg(hasFtpkg)
        AppletCacheStore.setFlag(appInfo.appId, hasFtpkg)
        if (appInfo.isOfflineWeb) {
            loadPackage(finApplet, null)
        } else {
            frameworkManager.prepareFramework(
                appInfo.from,
                finApplet,
                storeConfig,
                true,
                null, {
                    loadPackage(finApplet, it)
                }, { msg, code ->
                    showError(code, msg, msg)
                })
        }
    }

    private fun loadPackage(finApplet: FinApplet, frameworkInfo: FrameworkInfo?) {
        if (appInfo.isOfflineWeb) {
            // Offline web applets get a fixed framework version of 0.0.0 instead of a prepared
            // framework.
            appInfo.frameworkInfo = FrameworkInfo(version = "0.0.0")
        } else {
            appInfo.frameworkInfo = frameworkInfo
        }
        finApplet.frameworkInfo = appInfo.frameworkInfo
        // No listed packages means the applet is downloaded; the version passed is empty when
        // frameworkInfo is null, as it always is for offline web applets.
        if (appInfo.packages.isNullOrEmpty()) {
            eventCallback.onEvent("download_applet_start", true)
            packageDownloader.downloadApplet(
                appInfo.from, finApplet,
                frameworkInfo?.version.nullToEmpty(), object : FinSimpleCallback<File>() {

                    override fun onError(code: Int, msg: String?) {
                        showError(code, msg.nullToEmpty(), msg.nullToEmpty())
                    }

                    override fun onSuccess(result: File) {
                        eventCallback.onEvent("download_applet_done", true, mapOf("packageSize" to result.length()))
                        // The downloaded file's path is set on the applet before applyCustomInfo
                        // runs and before the app info copies it.
                        finApplet.path = result.absolutePath
                        applyCustomInfo(finApplet)
                        appInfo.appPath = finApplet.path
                        openApplet(appInfo, true)
                        startHostApplet(appInfo)
                        startApplet(finApplet)
                    }
                })
        } else {
            // With packages listed there is no download, so startHostApplet is not called and
            // openAppletWithInfo is used instead.
            openApplet(appInfo, true)
            openAppletWithInfo(appInfo, finApplet)
            startApplet(finApplet)
        }
    }

}
