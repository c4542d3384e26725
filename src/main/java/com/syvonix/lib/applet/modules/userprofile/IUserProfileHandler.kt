/*
 * Declares a pluggable source of user profile data that answers asynchronously through a callback,
 * and builds an implementation by reflection from a class name.
 */
package com.syvonix.lib.applet.modules.userprofile

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 *
 * @Description:  个人信息处理类
 *
 */

interface IUserProfileHandler {
    /**
     * 获取用户的个人信息
     *
     */
    fun getUserProfileWithAppletInfo(context: Context, finAppInfo: FinAppInfo, callback: UserProfileCallback)

    interface UserProfileCallback {
        fun onSuccess(result: JSONObject)
        fun onError(msg: String)
    }

    companion object {

        private const val TAG = "IUserProfileHandler"

        /**
         * Returns null for a null or empty name, and also when the class cannot be loaded, has no
         * usable no-arg constructor or is not an IUserProfileHandler; the cast failure is caught
         * here too, and errors are logged, never thrown.
         */
        fun getInstance(className: String?): IUserProfileHandler? {
            return try {
                if (className.isNullOrEmpty()) {
                    return null
                }
                val `object` = Class.forName(className).newInstance()
                `object` as IUserProfileHandler

            } catch (ex: Exception) {
                ex.printStackTrace()
                FLog.e(TAG, "create IUserProfileHandler fail", ex)
                null
            }
        }
    }
}
