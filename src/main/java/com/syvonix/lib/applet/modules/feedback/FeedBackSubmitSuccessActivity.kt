/*
 * Shows the confirmation screen after a feedback submission, taking its title and description from
 * the QUESTION_TYPE intent extra.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.NavigationBar

class FeedBackSubmitSuccessActivity : BaseFeedBackActivity() {
    private fun initView() {
        val navigationBar = findViewById<NavigationBar>(R.id.navigationBar)
        val title = findViewById<TextView>(R.id.tv_submit_success_title)
        val desc = findViewById<TextView>(R.id.tv_submit_success_desc)

        navigationBar.setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint))
        // A missing extra becomes an empty string, so it falls into the else branch and shows the
        // generic submitted text rather than the complaint text.
        val questionType = intent.getStringExtra("QUESTION_TYPE") ?: ""
        if (questionType == "complaint") {
            title.text = getString(R.string.fin_applet_fdbk_report_complaint_successful)
            desc.text = getString(R.string.fin_applet_fdbk_report_complaint_successful_detail)
        } else {
            title.text = getString(R.string.fin_applet_fdbk_report_has_been_submitted)
            desc.text = getString(R.string.fin_applet_fdbk_report_has_been_submitted_detail)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, because its findViewById calls look the views up
        // in this layout.
        setContentView(R.layout.fin_applet_activity_feedback_submit_success)
        initView()
    }
}
