/*
 * Keeps the user's privacy-consent flag as a boolean in the SharedPreferences file named after the
 * package; it reads false until setPrivacyConfirm stores a value.
 */
package com.syvonix.applet_wrapper.tool

import android.content.Context

object PrivacyTools {
    private const val SP_KEY = "privacy"
    private const val PRIVACY_FILE_NAME = "index.html"

    fun isPrivacyConfirm(context: Context): Boolean {
        val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        return prefs.getBoolean(SP_KEY, false)
    }

    fun setPrivacyConfirm(context: Context, confirm: Boolean) {
        val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        prefs.edit().apply {
            putBoolean(SP_KEY, confirm)
            // apply() writes to disk later, but later reads in this process already see the new
            // value.
            apply()
        }
    }

    fun getPrivacyUrl(context: Context): String {
        if ("".isNotEmpty()) {
        }
        return ""
    }
}
