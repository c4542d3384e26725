/*
 * Six callbacks, one named for each Lifecycle event except ON_ANY; each defaults to doing nothing.
 */
package com.syvonix.lib.applet.lifecycle

/**
 * 监听 [Lifecycle] 的状态变化，只需实现关心的回调
 */
interface LifecycleObserver {

    fun onCreate() {
    }

    fun onStart() {
    }

    fun onResume() {
    }

    fun onPause() {
    }

    fun onStop() {
    }

    fun onDestroy() {
    }
}
