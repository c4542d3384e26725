/*
 * Shows the container only while it holds children: adding a child that is a Cover makes it
 * VISIBLE, and removing a child when none remain makes it GONE. Adding a non-Cover child leaves
 * visibility as it was.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

internal class CoverFrameLayout(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                updateChildVisibility(child)
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                hideIfEmpty()
            }
        })
    }

    private fun updateChildVisibility(view: View?) {
        when (view) {
            is Cover<*> -> visibility = View.VISIBLE
        }
    }

    private fun hideIfEmpty() {
        if (childCount <= 1) {
            visibility = View.GONE
        }
    }
}
