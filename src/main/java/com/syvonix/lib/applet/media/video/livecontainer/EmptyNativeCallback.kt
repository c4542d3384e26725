/*
 * Callback implementation whose success and failure handlers both ignore the data map and do
 * nothing.
 */
package com.syvonix.lib.applet.media.video.livecontainer

import com.syvonix.lib.applet.interfaces.INativeView

/**
 * 用于无用的回调
 */
internal class EmptyNativeCallback : INativeView.ICallback {
    override fun onSuccess(data: Map<String, *>) {
    }

    override fun onFail(data: Map<String, *>) {
    }
}
