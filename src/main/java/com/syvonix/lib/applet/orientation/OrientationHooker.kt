package com.syvonix.lib.applet.orientation

import android.content.res.Configuration
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity

import com.syvonix.lib.applet.modules.ext.forEachCopy

import java.util.HashMap
import java.util.LinkedList

/**
 * 用于处理 [Configuration] 发生变化时需要重新布局的情况
 */
class OrientationHooker : Fragment() {
    companion object {
        /**
         * Reuses the hooker already attached under the fixed tag, so each activity gets only one
         * instance.
         */
        fun getOrCreate(activity: FragmentActivity): OrientationHooker {
            val fragmentManager = activity.supportFragmentManager
            val prevHooker = fragmentManager.findFragmentByTag("com.syvonix.lib.applet.TAG_HOOKER")
            var hooker = prevHooker as? OrientationHooker
            if (hooker == null) {
                hooker = OrientationHooker()
                // Committed, not committed now: the callers may run inside a fragment transaction
                // (the screen's lifecycle). Callbacks are kept by the instance, so they may be
                // added before it is attached. State loss is allowed, so this also works after the
                // activity has saved its state.
                fragmentManager.beginTransaction()
                        .add(hooker, "com.syvonix.lib.applet.TAG_HOOKER")
                        .commitAllowingStateLoss()
            }

            return hooker
        }
    }

    interface ConfigurationListener {
        fun onConfigurationChanged(newConfig: Configuration)
    }

    private val callbacks = LinkedList<ConfigurationListener>()

    /**
     * Adding the same listener twice is ignored, so each listener is notified once per change.
     */
    fun addCallback(callback: ConfigurationListener) {
        if (callbacks.contains(callback)) {
            return
        }

        callbacks.add(callback)
    }

    fun removeCallback(callback: ConfigurationListener) {
        callbacks.remove(callback)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Iterates over a copy, so a listener may add or remove callbacks while it is being
        // notified.
        callbacks.forEachCopy {
            it.onConfigurationChanged(newConfig)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are dropped with the fragment and are not carried to a recreated instance.
        callbacks.clear()
    }

    private var cache: HashMap<*, *>? = null
    fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
