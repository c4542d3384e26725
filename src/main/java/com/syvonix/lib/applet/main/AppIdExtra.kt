package com.syvonix.lib.applet.main

import android.content.Intent
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.common.gSon

/**
 * The applet an activity's [intent] belongs to: its "appId" extra, else the app id of the applet
 * info it was opened with; null when it has neither.
 */
fun getAppId(intent: Intent?): String? {
    intent ?: return null
    intent.getStringExtra("appId")?.let { return it }
    val json = intent.getStringExtra("EXTRA_FIN_APP_INFO") ?: return null
    return try {
        gSon.fromJson(json, FinAppInfo::class.java)?.appId
    } catch (e: Exception) {
        null
    }
}
