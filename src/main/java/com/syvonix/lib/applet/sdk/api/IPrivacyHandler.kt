/*
 * Defines a pluggable privacy handler for applets: it supplies a privacy document asynchronously
 * through a callback and answers document link clicks with a Boolean. Implementations are created
 * by reflection from a class name through the companion factory.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

interface IPrivacyHandler {

    fun getPrivacyInfo(context: Context, appInfo: FinAppInfo, callback: GetPrivacyInfoCallback)

    fun onDocLinkClicked(context: Context, appInfo: FinAppInfo, docName: String, docUrl: String): Boolean

    interface GetPrivacyInfoCallback {

        fun onSuccess(privacyInfo: PrivacyInfo?)
    }

    class PrivacyInfo @JvmOverloads constructor(var docName: String? = null, var docUrl: String? = null)

    companion object {

        /**
         * Returns null for a null or blank name, and also when loading, instantiating or casting
         * the class throws, after printing the stack trace.
         */
        fun getInstance(className: String?): IPrivacyHandler? {
            if (className == null || className.isBlank()) {
                return null
            }
            return try {
                Class.forName(className).newInstance() as IPrivacyHandler
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

}
