/*
 * Forwards the fragment's six lifecycle callbacks to its LifecycleRegistry as the matching
 * Lifecycle.Event, so code attached to the registry follows the host activity's create-to-destroy
 * cycle.
 */
package com.syvonix.lib.applet.lifecycle

import android.os.Bundle
import android.support.v4.app.Fragment

/**
 * Lifecycle.Event 一样监听 Activity 声明周期的 Fragment，同时支持 Fragment 的声明周期监听
 */
class LifecycleFragment : Fragment(), LifecycleRegistryOwner {
    /**
     * Exposed through LifecycleRegistryOwner and kept for the life of this fragment instance.
     */
    override val lifecycleRegistry = LifecycleRegistry()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onDestroy() {
        // Like every handler here, super runs first, so the event is posted only after the
        // framework callback completes.
        super.onDestroy()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    override fun onPause() {
        super.onPause()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onStop() {
        super.onStop()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }
}
