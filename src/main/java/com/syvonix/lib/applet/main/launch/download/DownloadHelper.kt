package com.syvonix.lib.applet.main.launch.download

import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.load.LoadController
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.rest.model.ApiError
import java.io.File

/**
 * Fetches the latest version of an applet that is already on the device.
 */
object DownloadHelper {

    object Loader {

        /**
         * Asks the store for the latest info of [applet] (the cached one); a changed version is
         * downloaded and recorded before [onSuccess] gets it, an unchanged one is handed on as
         * fetched. Failures of the request or the download go to [onError].
         */
        fun downloadApplet(
            host: Host,
            config: LoadController.DownloadConfig,
            applet: FinApplet,
            onSuccess: (FinApplet) -> Unit,
            onError: (ApiError) -> Unit
        ) {
            val info = host.finAppInfo
            val codeId = info.codeId.nullToEmpty().ifEmpty { applet.id.nullToEmpty() }
            config.appletInfoRequester.loadApplet(
                info.from, host.isComponent, info._componentAllowLoadApplet,
                codeId, applet.sequence,
                applet.appletType.nullToEmpty(), info.cryptInfo.nullToEmpty(),
                applet, { latest ->
                    if (latest.id.isNullOrBlank()) {
                        latest.id = applet.id
                    }
                    latest.numberUsed = applet.numberUsed // the uses stay with the saved record
                    // Split applets load their packages on demand; only a whole-package applet
                    // that changed is downloaded here.
                    if (isSameApplet(applet, latest) || !latest.packages.isNullOrEmpty()) {
                        onSuccess(latest)
                        return@loadApplet
                    }
                    val frameworkVersion = latest.frameworkVersion ?: applet.frameworkVersion.nullToEmpty()
                    config.packageDownloader.downloadApplet(
                        info.from, latest, frameworkVersion, object : FinSimpleCallback<File>() {
                            override fun onSuccess(result: File) {
                                latest.path = result.absolutePath
                                if (latest.frameworkVersion == null) {
                                    latest.frameworkVersion = frameworkVersion
                                }
                                DomainCrtDatabase.getInstance(host.activity.application).appletCache
                                    .saveAndMarkUsed(latest)
                                onSuccess(latest)
                            }

                            override fun onError(code: Int, msg: String?) {
                                onError(ApiError.withError(msg.nullToEmpty(), code))
                            }
                        })
                }, onError
            )
        }

        /** The same version: sequence, version and package digests all equal. */
        fun isSameApplet(cached: FinApplet, latest: FinApplet): Boolean {
            return cached.sequence == latest.sequence &&
                    cached.version == latest.version &&
                    cached.fileMd5 == latest.fileMd5 &&
                    cached.ftpkgSha256 == latest.ftpkgSha256
        }
    }
}
