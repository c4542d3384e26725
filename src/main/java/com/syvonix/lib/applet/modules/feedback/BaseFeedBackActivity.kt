/*
 * Keeps a static list of every live feedback screen, adding each in onCreate and dropping it in
 * onDestroy, so finishAll can close the whole feedback flow at once.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import com.syvonix.lib.applet.modules.base.BaseScanActivity

open class BaseFeedBackActivity : BaseScanActivity() {
    companion object {
        private val activities = ArrayList<BaseFeedBackActivity>()

        fun getActivities(): List<BaseFeedBackActivity> {
            return activities
        }

        fun finishAll() {
            for (activity in getActivities()) {
                // finish only requests the close, so an activity stays listed until its own
                // onDestroy; this check avoids requesting it twice.
                if (!activity.isFinishing) {
                    activity.finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activities.add(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        activities.remove(this)
    }
}
