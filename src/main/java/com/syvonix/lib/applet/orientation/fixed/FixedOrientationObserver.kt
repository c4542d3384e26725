/*
 * Ignores page orientation requests and, on create after the base host call, lets the user rotate
 * freely. Float mode uses the full-user setting; otherwise the user setting applies.
 */
package com.syvonix.lib.applet.orientation.fixed

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER

import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.orientation.AppHostObserver

class FixedOrientationObserver(appHost: AppHost) : AppHostObserver(appHost) {

    override fun onCreate() {
        super.onCreate()
        if (isFloatMode2()) {
            getActivity().requestedOrientation = SCREEN_ORIENTATION_FULL_USER
        } else {
            getActivity().requestedOrientation = SCREEN_ORIENTATION_USER
        }
    }
}
