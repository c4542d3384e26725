/*
 * Relays the unzip outcome for a game entry package to the outer callback and logs successes and
 * errors.
 */
package com.syvonix.lib.applet.packages

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import kotlin.jvm.internal.Ref

internal class GameEntryUnzipCallback(
    private val callback: FinCallback<Any>,
    private val pack: Ref.ObjectRef<Package>
) : FinCallback<Any> {
    override fun onError(code: Int, error: String?) {
        FLog.d("PackageManager", "getGameEntryPackage unzip onError($code, $error)")
        callback.onError(code, error)
    }

    override fun onProgress(status: Int, info: String?) {
        callback.onProgress(status, info)
    }

    override fun onSuccess(result: Any) {
        FLog.d("PackageManager", "getGameEntryPackage unzip onSuccess result=$result")
        // The unzip result is replaced by a one-element list holding whatever package the shared
        // reference holds when unzipping completes.
        val args = listOf(pack.element)
        callback.onSuccess(args)
    }
}
