/*
 * Shows the applet feedback and complaint menu with three entries: function error, suggestion and
 * report. onCreate inflates the layout and then calls initView, which binds the views. Each entry
 * gets its own listener, which carries the app id from the launching intent and a fixed type
 * string. Function error and report open the category screen, while suggestion opens the submit
 * screen directly. Every listener makes its view unclickable on a tap and restores it after 500
 * ms, so one entry cannot launch repeated screens.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import android.view.View

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.main.startFeedbackCategoryActivity
import com.syvonix.lib.applet.main.startFeedbackSubmitActivity
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * 小程序反馈与投诉
 */
class FeedBackAppletActivity : BaseFeedBackActivity() {

    private lateinit var navigationBar: NavigationBar
    private lateinit var functionErrorView: View
    private lateinit var suggestionView: View
    private lateinit var reportView: View

    private fun initView() {
        navigationBar = findViewById(R.id.navigationBar)
        navigationBar.setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint))
        functionErrorView = findViewById(R.id.ll_function_error)
        suggestionView = findViewById(R.id.ll_suggestion)
        reportView = findViewById(R.id.ll_report)
        val appId: String = getAppId(intent).nullToEmpty()

        //功能异常
        functionErrorView.setOnClickListener(
            FunctionErrorClickListener(
                functionErrorView,
                500,
                this,
                appId
            )
        )
        //意见建议
        suggestionView.setOnClickListener(
            SuggestionClickListener(
                suggestionView,
                500,
                this,
                appId
            )
        )
        //投诉举报
        reportView.setOnClickListener(ReportClickListener(reportView, 500, this, appId))
    }

    /**
     * 功能异常
     */
    class FunctionErrorClickListener(
        private val clickView: View,
        private val delayMillis: Long,
        private val activity: FeedBackAppletActivity,
        private val appId: String
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Clicks are turned off before the screen starts and turned back on by a post on this
            // same view. With 500, a second tap 200 ms later is ignored.
            clickView.isClickable = false
            startFeedbackCategoryActivity(activity, appId, "dysfunction")
            clickView.postDelayed({ clickView.isClickable = true }, delayMillis)
        }

    }

    /**
     * 意见建议
     */
    class SuggestionClickListener(
        private val clickView: View,
        private val delayMillis: Long,
        private val activity: FeedBackAppletActivity,
        private val appId: String
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            clickView.isClickable = false
            // Unlike the other two entries, suggestion skips the category step and goes straight
            // to submission with the type proSuggestion.
            startFeedbackSubmitActivity(activity, appId, "proSuggestion")
            clickView.postDelayed({ clickView.isClickable = true }, delayMillis)
        }

    }

    /**
     * 投诉举报
     */
    class ReportClickListener(
        private val clickView: View,
        private val delayMillis: Long,
        private val activity: FeedBackAppletActivity,
        private val appId: String
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            clickView.isClickable = false
            // Same flow as function error, but it passes the type complaint, so the category
            // screen knows it is a report.
            startFeedbackCategoryActivity(activity, appId, "complaint")
            clickView.postDelayed({ clickView.isClickable = true }, delayMillis)
        }

    }

    /**
     * initView must run after setContentView, because findViewById only finds views in the
     * inflated layout. Otherwise the lateinit fields would be left unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_feedback_applet)
        initView()
    }


}
