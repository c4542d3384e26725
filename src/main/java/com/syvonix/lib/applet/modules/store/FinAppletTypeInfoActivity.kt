package com.syvonix.lib.applet.modules.store

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.gSon

/**
 * Shows which kind of build an applet is (trial, review, development, ...), for the applet given
 * as JSON in the "EXTRA_FIN_APP_INFO" extra; a release applet shows nothing.
 */
class FinAppletTypeInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appInfo = intent.getStringExtra(EXTRA_FIN_APP_INFO)?.let {
            gSon.fromJson(it, FinAppInfo::class.java)
        }
        val textView = TextView(this)
        textView.gravity = Gravity.CENTER
        textView.text = appInfo?.getAppTypeText(this).orEmpty()
        setContentView(textView)
    }

    companion object {
        private const val EXTRA_FIN_APP_INFO = "EXTRA_FIN_APP_INFO"
    }
}
