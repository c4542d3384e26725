/*
 * Lets a host supply an AuthInfo for a scope asynchronously through IAuthInfoCallback, and decide
 * through its Boolean return whether to take over a doc-link click. Instances can be built by
 * reflection from a class name.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

interface IAuthInfoHandler {

    class AuthInfo @JvmOverloads constructor(
        var title: String? = null,
        var copyWriting: String? = null,
        var docName: String? = null,
        var docUrl: String? = null
    )

    interface IAuthInfoCallback {
        fun authInfoCallback(authInfo: AuthInfo)
    }

    companion object {
        /**
         * 通过类名反射创建实例，类名为空或失败时返回 null
         */
        fun getInstance(className: String?): IAuthInfoHandler? {
            // Unlike the other getInstance helpers, blank names are turned away before reflection
            // is tried. A failure to load, construct or cast still gives null.
            return if (!className.isNullOrBlank()) {
                try {
                    Class.forName(className).newInstance() as IAuthInfoHandler
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }
        }
    }

    fun customizeAuthInfo(context: Context, scope: String, appInfo: FinAppInfo, callback: IAuthInfoCallback)

    /**
     * 返回 true 拦截默认逻辑，自行处理跳转
     */
    fun onDocLinkClicked(context: Context, appInfo: FinAppInfo, docName: String, docUrl: String): Boolean
}
