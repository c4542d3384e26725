/*
 * Runs the actual download when FinRequestManager invokes it, taking the stream or zip path of
 * FrameworkManager according to the parent's isStream flag. Each path gets a callback that wraps
 * the same FinRequest, so its outcome is reported back to FinRequestManager.
 */
package com.syvonix.lib.applet.framework

import com.syvonix.lib.applet.request.dedup.FinRequest
import kotlin.jvm.internal.Ref

internal class FrameworkDownloadRequest(
    private val parent: FrameworkDownloadLambda,
    private val request: FinRequest<Void?>,
    private val url: Ref.ObjectRef<String>
) : () -> Unit {

    override fun invoke() {
        val download = parent
        if (download.isStream) {
            // The stream path does not use the resolved URL.
            download.manager.downloadFrameworkStream(
                download.config,
                download.info,
                download.appId,
                download.appVersion,
                download.extras,
                download.reportEvent,
                FrameworkDownloadResultCallback(request)
            )
        } else {
            // The zip path reads url.element and useFtpkgKey at this moment, after the parent has
            // resolved them.
            download.manager.downloadFrameworkZip(
                download.requestType,
                download.config,
                download.info,
                url.element,
                download.appVersion,
                download.source,
                download.sequence,
                download.appId,
                download.extraFlag,
                download.organId,
                download.useFtpkgKey.element,
                download.reportEvent,
                request,
                FrameworkDownloadRequestCallback(request)
            )
        }
    }

}
