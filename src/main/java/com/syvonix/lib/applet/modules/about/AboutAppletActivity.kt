package com.syvonix.lib.applet.modules.about

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.gSon

/**
 * About page of an applet: its name, version and build type, for the applet given as JSON in the
 * EXTRA_FIN_APP_INFO extra. A release applet shows no type.
 */
class AboutAppletActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_about_applet)
        val appInfo = intent.getStringExtra(EXTRA_FIN_APP_INFO)?.let {
            gSon.fromJson(it, FinAppInfo::class.java)
        }
        findViewById<TextView>(R.id.finTvAboutName).text = appInfo?.appTitle.orEmpty()
        findViewById<TextView>(R.id.finTvAboutVersion).text =
            getString(R.string.fin_applet_about_version, appInfo?.appVersion.orEmpty())
        val typeText = appInfo?.getAppTypeText(this).orEmpty()
        findViewById<TextView>(R.id.finTvAboutType).apply {
            text = typeText
            visibility = if (typeText.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    companion object {
        const val EXTRA_FIN_APP_INFO = "EXTRA_FIN_APP_INFO"
    }
}
