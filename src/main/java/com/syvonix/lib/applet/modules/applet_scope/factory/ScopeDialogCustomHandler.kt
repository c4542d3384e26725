/*
 * Base class for customizing the scope dialog. An instance can be built from a class name, and a
 * subclass overrides the open methods. By default nothing is hidden and no custom view is
 * supplied. The two invokers are internal, so only code in this module can assign them, and
 * allow() and deny() pass the user's choice through to them.
 */
package com.syvonix.lib.applet.modules.applet_scope.factory

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.log.FLog
import kotlin.jvm.JvmStatic

open class ScopeDialogCustomHandler {

    companion object {
        private const val TAG = "ScopeDialogCustomHandler"

        @JvmStatic
        fun getInstance(clazz: String?): ScopeDialogCustomHandler? {
            var instance: ScopeDialogCustomHandler? = null
            try {
                if (clazz.isNullOrEmpty()) {
                    return null
                }
                // Needs a no-argument constructor. A class that is not a subclass throws
                // ClassCastException, which the catch logs, and the method then returns null.
                instance = Class.forName(clazz).newInstance() as ScopeDialogCustomHandler
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e(TAG, "class $clazz error")
            }
            return instance
        }
    }


    /**
     * 批准
     */
    internal lateinit var allowInvoker: (status: AppletScopeBean.Status?) -> Unit

    /**
     * 拒绝
     */
    internal lateinit var denyInvoker: () -> Unit

    /**
     * 是否隐藏按钮
     */
    open fun isHideButton(
        context: Context,
        finAppInfo: FinAppInfo,
        scope: AppletScopeBean
    ): Boolean = false

    /**
     * 是否隐藏标题和描述
     */
    open fun isHideTitleAndDescription(
        context: Context,
        finAppInfo: FinAppInfo,
        scope: AppletScopeBean
    ): Boolean = false

    /**
     * 是否隐藏定位信息设置项
     */
    open fun isHideLocationScopeOption(
        context: Context,
        finAppInfo: FinAppInfo,
        scope: AppletScopeBean
    ): Boolean = false

    /**
     * 自定义界面
     */
    open fun onCustomView(
        context: Context,
        finAppInfo: FinAppInfo,
        scope: AppletScopeBean
    ): View? = null

    /**
     * 批准
     */
    @JvmOverloads
    fun allow(status: AppletScopeBean.Status? = null) {
        // Does nothing until allowInvoker is assigned, so a call made too early is dropped.
        if (this::allowInvoker.isInitialized) {
            allowInvoker.invoke(status)
        }
    }

    /**
     * 拒绝
     */
    fun deny() {
        // Does nothing until denyInvoker is assigned, just like allow().
        if (this::denyInvoker.isInitialized) {
            denyInvoker.invoke()
        }
    }
}
