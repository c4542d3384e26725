/*
 * Opens FinAppHomeActivity in its error state: the intent carries a FinAppInfo holding only the
 * applet id, the current SDK config, the error as JSON and the single-task flag.
 */
package com.syvonix.lib.applet.main

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.IpcLauncher
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon

/**
 * Opens the applet screen in its error state for [appId], showing [error]'s code and message.
 */
fun startErrorPage(context: Context, appId: String, error: Error) {
    val info = FinAppInfo()
    info.appId = appId
    val intent = Intent(context, FinAppHomeActivity::class.java)
        .putExtra(IpcLauncher.EXTRA_FIN_APP_INFO, gSon.toJson(info))
        .putExtra(IpcLauncher.EXTRA_FIN_APP_CONFIG, gSon.toJson(FinAppClient.finAppConfig))
        .putExtra(IpcLauncher.EXTRA_ERROR, gSon.toJson(error))
        .putExtra(IpcLauncher.EXTRA_SINGLE_TASK, true)
    // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; from an
    // Activity, the screen joins the caller's task.
    if (context !is android.app.Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}
