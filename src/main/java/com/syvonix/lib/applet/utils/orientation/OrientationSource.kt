/*
 * Keeps a list of PageSizeListener observers and passes on the changes handed to
 * updateOrientation. A change in activity orientation goes to onSizeChanged with the old and new
 * values. A height change goes to onSizeChangedWithAnimation. Each stored value is replaced only
 * after its observers have been notified, so observers can still read the previous value through
 * getOrientation.
 */
package com.syvonix.lib.applet.utils.orientation

import android.app.Activity
import com.syvonix.lib.applet.modules.ext.forEachCopy
import com.syvonix.lib.applet.page.PageSizeListener
import java.util.LinkedList

internal abstract class OrientationSource(activity: Activity) : OrientationProvider {

    private var activityOrientation: Int = activity.resources.configuration.orientation

    /**
     * Starts at -1, so the first height reported counts as a change and reaches observers, even
     * when it is 0.
     */
    private var orientation: Int = -1

    private val observers = LinkedList<PageSizeListener>()

    override fun addObserver(observer: PageSizeListener) {
        // Adding an observer twice keeps a single entry, so it is notified once per change.
        if (observers.contains(observer)) {
            return
        }
        observers.add(observer)
    }

    override fun removeObserver(observer: PageSizeListener) {
        if (!observers.contains(observer)) {
            return
        }
        observers.remove(observer)
    }

    override fun getOrientation(): Int {
        return orientation
    }

    open fun updateOrientation(height: Int, activityOrientation: Int, animator: Boolean) {
        if (activityOrientation != this.activityOrientation) {
            observers.forEachCopy {
                it.onSizeChanged(this.activityOrientation, activityOrientation)
            }
            this.activityOrientation = activityOrientation
        }

        if (this.orientation != height) {
            observers.forEachCopy {
                it.onSizeChangedWithAnimation(height, activityOrientation, animator)
            }
            this.orientation = height
        }
    }

}
