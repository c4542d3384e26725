/*
 * Loading page that keeps the default applet loading layout but returns false from
 * hideTechSupport.
 */
package com.syvonix.applet_wrapper.ui.view

import android.content.Context

import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage

class CustomLoadingPage @JvmOverloads constructor(
        context: Context
) : FinAppletDefaultLoadingPage(context) {

    override fun hideTechSupport(): Boolean {
        return false
    }
}
