/*
 * Posted by WatermarkHelper, this adds the watermark view to its container. For non-component
 * hosts it then brings the view to the front whenever another child is added.
 */
package com.syvonix.lib.applet.utils

import android.view.View
import android.view.ViewGroup

internal class WatermarkAttachRunnable(
    private val group: ViewGroup,
    private val view: View,
    private val params: ViewGroup.LayoutParams,
    private val component: Boolean
) : Runnable {

    override fun run() {
        // If the container is still empty, the watermark is not added and nothing retries.
        if (group.childCount < 1) {
            return
        }
        if (view.layoutParams == null) {
            group.addView(view, params)
        } else {
            group.addView(view)
        }
        if (!component) {
            // This replaces any hierarchy change listener the container already had.
            group.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View, child: View) {
                    if (group.indexOfChild(view) != -1) {
                        view.bringToFront()
                    }
                }

                override fun onChildViewRemoved(parent: View, child: View) {
                    // do nothing
                }
            })
        }
    }
}
