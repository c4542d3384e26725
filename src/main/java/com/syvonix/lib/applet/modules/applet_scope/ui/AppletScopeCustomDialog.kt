/*
 * Bottom-anchored, non-cancelable dialog on the host activity. It shows the app's avatar, title
 * and type label above a view supplied by the caller. While the dialog is started, it observes the
 * host's lifecycle and dismisses itself when the host is destroyed. It reapplies the status bar
 * styling whenever the orientation changes or the window regains focus.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.updateStatusBar
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.widget.OrientationListenLayout

/**
 * customView is added into llContentRoot in onCreate, so it must not already have a parent, or
 * addView will throw.
 */
internal class AppletScopeCustomDialog(private val host: Host, private val customView: View) :
    Dialog(host.activity, R.style.FinCommonDialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.fin_applet_applet_scope_custom_dialog)

        // Back presses and outside taps do not close the dialog. Only an explicit dismiss does,
        // for example from the host destroy observer.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        findViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(
            object : OrientationListenLayout.OnOrientationChangedListener {
                override fun onOrientationChanged(orientation: Int) {
                    this@AppletScopeCustomDialog.onOrientationChanged()
                }
            })

        findViewById<RoundedImageView>(R.id.finIvAvatar).apply {
            loadImage(this@AppletScopeCustomDialog.context, this, host.finAppInfo.appAvatar)
        }
        host.finAppInfo.appTitle.nullToEmpty().let {
            if (it.isEmpty())
                // A null or empty title falls back to the fixed label passed through orDefault.
                findViewById<TextView>(R.id.finTvTitle).text = "小程序".orDefault()
            else
                findViewById<TextView>(R.id.finTvTitle).text = it

        }

        setAppType()

        // Full width and wrap height, so the custom view spans the content area under the header.
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        customView.layoutParams = params

        findViewById<LinearLayout>(R.id.llContentRoot).apply {
            addView(customView)
        }
    }

    private fun onOrientationChanged() {
        window?.updateStatusBar(host.activity, host.finAppConfig.uiConfig, null, -1, false)
    }

    override fun onStart() {
        super.onStart()
        // The observer is added on each onStart and removed on each onStop, so host destruction is
        // only watched while the dialog is started.
        host.lifecycleRegistry.addObserver(lifecycleObserver)
        window?.apply {
            // Full width with bottom gravity, applied once the window exists.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }

    override fun onStop() {
        super.onStop()
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
    }

    /**
     * Lazy, so onStart and onStop add and remove the same instance.
     */
    private val lifecycleObserver by lazy {
        object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                dismiss()
            }
        }
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Gaining focus again, for example after another window closes, reapplies the status bar
        // styling.
        if (hasFocus) {
            onOrientationChanged()
        }
    }

    /**
     * 设置小程序类型
     */
    private fun setAppType() {
        // A "release" app hides the label. Any other type shows the getAppTypeText result, unless
        // it is null or blank, in which case the label is also hidden.
        if (host.finAppInfo.appType == "release") {
            findViewById<TextView>(R.id.finTvAppType).apply {
                visibility = View.GONE
                text = ""
            }
        } else {
            val appTypeText = host.finAppInfo.getAppTypeText(context)
            if (appTypeText.isNullOrBlank()) {
                findViewById<TextView>(R.id.finTvAppType).apply {
                    visibility = View.GONE
                    text = ""
                }
            } else {
                findViewById<TextView>(R.id.finTvAppType).apply {
                    visibility = View.VISIBLE
                    text = appTypeText
                }
            }
        }
    }

}
