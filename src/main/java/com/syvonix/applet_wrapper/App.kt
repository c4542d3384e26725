package com.syvonix.applet_wrapper

import android.app.Application

import com.syvonix.applet_wrapper.tool.FinAppInitTools

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process start, so every process of this app passes through SDK setup
        // before any activity is created.
        FinAppInitTools.initFinSDK(this)
    }
}
