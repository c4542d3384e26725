/*
 * Handles the end of a game entry package download and picks how to unpack the archive. If the
 * app's flag is set in AppletCacheStore, the archive goes through unzipFtpkg with a
 * GameEntryFtpkgCallback. Otherwise it goes through unzipSubpackage into file with a
 * GameEntryDownloadUnzipCallback. Both unzip callbacks reach back into pack and callback here,
 * which is why those two fields are public.
 */
package com.syvonix.lib.applet.packages

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.ftpkg.AppletCacheStore
import java.io.File
import kotlin.jvm.internal.Ref

internal class GameEntryDownloadCallback(
    private val packageManager: PackageManager,
    val pack: Ref.ObjectRef<Package>,
    val callback: FinCallback<Any>,
    private val file: File
) : FinSimpleCallback<File>() {

    /**
     * Download errors and progress reach the outer callback directly, and no unpacking is
     * attempted.
     */
    override fun onError(code: Int, error: String?) {
        FLog.d("PackageManager", "getGameEntryPackage download onError($code, $error)")
        callback.onError(code, error)
    }

    override fun onProgress(status: Int, info: String?) {
        callback.onProgress(status, info)
    }

    override fun onSuccess(result: File) {
        FLog.d("PackageManager", "getGameEntryPackage download onSuccess result=$result")
        val appId = packageManager.appInfo.appId
        if (AppletCacheStore.isFlagSet(appId)) {
            packageManager.unzipFtpkg(pack.element, result, GameEntryFtpkgCallback(this))
        } else {
            packageManager.unzipSubpackage(
                pack.element,
                result,
                file,
                null,
                null,
                GameEntryDownloadUnzipCallback(this)
            )
        }
    }
}
