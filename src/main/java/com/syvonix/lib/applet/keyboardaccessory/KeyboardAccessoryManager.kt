/*
 * Manages accessory bars that sit above the keyboard, one KeyboardAccessoryView per inputId, all
 * inside a single FrameLayout container. The insert, update and remove calls take JSON, parse it
 * with Gson into KeyboardAccessoryParams, change the matching view and report the result through
 * pageCore.invokeCallback. A view is visible only when its inputId matches pageCore.currentInputId
 * and hide is false. The container is shown when a view is shown in portrait, and hidden on hide,
 * on destroy, or when the last view is removed. getMaxVisibleHeight reads the same map to report
 * the tallest visible view.
 */
package com.syvonix.lib.applet.keyboardaccessory

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.google.gson.Gson

/**
 * 键盘上方自定义工具条管理器
 */
internal class KeyboardAccessoryManager(
    private val pageCore: PageCore,
    private val accessoryLayout: KeyboardAccessoryLayout
) : KeyboardAccessoryApi {

    /**
     * 保存所有的keyboard-accessory组件
     */
    private val keyboardAccessories by lazy {
        // Keyed by inputId. Insert replaces any earlier view under that key, so the map and the
        // container's children stay one to one.
        mutableMapOf<Long, KeyboardAccessoryView>()
    }

    private val context: Context by lazy {
        pageCore.context
    }

    private val gson by lazy {
        Gson()
    }

    override fun updateKeyboardAccessory(paramsJson: String?, callbackId: String?) {
        FLog.d(TAG, "updateKeyboardAccessory $paramsJson, $callbackId")
        if (paramsJson.isNullOrBlank()) {
            // A null or blank paramsJson never reaches Gson; the message embeds the raw value,
            // such as "Params is null".
            sendFailCallback(callbackId, "updateKeyboardAccessory", "Params is $paramsJson")
            return
        }
        var params: KeyboardAccessoryParams? = null
        try {
            params = gson.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            // params stays null after a parse error, so the let block below is skipped and only
            // this one fail callback is sent.
            sendFailCallback(callbackId, "updateKeyboardAccessory", e.localizedMessage)
        }
        params?.let {
            val view = findKeyboardAccessory(it) ?: return sendFailCallback(
                callbackId,
                "updateKeyboardAccessory",
                "The keyboard-accessory was not found"
            )
            // Visibility is worked out from the new params before they are applied to the view, so
            // a changed hide flag takes effect in this same call.
            updateVisibility(it, view)
            view.updateParams(it)
            sendOkCallback(callbackId, "updateKeyboardAccessory")
        }
    }

    /**
     * 销毁键盘自定义工具条容器
     */
    override fun onDestroy() {
        // After this, every lookup by inputId returns null until a new insert, so update and
        // remove report not found.
        accessoryLayout.visibility = View.GONE
        accessoryLayout.removeAllViews()
        keyboardAccessories.clear()
    }

    override fun insertKeyboardAccessory(duration: Int, paramsJson: String?, callbackId: String?) {
        FLog.d(TAG, "insertKeyboardAccessory $duration, $paramsJson, $callbackId")
        if (paramsJson.isNullOrBlank()) {
            sendFailCallback(callbackId, "insertKeyboardAccessory", "Params is $paramsJson")
            return
        }
        var params: KeyboardAccessoryParams? = null
        try {
            params = gson.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            sendFailCallback(callbackId, "insertKeyboardAccessory", e.localizedMessage)
        }
        // An existing view with the same inputId is replaced, so the map holds at most one
        // view per inputId from this call.
        params?.let { param ->
            getKeyboardAccessory(param.inputId)?.let {
                // The old view is detached from the container as well as the map, so no orphaned
                // child stays in the layout.
                accessoryLayout.removeView(it)
                keyboardAccessories.remove(param.inputId)
            }
            val view = KeyboardAccessoryView(context, param)
            // Shown only if the page's current input id, turned into a Long, equals param.inputId
            // and hide is false. With no focused input, the id is null, which never equals a Long,
            // so the view starts GONE.
            updateVisibility(param, view)
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height, pinned to
            // the bottom of the container.
            val layoutParams = FrameLayout.LayoutParams(-1, -2).also { p ->
                p.gravity = Gravity.BOTTOM
            }
            accessoryLayout.addView(view, layoutParams)
            keyboardAccessories[param.inputId] = view
            // The OK callback goes out before the optional show below, so a show that returns
            // false, for example in landscape, still counts as a successful insert.
            sendOkCallback(callbackId, "insertKeyboardAccessory")
            if (duration > 0) {
                showKeyboardAccessory(param.inputId, duration)
            }
        }
    }

    /**
     * 根据inputId获取对应的keyboard-accessory
     */
    override fun getKeyboardAccessory(inputId: Long): KeyboardAccessoryView? {
        return keyboardAccessories[inputId]
    }

    /**
     * 更新view的时候同时更新view的可见性
     */
    private fun updateVisibility(
        param: KeyboardAccessoryParams,
        view: KeyboardAccessoryView
    ) {
        // 获取焦点的时候显示，失去焦点的时候隐藏
        view.visibility =
            if (param.hide || pageCore.currentInputId?.toLong() != param.inputId) View.GONE else View.VISIBLE
    }

    override fun removeKeyboardAccessory(paramsJson: String?, callbackId: String?) {
        FLog.d(TAG, "removeKeyboardAccessory $paramsJson, $callbackId")
        if (paramsJson.isNullOrBlank()) {
            sendFailCallback(callbackId, "removeKeyboardAccessory", "Params is $paramsJson")
            return
        }
        var params: KeyboardAccessoryParams? = null
        try {
            params = gson.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            sendFailCallback(callbackId, "removeKeyboardAccessory", e.localizedMessage)
        }
        params?.let {
            // Removal needs both inputId and id to match; a view with the same inputId but another
            // id is left in place.
            val view = findKeyboardAccessory(it) ?: return sendFailCallback(
                callbackId,
                "removeKeyboardAccessory",
                "The keyboard-accessory was not found"
            )
            accessoryLayout.removeView(view)
            keyboardAccessories.remove(it.inputId)
            // 当所有view都被remove出去，我们隐藏accessoryLayout
            if (keyboardAccessories.isEmpty()) accessoryLayout.visibility = View.GONE
            sendOkCallback(callbackId, "removeKeyboardAccessory")
        }
    }

    /**
     * 临时展示自定义键盘工具栏
     */
    override fun showKeyboardAccessory(inputId: Long, duration: Int): Boolean {
        // Every other view is hidden first, even when the target is missing or the device is not
        // in portrait, so a false return can still leave all views hidden.
        keyboardAccessories.filter {
            it.key != inputId
        }.forEach { (_, view) ->
            view.hide()
        }
        val view = keyboardAccessories[inputId]
        if (view != null) {
            // 横屏下视图不显示
            if (context.screenOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                return false
            }
            accessoryLayout.visibility = View.VISIBLE
            view.show(duration)
            return true
        }
        return false
    }

    /**
     * 临时隐藏自定义键盘工具栏
     */
    override fun hideKeyboardAccessory(inputId: Long) {
        // The container is hidden even when no view exists for this inputId.
        accessoryLayout.visibility = View.GONE
        keyboardAccessories[inputId]?.hide()
    }

    /**
     * 找到对应的keyboardAccessory
     */
    fun findKeyboardAccessory(param: KeyboardAccessoryParams): KeyboardAccessoryView? {
        // 先获取inputId对应的KeyboardAccessoryView，没有则说明不是目标view，有则说明是同名组件，再判断id是否重复
        val view = getKeyboardAccessory(param.inputId)
        // A view registered under the same inputId but with a different id counts as not found, so
        // update and remove fail.
        return if (view?.params?.id == param.id) view else null
    }

    /**
     * 获取所有view的最大height
     */
    override fun getMaxVisibleHeight(): Int {
        // A hidden container reports 0 whatever its children's sizes. Example: visible views of
        // height 120 and 80 plus a GONE view of 300 give 120.
        if (accessoryLayout.visibility != View.VISIBLE) return 0
        if (keyboardAccessories.isEmpty()) return 0
        // Hidden views count as 0, so with every view GONE the result is 0.
        return keyboardAccessories.values.maxOfOrNull {
            if (it.visibility == View.VISIBLE) it.height else 0
        }.orZero()
    }

    fun sendOkCallback(callbackId: String?, apiName: String) {
        pageCore.invokeCallback(callbackId, apiOkString(apiName))
    }

    fun sendFailCallback(callbackId: String?, apiName: String, message: String?) {
        // A null message is sent as an empty string, so the fail payload always carries a message.
        pageCore.invokeCallback(callbackId, apiFailString(apiName, message.orEmpty()))
    }

    companion object {
        private const val TAG = "KeyboardAccessory"
    }
}
