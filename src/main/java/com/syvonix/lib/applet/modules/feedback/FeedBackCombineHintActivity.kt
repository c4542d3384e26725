/*
 * Shows the merge hint screen. onCreate inflates its layout and then initView sets the navigation
 * bar title from a string resource. It has no other behavior.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * 合入提示
 */
class FeedBackCombineHintActivity : BaseFeedBackActivity() {

    /**
     * This is public and lateinit, so reading it before initView runs throws.
     */
    lateinit var navigationBar: NavigationBar

    private fun initView() {
        navigationBar = findViewById(R.id.navigationBar)
        navigationBar.setTitle(getString(R.string.fin_applet_fdbk_report_combine_hint_title))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_feedback_combine_hint)
        initView()
    }
}
