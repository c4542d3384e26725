/*
 * Handles the result of downloading one applet subpackage through a local interface and settles
 * the shared FinRequest for it. On success it checks that the file exists and, when an expected
 * MD5 is given, that its digest matches. Any failure goes to FinRequestManager with a retry action
 * that calls back into PackageDownloader with the same arguments. Only a passing file stores the
 * returned string as the package password and completes the request with the file, while progress
 * updates pass straight to the optional outer callback.
 */
package com.syvonix.lib.applet.appinfo

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.ext.defaultIfEmpty
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.request.dedup.FinRequest
import com.syvonix.lib.applet.request.dedup.FinRequestManager
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.FileUtils
import java.io.File

internal class SubpackageDownloadCallback(
        private val downloader: PackageDownloader,
        private val file: File,
        private val md5: String,
        private val appId: String,
        private val pkg: Package,
        private val finRequest: FinRequest<File>,
        private val applet: FinApplet,
        private val appletType: String,
        private val appVersion: String,
        private val fileMd5: String,
        private val url: String,
        private val localFileName: String,
        private val extraData: Map<String, Any?>,
        private val callback: FinCallback<File>
) : FinCallback<String> {

    override fun onSuccess(result: String?) {
        when {
            // A missing file counts as a failed download even though the transfer itself reported
            // success.
            !file.exists() -> {
                FinRequestManager.onRequestFailure(
                        10010,
                        downloader.application.getLocalResString(R.string.fat_file_not_exist),
                        finRequest
                ) { request ->
                    downloader.retryLocalInterfaceSubpackage(
                            applet, appId, appletType, appVersion, fileMd5, pkg, url, localFileName, extraData, request, callback
                    )
                }
            }

            // An empty md5 skips verification, so in that case a file that merely exists is
            // accepted.
            md5.isNotEmpty() && FileUtils.getFileMd5(file) != md5 -> {
                FinRequestManager.onRequestFailure(
                        12019,
                        downloader.application
                                .getLocalResString(R.string.fin_applet_error_code_applet_subpackage_check_md5_failed)
                                .defaultIfEmpty(),
                        finRequest
                ) { request ->
                    downloader.retryLocalInterfaceSubpackage(
                            applet, appId, appletType, appVersion, fileMd5, pkg, url, localFileName, extraData, request, callback
                    )
                }
            }

            else -> {
                FLog.d("FinAppDownloader", "downloadLocalInterfaceSubpackage success, $appId, ${pkg.filename}")
                // The password is written onto the Package before the request is marked
                // successful, so it is already in place when the file is handed on.
                pkg.password = result
                FinRequestManager.onRequestSuccess(finRequest, file)
            }
        }
    }

    /**
     * Transfer errors keep their own code and message, with a null message turned into an empty
     * string, and get the same retry action as the check failures above.
     */
    override fun onError(code: Int, error: String?) {
        FLog.e("FinAppDownloader", "downloadLocalInterfaceSubpackage error, $appId, ${pkg.filename},$error")
        FinRequestManager.onRequestFailure(code, error.nullToEmpty(), finRequest) { request ->
            downloader.retryLocalInterfaceSubpackage(
                    applet, appId, appletType, appVersion, fileMd5, pkg, url, localFileName, extraData, request, callback
            )
        }
    }

    /**
     * Progress is forwarded only when an outer callback exists; otherwise it is dropped.
     */
    override fun onProgress(status: Int, info: String?) {
        callback?.onProgress(status, info)
    }
}
