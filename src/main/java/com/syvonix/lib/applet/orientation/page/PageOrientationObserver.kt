/*
 * Maps each page's orientation string to the activity's requested orientation. "auto" lets the
 * user rotate, "landscape" locks to user landscape, and null or any other value forces portrait.
 * In float mode page requests are ignored; instead, on create it sets full-user rotation after the
 * base host call.
 */
package com.syvonix.lib.applet.orientation.page

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE

import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.orientation.AppHostObserver
import com.syvonix.lib.applet.page.AppPage

class PageOrientationObserver(appHost: AppHost) : AppHostObserver(appHost) {

    override fun onPageOrientationChanged(orientation: String?, appPage: AppPage) {
        if (isFloatMode2()) {
            return
        }
        when (orientation) {
            "auto" -> getActivity().requestedOrientation = SCREEN_ORIENTATION_USER
            "landscape" -> getActivity().requestedOrientation = SCREEN_ORIENTATION_USER_LANDSCAPE
            else -> getActivity().requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Outside float mode nothing is set here; orientation waits for the first page change.
     */
    override fun onCreate() {
        super.onCreate()
        if (isFloatMode2()) {
            getActivity().requestedOrientation = SCREEN_ORIENTATION_FULL_USER
        }
    }
}
