/*
 * Base observer that ties itself to one activity's lifecycle registry and orientation callbacks
 * once register() is called; before that no callback fires. All lifecycle and orientation hooks
 * are empty, so subclasses override only the events they need. isFloatMode2 is true only for a
 * FinAppHomeActivity whose host config has float mode on.
 */
package com.syvonix.lib.applet.orientation

import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.base.BaseActivity

open class ActivityObserver(private val activity: BaseActivity) : BaseActivity.OrientationListener, LifecycleObserver {
    protected fun getActivity() = activity

    protected fun getOrientation() = activity.orientation

    open fun register() {
        activity.lifecycleRegistry.addObserver(this)
        activity.addCallback(this)
    }

    protected fun isFloatMode2(): Boolean {
        val act = activity
        return act is FinAppHomeActivity && act.getHost().finAppConfig.isFloatMode
    }

    override fun onCreate() {
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun onDestroy() {
    }

    override fun onOrientationChanged(orientation: Int) {
    }

    override fun onSizeChanged(width: Int, height: Int) {
    }
}
