package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat

/**
 * One request for runtime permissions. Exactly one handler is called: onGranted when all are
 * granted, onDisallowByApplet when a denied permission may not be asked for any more (the user
 * chose not to be asked again, or the app cannot ask for it), onDenied with the denied ones
 * otherwise. A Context that is no Activity cannot ask, so what it lacks counts as denied.
 */
class PermissionRequest(private val context: Context, private val permissions: Array<String>) {

    private var granted: (() -> Unit)? = null

    private var denied: ((Array<String>) -> Unit)? = null

    private var disallowed: (() -> Unit)? = null

    fun onGranted(action: () -> Unit): PermissionRequest {
        granted = action
        return this
    }

    fun onDenied(action: (Array<String>) -> Unit): PermissionRequest {
        denied = action
        return this
    }

    fun onDisallowByApplet(action: () -> Unit): PermissionRequest {
        disallowed = action
        return this
    }

    fun go() {
        val missing = permissions.filter { !context.isPermissionGranted(it) }.toTypedArray()
        if (missing.isEmpty()) {
            granted?.invoke()
            return
        }
        val activity = context as? Activity
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            denied?.invoke(missing)
            return
        }
        PermissionFragment.request(activity, missing) { results ->
            onResult(activity, missing, results)
        }
    }

    private fun onResult(activity: Activity, asked: Array<String>, results: IntArray) {
        val refused = asked.filterIndexed { i, _ ->
            results.getOrNull(i) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        when {
            refused.isEmpty() -> granted?.invoke()
            refused.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } ->
                disallowed?.invoke()
            else -> denied?.invoke(refused)
        }
    }
}
