/*
 * Lists the feedback categories for one question type and, on a tap, opens the submit screen for
 * that category. The QUESTION_TYPE extra picks both the navigation bar title and the list:
 * 'dysfunction' shows the eight dysfunctionTypes, and any other value, including 'proSuggestion'
 * and a missing extra, shows the eleven suggestionTypes. The appId is read once from the intent
 * and passed on together with the question type and the tapped type's enum name.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.openFeedbackSubmit
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.recycler.adapter.ItemTypeAdapter

class FeedBackTypeListActivity : BaseFeedBackActivity() {
    companion object {
        private val dysfunctionTypes = listOf<FeedbackType>(
            FeedbackType.CANT_OPEN_APP,
            FeedbackType.APP_FALL_BACK,
            FeedbackType.APP_STUCK,
            FeedbackType.WB_SCREE,
            FeedbackType.CRASH,
            FeedbackType.SURFACE_MIS,
            FeedbackType.SURFACE_LOAD_SLOW,
            FeedbackType.OTHER
        )

        /**
         * Shown for every question type other than 'dysfunction', so product suggestions and
         * complaints share this list.
         */
        private val suggestionTypes = listOf<FeedbackType>(
            FeedbackType.PORNOGRAPHIC,
            FeedbackType.ERR_GUIDE,
            FeedbackType.HARASS,
            FeedbackType.FAKE,
            FeedbackType.SMEAR_CAMPAIGN,
            FeedbackType.INCONSISTEN_SVR,
            FeedbackType.ILLEGAL_CRIME,
            FeedbackType.TORT,
            FeedbackType.DISINFORMATION,
            FeedbackType.COLL_PRI_INFO,
            FeedbackType.REPORT_OTHER
        )
    }

    /**
     * Both views are lateinit and are assigned in initView, so reading them before onCreate has
     * run throws.
     */
    lateinit var navigationBar: NavigationBar
    lateinit var rv_question_types: RecyclerView
    private val adapter = ItemTypeAdapter()

    private fun initView() {
        navigationBar = findViewById(R.id.navigationBar)
        rv_question_types = findViewById(R.id.rv_question_types)

        val questionType = intent.getStringExtra("QUESTION_TYPE") ?: ""
        val appId = getAppId(intent).nullToEmpty()
        when (questionType) {
            "proSuggestion" -> navigationBar.setTitle(getString(R.string.fin_applet_fdbk_product_suggestions))
            "dysfunction" -> navigationBar.setTitle(getString(R.string.fin_applet_fdbk_abnormal_function))
            else -> navigationBar.setTitle(getString(R.string.fin_applet_fdbk_complaint_and_report))
        }
        // A RecyclerView lays out nothing without a layout manager; LinearLayoutManager gives a
        // plain vertical list.
        rv_question_types.layoutManager = LinearLayoutManager(this)
        // The callback receives the tapped FeedbackType, and type.name passes the enum constant's
        // name, such as 'CRASH', as the category string.
        adapter.registerBinder(FeedbackType::class.java, FeedbackTypeAdapter(this,
            object : (FeedbackType) -> Unit {
                override fun invoke(type: FeedbackType) {
                    openFeedbackSubmit(this@FeedBackTypeListActivity, appId, questionType, type.name)
                }
            }))
        adapter.setItems(if (questionType == "dysfunction") dysfunctionTypes else suggestionTypes)
        rv_question_types.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_feedback_type_list)
        initView()
    }
}
