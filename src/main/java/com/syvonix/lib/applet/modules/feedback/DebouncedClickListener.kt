/*
 * Opens the feedback page for the activity's appId on each click, then keeps the button
 * unclickable for delay milliseconds so quick repeat taps do nothing.
 */
package com.syvonix.lib.applet.modules.feedback

import android.view.View
import com.syvonix.lib.applet.main.openFeedbackPage

class DebouncedClickListener(
    private val button: View,
    private val delay: Long,
    private val activity: FeedBackSubmitActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        button.isClickable = false
        activity.openFeedbackPage(activity.appId)
        button.postDelayed({
            button.isClickable = true
        }, delay)
    }
}
