package com.syvonix.lib.applet.rest.cookiejar.persistence

import android.content.Context

/**
 * The cookies kept for applets' requests: one SharedPreferences entry per cookie, under a key that
 * begins with the applet's id and "|".
 */
class AppletCookiePersistor(context: Context) {

    private val preferences =
        context.getSharedPreferences("applet_cookie_persistence", Context.MODE_PRIVATE)

    /** Forgets the cookies of every applet. */
    fun clear() {
        preferences.edit().clear().apply()
    }

    /** Forgets the cookies of one applet. */
    fun clearByAppId(appId: String) {
        val editor = preferences.edit()
        preferences.all.keys.filter { it.startsWith("$appId|") }.forEach { editor.remove(it) }
        editor.apply()
    }
}
