/*
 * Manages native cover views (images, scrollable containers and text containers) layered over a
 * page, driven by JSON string commands that each carry a callback id. Every insert, update, remove
 * or animate command parses its JSON with Gson and finds the target or parent view by tag. The
 * search runs through the scroll layout, the fixed layout, the extra parent list and, when it is
 * active, the player window; the command then acts on the view and reports ok or fail through the
 * listener's invokeCallback. Touch, scroll and image-load events from the covers are sent back to
 * the page as JSON event strings. The only mutable shared state is the extra parent list, which
 * addOtherParent grows and every lookup searches in insertion order.
 */
package com.syvonix.lib.applet.cover

import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.PlayerWindow
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.modules.ext.dipToPx
import com.syvonix.lib.applet.modules.ext.orElse
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.AnimateParams
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.components.coverview.model.RemoveParams
import com.syvonix.lib.applet.page.PageCore
import com.google.gson.Gson

import org.json.JSONArray
import org.json.JSONObject

/**
 * When touchEnabled is false, every created cover gets a null touch callback, so it sends no tap
 * or scroll events. When onImageLoaded is set, it replaces the image-load event that would
 * otherwise go to the page.
 */
internal class CoversManager(
    private val host: Host?,
    private val listener: PageCore?,
    private val scrollCoversLayout: CoverFrameLayout,
    private val fixedCoversLayout: CoverFrameLayout,
    otherParents: List<FrameLayout>,
    private val touchEnabled: Boolean = true,
    private val onImageLoaded: (() -> Unit)? = null
) : CoverOperations {

    companion object {
        private const val TAG = "CoversManager"
    }

    /**
     * The context comes from the scroll layout. Player-window lookups cast it to Activity, so a
     * non-Activity context makes every player-window branch fall through as if no window existed.
     */
    private val context: Context by lazy {
        scrollCoversLayout.context
    }

    private val gSon: Gson by lazy { Gson() }
    /**
     * Copied into a new ArrayList so that addOtherParent can append without touching the caller's
     * list.
     */
    private val otherParents = ArrayList(otherParents)

    override fun insertImageView(param: String?, callbackId: String?) {
        // Only the touch callback depends on touchEnabled; the image-load callback is always
        // attached, so load events still arrive when touch is off.
        insertCover(param, callbackId, "insertImageView") { parent, params ->
            CoverImageOwner(
                context, host, parent, params, listener,
                onCoverCallback = object : Cover.CoverCallback {
                    override fun onCoverTouched(cover: Cover<out CoverAdapter>, event: MotionEvent) {
                        onCoverTap(cover, event)
                    }
                }.takeIf { touchEnabled },
                onImageLoadCallback = object : CoverImageOwner.ImageLoadCallback {
                    override fun onCoverImageLoad(coverImage: CoverImageOwner, width: Int, height: Int) {
                        this@CoversManager.onCoverImageLoad(coverImage, width, height)
                    }
                })
        }
    }

    /**
     * takeIf wraps the whole callback object, so disabling touch drops both the scroll and the tap
     * forwarding for scroll covers.
     */
    override fun insertScrollView(param: String?, callbackId: String?) {
        insertCover(param, callbackId, "insertScrollView") { parent, params ->
            ScrollCoverView(context, parent, params, object : ScrollCoverView.ScrollCoverCallback {
                override fun onScrollCoverTouch(cover: Cover<out CoverAdapter>, event: MotionEvent) {
                    onCoverScroll(cover, event)
                }

                override fun onCoverTouched(cover: Cover<out CoverAdapter>, event: MotionEvent) {
                    onCoverTap(cover, event)
                }
            }.takeIf { touchEnabled })
        }
    }

    override fun insertTextView(param: String?, callbackId: String?) {
        insertCover(param, callbackId, "insertTextView") { parent, params ->
            CoverContainerView(
                context, parent, params, listener,
                callback = object : Cover.CoverCallback {
                    override fun onCoverTouched(cover: Cover<out CoverAdapter>, event: MotionEvent) {
                        onCoverTap(cover, event)
                    }
                }.takeIf { touchEnabled }
            )
        }
    }

    /**
     * The three update commands share updateCover; the method name only changes the log line and
     * the text of the ok or fail callback.
     */
    override fun updateImageView(param: String?, callbackId: String?) {
        updateCover(param, callbackId, "updateImageView")
    }

    override fun updateScrollView(param: String?, callbackId: String?) {
        updateCover(param, callbackId, "updateScrollView")
    }

    override fun updateTextView(param: String?, callbackId: String?) {
        updateCover(param, callbackId, "updateTextView")
    }

    /**
     * The remove commands likewise share removeCover, which is the only path that prefers the
     * player window over the normal layouts.
     */
    override fun removeImageView(param: String?, callbackId: String?) {
        removeCover(param, callbackId, "removeImageView")
    }

    override fun removeScrollView(param: String?, callbackId: String?) {
        removeCover(param, callbackId, "removeScrollView")
    }

    override fun removeTextView(param: String?, callbackId: String?) {
        removeCover(param, callbackId, "removeTextView")
    }

    /**
     * Fails the callback for blank input, unparseable JSON, a missing finalStyle, a view that
     * cannot be found, or a found view that is not a Cover.
     */
    override fun animateCover(param: String?, callbackId: String?) {
        FLog.d(TAG, "animateCoverView : $param, $callbackId")
        if (param.isNullOrBlank()) {
            notifyFail(callbackId, "animateCoverView")
            return
        }
        val coverParams = try {
            gSon.fromJson(param, AnimateParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (coverParams == null) {
            notifyFail(callbackId, "animateCoverView")
            return
        }
        val finalStyle = coverParams.finalStyle
        if (finalStyle == null) {
            notifyFail(callbackId, "animateCoverView")
            return
        }
        val viewId = coverParams.viewId
        // Lookup order is scroll layout, then fixed layout, then findCoverView; the first match
        // wins, so a duplicated tag resolves to the scroll layout's view.
        val view = scrollCoversLayout.findViewWithTag<View>(viewId)
            ?: fixedCoversLayout.findViewWithTag<View>(viewId)
            ?: findCoverView(viewId)
        if (view == null) {
            notifyFail(callbackId, "animateCoverView")
            return
        }
        if (view !is Cover<*>) {
            notifyFail(callbackId, "animateCoverView")
            return
        }
        val translationX: Float
        val translationY: Float
        // A present offsetTop selects the offset pair instead of left/top. For example, offsetTop
        // 10 with offsetLeft absent gives translationX dipToPx(0) = 0 and translationY
        // dipToPx(10).
        if (finalStyle.offsetTop != null) {
            translationX = context.dipToPx(finalStyle.offsetLeft.orZero().toFloat()).toFloat()
            translationY = context.dipToPx(finalStyle.offsetTop.orZero().toFloat()).toFloat()
        } else {
            translationX = context.dipToPx(finalStyle.left.orZero().toFloat()).toFloat()
            translationY = context.dipToPx(finalStyle.top.orZero().toFloat()).toFloat()
        }
        val rotation = finalStyle.rotate.orZero().toFloat()
        // Absent fields fall back to identity values (opacity 1, scale 1, rotation 0), so omitting
        // a field animates that property back to its default.
        val alpha = finalStyle.opacity.orElse(1f).toFloat()
        val scaleX = finalStyle.scaleX.orElse(1f).toFloat()
        val scaleY = finalStyle.scaleY.orElse(1f).toFloat()
        // Only properties whose target differs from the current value are queued, so unchanged
        // properties are left to any animation already running on them.
        view.animate()
            .apply {
                setDuration(coverParams.duration)
                if (view.rotation != rotation) {
                    rotation(rotation)
                }
                if (view.alpha != alpha) {
                    alpha(alpha)
                }
                if (view.scaleX != scaleX) {
                    scaleX(scaleX)
                }
                if (view.scaleY != scaleY) {
                    scaleY(scaleY)
                }
                if (view.translationX != translationX) {
                    translationX(translationX)
                }
                if (view.translationY != translationY) {
                    translationY(translationY)
                }
                // A hidden view is shown at the start only if it will not end collapsed; a target
                // scale of 0 on either axis keeps it hidden throughout.
                withStartAction {
                    if (view.visibility != View.VISIBLE) {
                        if (scaleX != 0f && scaleY != 0f) {
                            view.visibility = View.VISIBLE
                        }
                    }
                }
                // Either scale ending at 0 hides the view with GONE, so it stops taking layout
                // space and touches; any other end state forces it visible.
                withEndAction {
                    if (scaleX == 0f || scaleY == 0f) {
                        view.visibility = View.GONE
                    } else {
                        view.visibility = View.VISIBLE
                    }
                }
            }
            .start()
        // Success is reported as soon as the animation starts, not when it finishes.
        notifySuccess(callbackId, "animateCoverView")
    }

    override fun notifySuccess(callbackId: String?, methodName: String) {
        listener?.invokeCallback(callbackId, apiOkString(methodName))
    }

    override fun notifyFail(callbackId: String?, methodName: String) {
        listener?.invokeCallback(callbackId, apiFailString(methodName))
    }

    /**
     * renderCover receives the whole parsed CoverParams, so the update applies to every field the
     * JSON carries and the cover's own rendering handles the rest.
     */
    override fun updateCover(param: String?, callbackId: String?, methodName: String) {
        FLog.d(TAG, "$methodName : $param, $callbackId")
        if (param.isNullOrBlank()) {
            notifyFail(callbackId, methodName)
            return
        }
        val coverParams = try {
            gSon.fromJson(param, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (coverParams == null) {
            notifyFail(callbackId, methodName)
            return
        }
        val viewId = coverParams.viewId
        val view = scrollCoversLayout.findViewWithTag<View>(viewId)
            ?: fixedCoversLayout.findViewWithTag<View>(viewId)
            ?: findCoverView(viewId)

        if (view == null) {
            notifyFail(callbackId, methodName)
            return
        }

        // A view found by tag that is not a Cover cannot render params, so the command fails
        // instead of being ignored.
        val renderer = if (view is Cover<*>) {
            view
        } else {
            notifyFail(callbackId, methodName)
            return
        }
        renderer.renderCover(coverParams)
        notifySuccess(callbackId, methodName)
    }

    override fun removeCover(param: String?, callbackId: String?, methodName: String) {
        FLog.d(TAG, "$methodName : $param, $callbackId")
        if (param.isNullOrBlank()) {
            notifyFail(callbackId, methodName)
            return
        }
        val removeParams = try {
            gSon.fromJson(param, RemoveParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (removeParams == null) {
            notifyFail(callbackId, methodName)
            return
        }
        val viewId = removeParams.viewId
        // Unlike the other lookups, this result is replaced by the player window's result whenever
        // that window is active and has a view with this tag.
        var view: View? = scrollCoversLayout.findViewWithTag<View>(viewId)
            ?: fixedCoversLayout.findViewWithTag<View>(viewId)
        val playerWindow = (context as? Activity)
            ?.findViewById<ViewGroup>(R.id.fin_applet_player_window) as? PlayerWindow
        if (playerWindow != null && playerWindow.isActive()) {
            // 尝试在播放器层中寻找，播放器窗口激活且找到时以该结果为准
            view = playerWindow.findViewWithTag<View>(viewId) ?: view
        }
        // If the active player window had no match, the search continues through the extra
        // parents, and then checks the player window again inside findCoverView.
        if (view == null) {
            view = findCoverView(viewId)
        }
        if (view == null) {
            notifyFail(callbackId, methodName)
            return
        }
        if (view !is Cover<*>) {
            notifyFail(callbackId, methodName)
            return
        }
        // Success is reported even when the view had no ViewGroup parent and so nothing was
        // detached.
        val parent = view.parent
        if (parent is ViewGroup) {
            parent.removeView(view)
        }
        notifySuccess(callbackId, methodName)
    }

    /**
     * Each extra parent is checked first by its own tag and then through its descendants, in list
     * order, stopping at the first hit. The player window is only searched when nothing matched
     * and it is active.
     */
    private fun findCoverView(viewId: String?): View? {
        var foundView: View? = null
        for (spot in otherParents) {
            foundView = if (spot.tag == viewId) {
                spot
            } else {
                spot.findViewWithTag(viewId)
            }
            if (null != foundView) {
                break
            }
        }
        if (null == foundView) {
            foundView = (context as? Activity)?.findViewById<ViewGroup>(R.id.fin_applet_player_window)
                .let {
                    if (it is PlayerWindow && it.isActive()) {
                        // 尝试在播放器层中寻找
                        it.findViewWithTag(viewId)
                    } else {
                        null
                    }
                }
        }
        return foundView
    }

    /**
     * The constructor lambda receives the chosen parent and returns nothing, so building the cover
     * and attaching it to that parent is left entirely to the lambda.
     */
    override fun insertCover(
        param: String?,
        callbackId: String?,
        methodName: String,
        constructor: (parent: FrameLayout, params: CoverParams) -> Unit
    ) {
        FLog.d(TAG, "insert $methodName : $param, $callbackId")
        if (param.isNullOrBlank()) {
            FLog.d(TAG, "$methodName : fail with NullOrBlank")
            notifyFail(callbackId, methodName)
            return
        }
        val coverParams = try {
            gSon.fromJson(param, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.d(TAG, "$methodName : fail with ${e.message}")
            null
        }
        if (coverParams == null) {
            notifyFail(callbackId, methodName)
            return
        }
        // The player window is resolved once here because both the root case and the nested case
        // check whether it is active.
        val appletPlayerWindow = (context as? Activity)
            ?.findViewById<ViewGroup>(R.id.fin_applet_player_window)
            ?.takeIf { it is PlayerWindow } as? PlayerWindow
        val parentId = coverParams.parentId
        // With no parentId, an active player window takes precedence over the fixed flag; fixed
        // absent or false mounts the cover on the scroll layout.
        if (parentId.isNullOrBlank()) {
            if (appletPlayerWindow != null && appletPlayerWindow.isActive()) {
                constructor.invoke(appletPlayerWindow, coverParams)
            } else {
                // 根据fixed参数决定挂载在哪个容器下
                if (coverParams.fixed == true) {
                    constructor.invoke(fixedCoversLayout, coverParams)
                } else {
                    constructor.invoke(scrollCoversLayout, coverParams)
                }
            }
        } else {
            // The parent must be a FrameLayout; a match from findCoverView of any other type
            // becomes null and fails the insert.
            val parent = scrollCoversLayout.findViewWithTag<FrameLayout>(parentId)
                ?: fixedCoversLayout.findViewWithTag<FrameLayout>(parentId)
                ?: findCoverView(parentId) as? FrameLayout
            if (parent == null) {
                FLog.d(TAG, "$methodName : fail with null parent cover view")
                notifyFail(callbackId, methodName)
                return
            }
            // Covers nested in a VideoPlayer are redirected into the window's covers layout while
            // the player window is active, so they stay on top of the playing video.
            val finalParent = if (appletPlayerWindow != null && appletPlayerWindow.isActive() && parent is VideoPlayer) {
                // 播放器窗口激活时，挂载到播放器窗口提供的容器下
                appletPlayerWindow.getCoversLayout()
            } else {
                // 其余情况正常挂载在对应layout下
                parent
            }
            constructor.invoke(finalParent, coverParams)
        }
        // Success is reported only after the constructor has run; any failing path has already
        // returned.
        notifySuccess(callbackId, methodName)
    }

    /**
     * Parents are appended without checking for duplicates and are searched after all earlier
     * ones, in the order they were added.
     */
    fun addOtherParent(viewGroup: FrameLayout) {
        otherParents.add(viewGroup)
    }

    /**
     * A single touch with identifier 0 is reported. clientX and clientY are relative to the
     * touched view, pageX and pageY are raw screen coordinates, and image covers use a separate
     * event name.
     */
    override fun onCoverTap(cover: Cover<out CoverAdapter>, event: MotionEvent) {
        if (null == listener) {
            return
        }
        val coverParams = cover.coverParams
        val viewId = coverParams.viewId
        FLog.d(TAG, "onCoverViewTapEvent $viewId $coverParams ${event.actionIndex}")
        val touches = JSONArray().put(
            JSONObject().put("clientX", event.x)
                .put("clientY", event.y)
                .put("pageX", event.rawX)
                .put("pageY", event.rawY)
                .put("force", event.pressure)
                .put("identifier", 0)
        )
        val params = JSONObject().put("viewId", viewId)
            .put("touches", touches)
        val name = if (cover is CoverImageOwner) {
            "custom_event_onCoverImageTapEvent"
        } else {
            "custom_event_onCoverViewTapEvent"
        }
        listener.publishEvent(name, params.toString())
    }

    /**
     * Covers that are not ScrollCoverView are logged and ignored. scrollTop is the view's scrollY
     * in pixels, with no conversion to dp.
     */
    override fun onCoverScroll(cover: Cover<out CoverAdapter>, event: MotionEvent) {
        if (null == listener) {
            return
        }
        val viewId = cover.coverParams.viewId
        FLog.d(TAG, "onCoverViewScrollEvent $viewId ${event.actionIndex}")
        if (cover !is ScrollCoverView) {
            return
        }
        val params = JSONObject().put("viewId", viewId)
            .put("scrollTop", cover.scrollY)
        listener.publishEvent("custom_event_onCoverViewScrollEvent", params.toString())
    }

    /**
     * A set onImageLoaded callback consumes the load event: it is called without width or height,
     * and nothing is sent to the page.
     */
    override fun onCoverImageLoad(coverImage: CoverImageOwner, width: Int, height: Int) {
        val finOnImageLoaded = onImageLoaded
        if (null != finOnImageLoaded) {
            finOnImageLoaded.invoke()
            return
        }
        if (null == listener) {
            return
        }
        val viewId = coverImage.coverParams.viewId
        FLog.d(TAG, "onCoverImageViewLoad $viewId, $width, $height")
        val params = JSONObject().put("viewId", viewId)
            .put("width", width)
            .put("height", height)
        listener.publishEvent("custom_event_onCoverImageViewLoad", params.toString())
    }
}
