/*
 * Gives the SDK's screens their shared setup and orientation and size notifications. onCreate
 * applies orientation and dark-mode settings before the base class creates the screen.
 * onConfigurationChanged then reports each configuration change to the listeners registered
 * through addCallback. The lifecycleRegistry getter finds or adds one headless fragment under a
 * fixed tag and returns that fragment's registry.
 */
package com.syvonix.lib.applet.modules.base

import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.lifecycle.LifecycleFragment
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base of the SDK's screens: common orientation and theme, and orientation / size change listeners
 * (the lifecycle registry is FragmentActivity.lifecycleRegistry).
 */
open class BaseActivity : AppCompatActivity() {

    enum class StatusBarStyle { DEFAULT, TRANSPARENT_FRONT_LIGHT }

    interface OrientationListener {
        fun onOrientationChanged(orientation: Int)
        fun onSizeChanged(width: Int, height: Int)
    }

    /**
     * Copy-on-write, so a listener added while onConfigurationChanged is iterating does not break
     * the loop; that pass iterates over a snapshot.
     */
    private val orientationListeners = CopyOnWriteArrayList<OrientationListener>()

    /** The current configuration's orientation. */
    val orientation: Int
        get() = resources.configuration.orientation

    /**
     * Subclasses override this to choose a status bar style.
     */
    open fun initStatusBarStyle(): StatusBarStyle = StatusBarStyle.DEFAULT

    /**
     * No check for duplicates: a listener added twice is notified twice per change.
     */
    fun addCallback(listener: OrientationListener) {
        orientationListeners.add(listener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so orientation and dark mode are in place when the base
        // class sets up the screen.
        OrientationUtil.configIfSupported(this)
        // In the applet process the config comes from FinAppEnv. Elsewhere it comes from
        // FinAppClient, where it may be null.
        val uiConfig = if (FinAppEnv.isAppletProcess) FinAppEnv.finAppConfig.uiConfig else FinAppClient.finAppConfig?.uiConfig
        ThemeModeUtil.checkConfigActivityDarkMode(this, uiConfig)
        super.onCreate(savedInstanceState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Read after super.onConfigurationChanged, so the metrics reflect the new configuration.
        val metrics = resources.displayMetrics
        orientationListeners.forEach {
            // Each listener hears the orientation first and then the size.
            it.onOrientationChanged(newConfig.orientation)
            it.onSizeChanged(metrics.widthPixels, metrics.heightPixels)
        }
    }

    /** Lifecycle events of this screen, from a headless LifecycleFragment added on first use. */
    val lifecycleRegistry: LifecycleRegistry
        get() {
            val found = supportFragmentManager.findFragmentByTag(LIFECYCLE_FRAGMENT_TAG) as? LifecycleFragment
            if (found != null) return found.lifecycleRegistry
            val fragment = LifecycleFragment()
            // The fragment is committed at once, so the next call finds it by tag instead of
            // adding a second one. State loss is allowed so this also works after the state has
            // been saved.
            supportFragmentManager.beginTransaction().add(fragment, LIFECYCLE_FRAGMENT_TAG).commitNowAllowingStateLoss()
            return fragment.lifecycleRegistry
        }

    private companion object {
        const val LIFECYCLE_FRAGMENT_TAG = "base_activity_lifecycle_fragment"
    }
}
