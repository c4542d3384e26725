/*
 * Base for bottom-anchored dialogs. Subclasses supply a layout and wire up its views, and the
 * window is stretched to full width along the bottom edge. The status bar is restyled on
 * orientation changes and whenever the dialog gains focus.
 */
package com.syvonix.lib.applet.picker.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.AppearanceConfig
import com.syvonix.lib.applet.modules.ext.updateStatusBar
import com.syvonix.lib.applet.widget.OrientationListenLayout

abstract class BaseDialog(context: Context) :
    Dialog(context, R.style.FinCommonDialogTheme), OrientationListenLayout.OnOrientationChangedListener {

    abstract fun initViews()
    abstract fun getLayoutResId() : Int

    private fun setupContentView() {
        setContentView(getLayoutResId())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated first because initViews looks up views in it.
        setupContentView()
        initViews()
    }

    override fun onOrientationChanged(orientation: Int) {
        // Reapplies status-bar styling from the app's UI config, which may be null; the
        // orientation argument is not used.
        window?.updateStatusBar(context, AppearanceConfig.getFinAppConfig()?.uiConfig, null, -1, false)
    }

    override fun onStart() {
        super.onStart()
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Runs the same restyle on every focus gain, passing the current configuration's
            // orientation.
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }
}
