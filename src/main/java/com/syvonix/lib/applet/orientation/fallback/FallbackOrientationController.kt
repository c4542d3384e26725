/*
 * Observer that, on creation, lets the activity rotate freely in float mode 2 and otherwise locks
 * it to portrait.
 */
package com.syvonix.lib.applet.orientation.fallback

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.orientation.AppHostObserver
import com.syvonix.lib.applet.main.host.AppHost

class FallbackOrientationController internal constructor(host: AppHost) : AppHostObserver(host) {

    override fun onCreate() {
        // The base onCreate runs before the orientation is set.
        super.onCreate()
        if (isFloatMode2()) {
            getActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            getActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
