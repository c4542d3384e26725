package com.syvonix.applet_wrapper

import android.app.Application

import com.syvonix.applet_wrapper.tool.FinAppInitTools
import com.syvonix.applet_wrapper.tool.PrivacyTools

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process start, so once the privacy consent is given every process of this
        // app passes through SDK setup before any activity is created; before the consent the
        // splash sets the SDK up when the user agrees.
        if (PrivacyTools.isPrivacyConfirm(this)) {
            FinAppInitTools.initFinSDK(this)
        }
    }
}
