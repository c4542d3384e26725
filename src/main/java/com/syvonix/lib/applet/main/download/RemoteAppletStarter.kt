/*
 * Starts an applet by first asking the server for its details, then loading or downloading its
 * package. getApp checks the network, resolves the app id, and requests the applet info. On
 * success it overwrites the shared app info with the returned fields and sets the package and
 * ftpkg flags. It then opens the applet, requests its privacy setting, and loads the package,
 * either directly for offline web applets or once the framework is prepared, before fetching or
 * clearing the group's domain certificates. loadPackage starts the applet at once when packages
 * are listed, and otherwise downloads it first. Failures end in an error dialog or showError.
 */
package com.syvonix.lib.applet.main.download

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api2.RequestServices
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.ftpkg.AppletCacheStore
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.PrivacySettingCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkStatusUtils
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.defaultIfEmpty
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import java.io.File

internal class RemoteAppletStarter(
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
        if (!NetworkStatusUtils.isNetworkConnected(activity)) {
            showErrorDialog(
                10001, "",
                activity.getString(R.string.fin_applet_network_cannot_connect).replaceAppletText(appConfig.appletText)
            )
            return
        }

        // Null ids become empty strings, so an empty app id can fall back to the code id below and
        // the request may be made by code id alone.
        val rawAppId = appInfo.appId ?: ""
        val codeId = appInfo.codeId ?: ""
        // appId is a var because it is replaced by the id the server returns.
        var appId = rawAppId.defaultIfEmpty(codeId)
        appInfo.appId = appId
        val appType = appInfo.appType ?: ""
        val cryptInfo = appInfo.cryptInfo ?: ""

        eventCallback.onEvent("get_applet_info_start", true)
        appletInfoRequester.loadApplet(
            appInfo.from, host.isComponent, appInfo._componentAllowLoadApplet,
            appId, appInfo.sequence,
            appType, cryptInfo,
            null, { finApplet ->
                eventCallback.onEvent("get_applet_info_done", true)
                // A blank id in the response is filled with the requested id, so it never
                // overwrites the id that was asked for.
                if (finApplet.id.isNullOrBlank()) {
                    finApplet.id = appId
                }
                appId = finApplet.id

                // From here the caller's values for these fields are replaced by whatever the
                // server sent.
                appInfo.appId = appId
                // Keeps the earlier code id when the server returns an empty one.
                appInfo.codeId = finApplet.codeId.defaultIfEmpty(codeId)
                appInfo.userId = finApplet.developer
                appInfo.developerStatus = finApplet.developerStatus
                appInfo.appAvatar = finApplet.icon
                appInfo.appDescription = finApplet.description
                appInfo.coreDescription = finApplet.coreDescription
                appInfo.appTitle = finApplet.name
                appInfo.appThumbnail = finApplet.thumbnail
                appInfo.appVersion = finApplet.version
                appInfo.appVersionDescription = finApplet.versionDescription
                appInfo.sequence = finApplet.sequence
                appInfo.grayVersion = finApplet.inGrayRelease
                appInfo.groupId = finApplet.groupId
                appInfo.groupName = finApplet.groupName
                appInfo.info = finApplet.info
                appInfo.createdBy = finApplet.createdBy
                appInfo.createdTime = finApplet.createdTime
                appInfo.md5 = finApplet.fileMd5
                appInfo.packages = finApplet.packages
                appInfo.wechatLoginInfo = finApplet.wechatLoginInfo
                appInfo.appTag = finApplet.appTag
                appInfo.privacySettingType = finApplet.privacySettingType
                appInfo.projectType = finApplet.projectType
                appInfo.packageConfig = finApplet.packageConfig
                appInfo.ftpkgUrl = finApplet.ftpkgUrl
                appInfo.ftpkgSha256 = finApplet.ftpkgSha256
                appInfo.preFetchUrl = finApplet.preFetchUrl
                appInfo.backgroundFetchUrl = finApplet.backgroundFetchUrl
                // The flags follow the server's package list and ftpkg url, and are set before the
                // framework step so they hold for both branches below.
                host.getRuntime().packageManager.setHasPackages(!finApplet.packages.isNullOrEmpty())
                val hasFtpkg = appInfo.ftpkgUrl.isNotNullOrEmpty()
                host.getRuntime().packageManager.setHasFtpkg(hasFtpkg)
                AppletCacheStore.setFlag(appInfo.appId, hasFtpkg)
                // The applet was requested by code id only, so link the code id to the resolved app id
                if (rawAppId.isBlank()) {
                    updateAppletId(codeId, appId)
                }
                // openApplet is called with true here, before the framework and package are ready;
                // the download path calls it again later with false.
                openApplet(appInfo, true)
                // The store's privacy setting of the applet, kept for the scope checks.
                RequestServices.getAppScope().getPrivacySetting(gSon.toJson(storeConfig), appId)
                    .enqueue(PrivacySettingCallback(getDatabase().privacySettingStore))
                // Offline web applets need no framework; their group's certificates are still
                // fetched or cleared below.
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
                            showErrorDialog(code, msg, msg)
                        })
                }

                // This runs right after prepareFramework is called, whether or not its callbacks
                // have fired yet.
                if (finApplet.isNeedCrt) {
                    fetchDomainCrts(finApplet.groupId)
                } else {
                    clearDomainCrts(finApplet.groupId)
                }
            }, {
                // A failed info request builds the dialog from the error's own local code, title
                // and message for the current activity.
                showErrorDialog(
                    it.getErrorLocalCode(activity),
                    it.getErrorTitle(activity),
                    it.getErrorMsg(activity)
                )
            })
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
        // The version comes from the applet the server returned, and it is what the download below
        // passes on.
        appInfo.frameworkVersion = finApplet.frameworkVersion
        // With packages listed no download happens, and the return keeps the download path from
        // running as well.
        if (!appInfo.packages.isNullOrEmpty()) {
            applyCustomInfo(finApplet) // kept in the cache like a downloaded applet, for the next start
            openAppletWithInfo(appInfo, finApplet)
            startApplet(finApplet)
            return
        }

        // Reached only when the server listed no packages.
        eventCallback.onEvent("download_applet_start", true)
        packageDownloader.downloadApplet(
            appInfo.from,
            finApplet,
            appInfo.frameworkVersion, object : FinSimpleCallback<File>() {

                override fun onError(code: Int, msg: String?) {
                    // Null messages become empty strings for both the title and the message.
                    showError(code, msg ?: "", msg ?: "")
                }

                override fun onSuccess(result: File) {
                    eventCallback.onEvent("download_applet_done", true, mapOf("packageSize" to result.length()))
                    finApplet.path = result.absolutePath
                    applyCustomInfo(finApplet)
                    appInfo.appPath = finApplet.path
                    // Passes false here, unlike the true used after the info request;
                    // startHostApplet runs only on this download path.
                    openApplet(appInfo, false)
                    startHostApplet(appInfo)
                    startApplet(finApplet)
                }
            })
    }

}
