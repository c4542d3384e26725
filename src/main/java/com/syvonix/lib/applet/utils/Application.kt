package com.syvonix.lib.applet.utils

import android.app.Application

/**
 * The running process's Application, as T, or null when it cannot be had (not started yet, or
 * not a T).
 */
@Suppress("UNCHECKED_CAST")
fun <T : Application> getApplication(): T? {
    return try {
        Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as? T
    } catch (e: Exception) {
        null
    }
}
