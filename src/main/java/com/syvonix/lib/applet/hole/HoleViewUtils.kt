/*
 * Helpers for views that native layers may draw: checking a view's hole-render tag against a fixed
 * list of three type strings, measuring a view's on-screen bounds, collecting nested children of a
 * given class, and serializing the type list as a JSON object with every key set to true.
 */
package com.syvonix.lib.applet.hole

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.R
import java.util.ArrayDeque
import org.json.JSONObject

internal object HoleViewUtils {
    private val holeTypes = listOf("livePlayerHole", "livePusherHole", "videoHole")

    fun View.isSupportHoleRender(): Boolean {
        // A missing tag, or a tag that is not a String, yields false instead of throwing.
        val type = getTag(R.id.fin_can_hole_render_type) as? String ?: return false
        return holeTypes.contains(type)
    }

    fun View.getRectOnScreen(): Rect {
        val location = IntArray(2)
        getLocationOnScreen(location)
        return Rect(
            location[0],
            location[1],
            location[0] + width,
            location[1] + height
        )
    }

    /**
     * The result is typed List<View>, not List<T>. The receiver itself is never tested; only
     * descendants that pass viewType.isInstance are collected, in breadth-first order.
     */
    fun <T> ViewGroup.getAllChildViews(viewType: Class<T>): List<View> {
        val allChildren = mutableListOf<View>()
        val deque = ArrayDeque<ViewGroup>()
        deque.add(this)
        // Breadth-first walk over all nested view groups
        while (deque.isNotEmpty()) {
            val current = deque.removeFirst()
            for (i in 0 until current.childCount) {
                val v = current.getChildAt(i)
                if (viewType.isInstance(v)) {
                    allChildren.add(v)
                }
                if (v is ViewGroup) {
                    deque.add(v)
                }
            }
        }
        return allChildren
    }

    /**
     * Produces one key per holeTypes entry, each mapped to true, for example
     * {"livePlayerHole":true,...}.
     */
    fun holeTypesToJson(): String {
        val jsonObj = JSONObject()
        holeTypes.forEach {
            jsonObj.put(it, true)
        }
        return jsonObj.toString()
    }
}
