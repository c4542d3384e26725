package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A Long property kept in SharedPreferences under [key], so its value outlives the process.
 * Reads give [defaultValue] until something is written.
 */
class PersistentLong(
    context: Context,
    private val key: String,
    private val defaultValue: Long
) : ReadWriteProperty<Any?, Long> {

    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override fun getValue(thisRef: Any?, property: KProperty<*>): Long {
        return preferences.getLong(key, defaultValue)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "fin_applet_persistent_values"
    }
}
