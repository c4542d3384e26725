package com.syvonix.lib.applet.main

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.modules.feedback.FeedBackCombineHintActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackTypeListActivity

/*
 * The feedback and complaint screens, opened for one applet (its id goes as the "appId" extra,
 * the feedback type as QUESTION_TYPE).
 */
/** The feedback type list of [type] ("dysfunction" or "complaint") for the applet [appId]. */
fun startFeedbackCategoryActivity(activity: Activity, appId: String, type: String) {
    activity.startActivity(Intent(activity, FeedBackTypeListActivity::class.java)
        .putExtra("appId", appId).putExtra("QUESTION_TYPE", type))
}

/** The feedback form of [type] for the applet [appId]. */
fun startFeedbackSubmitActivity(activity: Activity, appId: String, type: String) =
    openFeedbackSubmit(activity, appId, type, "")

/** The feedback form of [type] and its chosen [subType] for the applet [appId]. */
fun openFeedbackSubmit(activity: Activity, appId: String, type: String, subType: String) {
    activity.startActivity(Intent(activity, FeedBackSubmitActivity::class.java)
        .putExtra("appId", appId).putExtra("QUESTION_TYPE", type).putExtra("QUESTION_SUB_TYPE", subType))
}

/** The hint page about combined complaints, opened from the complaint form. */
fun Activity.openFeedbackPage(appId: String) {
    startActivity(Intent(this, FeedBackCombineHintActivity::class.java)
        .putExtra("appId", appId))
}
