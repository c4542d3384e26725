/*
 * Turns the result of a full applet download into an AppletDownLoadInfo for the caller's function.
 * On success, the store record is updated with the file's absolute path first, so it is written
 * before the caller hears the outcome.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File

internal class AppletUpdateWaitCallback(
    private val appId: String,
    private val updateCallback: AppletUpdateCallback,
    private val function: (AppletDownLoadInfo) -> Unit
) : FinSimpleCallback<File>() {
    override fun onError(code: Int, msg: String?) {
        FLog.d("FinStoreImpl", "checkFinAppletForUpdate downloadApplet $appId, $code, $msg")
        // A second argument of false marks the failure, and the store record is left untouched.
        function.invoke(AppletDownLoadInfo(appId, false, true))
    }

    override fun onSuccess(result: File) {
        FLog.d("FinStoreImpl", "checkFinAppletForUpdate downloadApplet onSuccess $appId")
        updateCallback.invoke(result.absolutePath)
        function.invoke(
            AppletDownLoadInfo(
                appId, true, true
            )
        )
    }
}
