/*
 * Acts on the need-update answer. False reports the existing FrameworkInfo as success at once;
 * true resolves a download URL and starts a deduplicated download. The URL starts as info.downUrl,
 * is replaced by a non-blank downloadUrl, and gets config.apiServer prepended when it is not a
 * network URL. The download is registered with FinRequestManager under a key built from the store
 * name and a digest. FrameworkDownloadRequest does the work and FrameworkDownloadCallback reports
 * the result to callback.
 */
package com.syvonix.lib.applet.framework

import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.Request
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.addAppletHeaders
import com.syvonix.lib.applet.request.dedup.FinRequest
import com.syvonix.lib.applet.request.dedup.FinRequestManager
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import kotlin.jvm.internal.Ref
import kotlin.text.isBlank

internal class FrameworkDownloadLambda(
    val manager: FrameworkManager,
    val callback: FinSimpleCallback<FrameworkInfo>?,
    val info: FrameworkInfo,
    val downloadUrl: String?,
    val config: FinStoreConfig,
    val storeName: String,
    val reportEvent: Boolean,
    val organId: String,
    val useFtpkgKey: Ref.BooleanRef,
    val isStream: Boolean,
    val appId: String,
    val appVersion: String,
    val extras: Map<String, Any>?,
    val requestType: Int,
    val source: String,
    val sequence: Int,
    val extraFlag: Boolean
) : (Boolean) -> Unit {

    override fun invoke(it: Boolean) {
        if (!it) {
            callback?.onSuccess(info)
            return
        }

        // Held in a Ref so that FrameworkDownloadRequest later reads the final resolved value.
        val url = Ref.ObjectRef<String>()
        url.element = info.downUrl
        // 传入了自定义下载地址
        if (!downloadUrl.isNullOrBlank()) {
            url.element = downloadUrl
        }
        if (!URLUtil.isNetworkUrl(url.element)) {
            // A relative path such as fw/2.1.zip becomes config.apiServer followed by that path.
            url.element = config.apiServer + url.element
        }
        // Checked after prefixing, so error 12015 comes only when the combined string is still
        // blank.
        if (url.element.isBlank()) {
            callback?.onError(
                12015,
                manager.application.getLocalResString(R.string.fin_applet_framework_link_invalid)
            )
            return
        }

        FrameworkFiles.prepareDownload(manager.application, storeName, info.version)

        val eventCallback = manager.eventCallback
        eventCallback?.onEvent("download_framework_start", reportEvent)
        val request = Request.Builder().addAppletHeaders(config.sdkKey, config.fingerprint, config.cryptType)
                .addHeader("organId", organId)
                .url(url.element)
                .build()
        // Requests with the same key are treated as one download; the digest chosen follows
        // useFtpkgKey as it stands at this moment.
        val requestKey = if (useFtpkgKey.element) {
            storeName + info.ftpkgSha256.nullToEmpty()
        } else {
            storeName + info.downMd5
        }
        val request1 = FinRequest(requestKey, request, FrameworkDownloadCallback(this))
        FinRequestManager.requestWithoutDuplicate(request1, (FrameworkDownloadRequest(this, request1, url)))
    }

}
