package com.syvonix.lib.applet.modules.common

import android.app.Activity
import android.content.Context

/**
 * The screen a context belongs to.
 */
class SceneInfo(private val context: Context) {

    /**
     * The class name of the context's own Activity, never that of an Activity holding it as a child;
     * "" when the context is not an Activity.
     */
    fun getSceneWithoutParent(): String {
        return (context as? Activity)?.componentName?.className ?: ""
    }
}
