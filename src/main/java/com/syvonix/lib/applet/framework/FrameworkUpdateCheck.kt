/*
 * Looks on disk for a framework that matches the FrameworkInfo. If one is found it goes to
 * FrameworkUnzipLambda; otherwise onResult(true) is called, the answer that the framework still
 * has to be fetched. Stream frameworks are matched against the info file saved for the store, and
 * zip frameworks against the files in the store's framework directory. Every branch returns right
 * after its outcome, so each call produces exactly one of the two.
 */
package com.syvonix.lib.applet.framework

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.WeakHolder
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.FileUtils
import kotlin.io.readText
import kotlin.text.isBlank

internal class FrameworkUpdateCheck(
    private val manager: FrameworkManager,
    private val config: FinStoreConfig,
    private val info: FrameworkInfo,
    private val isStream: Boolean,
    private val overwrite: Boolean,
    private val onResult: (Boolean) -> Unit,
) : (WeakHolder<FrameworkManager>) -> Unit {

    override fun invoke(outerThis: WeakHolder<FrameworkManager>) {
        val storeName = config.storeName
        val version = info.version
        val downMd5: CharSequence = info.downMd5
        FLog.d("FrameworkManager", "checkFrameworkNeedUpdate:$version")
        val unzipCheck = FrameworkUnzipLambda(manager, config, info, overwrite, onResult, storeName, version, isStream)
        if (isStream) {
            val ftpkgUrl = info.ftpkgUrl
            // The sha256 is only read when a ftpkg URL is set.
            val ftpkgSha256 = if (!ftpkgUrl.isNullOrBlank()) info.ftpkgSha256!! else ""
            // 比对本地保存的框架信息，任一摘要一致即视为同一框架
            val file = AppUtils.getFrameworkInfoFile(manager.application, storeName)
            if (file != null && file.exists()) {
                try {
                    val text = file.readText()
                    val localInfo = gSon.fromJson(text, FrameworkInfo::class.java)
                    // Either digest matching is enough; for example, a new sha256 with the same
                    // downMd5 still counts as the same framework.
                    if (localInfo != null && (ftpkgSha256 == localInfo.ftpkgSha256
                                || downMd5 == localInfo.downMd5)) {
                        // null is fine here, because in stream mode FrameworkUnzipLambda never
                        // touches the file.
                        unzipCheck(null)
                        return
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            onResult(true)
            return
        }
        val files = AppUtils.getFrameworkDir(manager.application, storeName).listFiles()
        if (files != null && files.isNotEmpty()) {
            for (framework in files) {
                // Only the first file whose name matches the version decides; the loop returns
                // after it either way.
                if (FrameworkFiles.matchesVersion(framework.name, version)) {
                    // Without a digest there is nothing to compare, so the name match alone is
                    // accepted.
                    if (downMd5.isEmpty()) {
                        FLog.d("FrameworkManager", "downMd5 is empty, no need to check md5")
                        unzipCheck(framework)
                        return
                    }
                    if (FileUtils.getFileMd5(framework) == downMd5) {
                        FLog.d("FrameworkManager", "A framework with the same version already exists!")
                        unzipCheck(framework)
                    } else {
                        FLog.e("FrameworkManager", "A framework with the same version md5 check failed")
                        onResult(true)
                    }
                    return
                }
            }
        }
        onResult(true)
    }

}
