/*
 * Makes the final call once a candidate framework has been found. If a framework of this version
 * already exists for the store, it reports false, meaning no update. Otherwise stream mode reports
 * true, since there is nothing to unpack. Zip mode unpacks the given file through
 * decompressFramework and lets FrameworkUnzipCallback report the outcome.
 */
package com.syvonix.lib.applet.framework

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.AppUtils
import java.io.File

internal class FrameworkUnzipLambda(
    private val manager: FrameworkManager,
    private val config: FinStoreConfig,
    private val info: FrameworkInfo,
    private val overwrite: Boolean,
    private val onResult: (Boolean) -> Unit,
    private val storeName: String,
    private val version: String,
    private val isStream: Boolean
) : (File?) -> Unit {

    override fun invoke(file: File?) {
        if (AppUtils.isFrameworkExists(manager.application, storeName, version)) {
            // 已存在新版本框架，无需下载更新
            onResult(false)
        } else {
            if (isStream) {
                FLog.d("FrameworkManager", "checkFrameworkNeedUpdate stream framework not exists")
                onResult(true)
            } else {
                FLog.d("FrameworkManager", "checkFrameworkNeedUpdate zip framework not exists, unzip...")
                // FrameworkUpdateCheck passes null only in stream mode, so this branch receives a
                // file.
                val nonNullFile = file!!
                manager.decompressFramework(config, info, nonNullFile, overwrite, FrameworkUnzipCallback(onResult))
            }
        }
    }

}
