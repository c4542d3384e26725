/*
 * A FrameLayout-style container that holds WebRTC video surfaces for a page and routes WebRTC
 * insert, update and remove events through EventHelper to an inner handler. The handler receives
 * an already-built param, changes child views for video events and reports success or failure via
 * PageCore.invokeCallback. Audio events are only checked for a non-null param. A hierarchy
 * listener shows the container whenever a child is added and hides it once few children remain.
 */
package com.syvonix.lib.applet.webrtc

import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.modules.ext.dipToPx
import com.syvonix.lib.applet.modules.ext.dp2pixels
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.digest.EventDigest
import com.syvonix.lib.applet.widget.BaseLayout
import org.json.JSONException

internal class WebRtcView(activity: FragmentActivity, private val pageCore: PageCore) : BaseLayout(activity) {

    /**
     * Built once in init and passed to EventHelper for every sendEvent, so all routed events land
     * in handleEvent.
     */
    private val eventHandler: WebRtcEventHandler

    init {
        // Visibility follows the children: any addView shows the container, and a removal hides it
        // when childCount is at most one at callback time.
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                setVisibility(View.VISIBLE)
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                if (childCount <= 1) {
                    setVisibility(View.GONE)
                }
            }
        })
        eventHandler = WebRtcEventHandler()
    }

    @Throws(JSONException::class)
    fun sendEvent(event: String, jsonParams: String?, callbackId: String?) {
        // Missing or empty params fail at once, and EventHelper is never called.
        if (jsonParams.isNullOrEmpty()) {
            pageCore.invokeCallback(callbackId, apiFailString(event))
        } else {
            // The digest key is built from event, params and callbackId together.
            EventHelper.invokeEvent(pageCore.host, event, jsonParams, callbackId, eventHandler, EventDigest.buildKeyWithJson(event, jsonParams, callbackId))
        }
    }

    private inner class WebRtcEventHandler : FinEventHandler {
        override fun invoke(event: String, callbackId: String?, param: Any?) {
            handleEvent(event, callbackId, param)
        }

        private fun handleEvent(event: String, callbackId: String?, param: Any?) {
            // Unknown event names fall through with no callback at all.
            when (event) {
                "insertWebRTCAudio" -> {
                    insertAudio(event, callbackId, param)
                }
                "removeWebRTCAudio" -> {
                    removeAudio(event, callbackId, param)
                }
                "updateWebRTCAudio" -> {
                    updateAudio(event, callbackId, param)
                }

                "insertWebRTCVideo" -> {
                    insertVideo(event, callbackId, param)
                }
                "removeWebRTCVideo" -> {
                    removeVideo(event, callbackId, param)
                }
                "updateWebRTCVideo" -> {
                    updateVideo(event, callbackId, param)
                }
                else -> Unit
            }
        }

        /**
         * Audio events change no views; they only check for a non-null param before reporting
         * success.
         */
        private fun removeAudio(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallback(callbackId, apiFailString(event))
                return
            }

            pageCore.invokeCallback(callbackId, apiOkString(event))
        }

        private fun removeVideo(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallback(callbackId, apiFailString(event))
                return
            }
            (data as? WebRTCVideo)?.let { removeView(it.surfaceView) }

            pageCore.invokeCallback(callbackId, apiOkString(event))
        }

        private fun updateAudio(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallback(callbackId, apiFailString(event))
                return
            }

            pageCore.invokeCallback(callbackId, apiOkString(event))
        }

        private fun updateVideo(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallback(callbackId, apiFailString(event))
                return
            }

            // The cast is unchecked, so data of another type throws ClassCastException here and no
            // callback is sent.
            val webRtcVideo = data as WebRTCVideo

            // Without a position the layout is left alone and success is still reported.
            val position = webRtcVideo.params.position
            if (position != null) {
                val target = webRtcVideo.surfaceView

                // Assumes the surface was added by insertVideo, which gave it
                // FrameLayout.LayoutParams.
                val layoutParams = target.layoutParams as FrameLayout.LayoutParams
                val beforeWidth = layoutParams.width
                val beforeHeight = layoutParams.height
                val beforeLeft = layoutParams.leftMargin
                val beforeTop = layoutParams.topMargin

                val width = position.width.dp2pixels(context)
                val height = position.height.dp2pixels(context)
                val left = position.left.dp2pixels(context)
                val top = position.top.dp2pixels(context)

                // Only differing fields are written. For example, if the width is already 200 px
                // and only top moves from 0 to 40 px, only topMargin changes and one requestLayout
                // follows. Identical values skip the layout pass.
                var changed = false
                if (width != beforeWidth) {
                    layoutParams.width = width
                    changed = true
                }
                if (height != beforeHeight) {
                    layoutParams.height = height
                    changed = true
                }
                if (left != beforeLeft) {
                    layoutParams.leftMargin = left
                    changed = true
                }
                if (top != beforeTop) {
                    layoutParams.topMargin = top
                    changed = true
                }
                if (changed) {
                    target.requestLayout()
                }
            }

            pageCore.invokeCallback(callbackId, apiOkString(event))
        }

        private fun insertAudio(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallback(callbackId, apiFailString(event))
                return
            }

            pageCore.invokeCallback(callbackId, apiOkString(event))
        }

        private fun insertVideo(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallback(callbackId, apiFailString(event))
                return
            }

            // Unchecked cast, as in updateVideo; a param of another type throws before any view is
            // added.
            val webRtcVideo = data as WebRTCVideo

            val position = webRtcVideo.params.position
            val layoutParams: FrameLayout.LayoutParams
            // No position means the surface fills the container.
            if (position == null) {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            } else {
                // Width, height, left and top are dp values converted to pixels, with left and top
                // applied as margins from the container's top-left corner.
                layoutParams = FrameLayout.LayoutParams(
                        context.dipToPx(position.width.toFloat()),
                        context.dipToPx(position.height.toFloat())
                )
                layoutParams.leftMargin = context.dipToPx(position.left.toFloat())
                layoutParams.topMargin = context.dipToPx(position.top.toFloat())
            }

            val target = webRtcVideo.surfaceView
            // Adding the view fires the hierarchy listener, which makes the container visible.
            addView(target, layoutParams)

            pageCore.invokeCallback(callbackId, apiOkString(event))
        }
    }
}
