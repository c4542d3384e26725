/*
 * Base class a host can subclass to take over the about-page action. The companion builds an
 * instance from a class name by reflection, and the default goToAboutPage returns false for every
 * applet.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

open class AboutAppletHandler {

    companion object {
        /**
         * 通过类名反射创建实例，失败时返回 null
         */
        fun getInstance(className: String?): AboutAppletHandler? {
            return if (className != null) {
                try {
                    // The class needs a public no-argument constructor. A missing class, a
                    // constructor that throws, or a class that is not an AboutAppletHandler
                    // (ClassCastException) all end in the catch and yield null.
                    Class.forName(className).newInstance() as AboutAppletHandler
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }
        }
    }

    /**
     * 返回true拦截
     */
    open fun goToAboutPage(context: Context, appInfo: FinAppInfo): Boolean {
        return false
    }
}
