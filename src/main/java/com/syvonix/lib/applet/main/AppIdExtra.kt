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

/** The feedback type list of [type] ("dysfunction" or "complaint") for the applet [appId]. */
fun startFeedbackCategoryActivity(activity: android.app.Activity, appId: String, type: String) {
    activity.startActivity(Intent(activity, com.syvonix.lib.applet.modules.feedback.FeedBackTypeListActivity::class.java)
        .putExtra("appId", appId).putExtra("QUESTION_TYPE", type))
}

/** The feedback form of [type] for the applet [appId]. */
fun startFeedbackSubmitActivity(activity: android.app.Activity, appId: String, type: String) =
    openFeedbackSubmit(activity, appId, type, "")

/** The feedback form of [type] and its chosen [subType] for the applet [appId]. */
fun openFeedbackSubmit(activity: android.app.Activity, appId: String, type: String, subType: String) {
    activity.startActivity(Intent(activity, com.syvonix.lib.applet.modules.feedback.FeedBackSubmitActivity::class.java)
        .putExtra("appId", appId).putExtra("QUESTION_TYPE", type).putExtra("QUESTION_SUB_TYPE", subType))
}

/** The hint page about combined complaints, opened from the complaint form. */
fun android.app.Activity.openFeedbackPage(appId: String) {
    startActivity(Intent(this, com.syvonix.lib.applet.modules.feedback.FeedBackCombineHintActivity::class.java)
        .putExtra("appId", appId))
}
