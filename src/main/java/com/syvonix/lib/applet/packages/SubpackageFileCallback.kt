/*
 * Receives a downloaded subpackage file and decides how to deliver it. If the app flag is set in
 * AppletCacheStore, it looks up the cached file by package name and returns that file. Otherwise
 * it passes the archive to SubpackageUnzipAction, which reports through its own callback.
 */
package com.syvonix.lib.applet.packages

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.ftpkg.AppletCacheStore
import java.io.File
import kotlin.jvm.internal.Ref

internal class SubpackageFileCallback(
    private val pack: Package,
    private val targetDir: File,
    private val packageManager: PackageManager,
    name: String,
    private val callback: FinCallback<File>,
    ref: Ref.ObjectRef<*>,
    private val unzipAction: SubpackageUnzipAction
) : FinCallback<File> {

    override fun onSuccess(file: File?) {
        val appId = packageManager.appInfo.appId
        if (AppletCacheStore.isFlagSet(appId)) {
            val cachedFile = packageManager.getCachedFile(pack.name)
            if (cachedFile.exists()) {
                callback.onSuccess(cachedFile)
            } else {
                callback.onError(13004, packageManager.context.getString(R.string.fin_applet_unzip_failed))
            }
        } else {
            // This path needs a non-null file; a null download result throws NullPointerException
            // here.
            unzipAction.unzipSubpackage(pack, file!!, targetDir)
        }
    }

    override fun onError(code: Int, error: String?) {
        callback.onError(code, error)
    }

    override fun onProgress(status: Int, info: String?) {
        callback.onProgress(status, info)
    }
}
