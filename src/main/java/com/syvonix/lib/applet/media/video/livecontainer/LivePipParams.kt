package com.syvonix.lib.applet.media.video.livecontainer

import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * When a live component goes into the small window: its "pictureInPictureMode" attribute ("push",
 * "pop", or a list of both) says whether on opening another page, on going back, or both.
 */
class LivePipParams(val isPushMode: Boolean, val isPopMode: Boolean) {

    companion object {
        fun of(showNativeViewParams: ShowNativeViewParams?): LivePipParams? {
            val modes = when (val mode = showNativeViewParams?.params?.get("pictureInPictureMode")) {
                is String -> listOf(mode)
                is Collection<*> -> mode.map { it.toString() }
                else -> return null
            }
            return LivePipParams("push" in modes, "pop" in modes)
        }
    }
}
