/*
 * Base for the app's activities: it follows the system night mode and pins the resource locale to
 * Simplified Chinese on every resource lookup.
 */
package com.syvonix.applet_wrapper.ui.activity

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate

import java.util.Locale

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the mode is already in place while the delegate creates the
        // activity.
        delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        super.onCreate(savedInstanceState)
    }

    override fun getResources(): Resources {
        val resources = super.getResources()
        val configuration = resources.configuration
        val newConfig = if ("zh-CN" == "en") {
            Locale.ENGLISH
        } else {
            Locale.SIMPLIFIED_CHINESE
        }
        // Compared with equals, so on a device already set to zh_CN nothing is changed and repeat
        // calls stay cheap.
        val shouldUpdate = configuration.locale.run {
            this != newConfig
        }
        if (shouldUpdate) {
            configuration.setLocale(newConfig)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocales(LocaleList(newConfig))
            }
            // Changes the shared Resources object in place, so later calls see the new locale and
            // skip this branch.
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
        return resources
    }
}
