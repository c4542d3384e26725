package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

/**
 * True when every one of the permissions is granted.
 */
fun Context.isPermissionGranted(vararg permissions: String): Boolean {
    return permissions.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }
}

/**
 * Asks for the runtime permissions that are not granted yet; the outcome goes to the handlers set
 * on the returned request, once [PermissionRequest.go] is called.
 */
fun Context.askForPermissions(vararg permissions: String): PermissionRequest {
    return PermissionRequest(this, arrayOf(*permissions))
}

fun askForPermissions(activity: Activity, vararg permissions: String): PermissionRequest {
    return activity.askForPermissions(*permissions)
}

fun Activity.checkPermissions(
    vararg permissions: String,
    onSuccess: () -> Unit,
    onRationale: (Array<String>) -> Unit,
    onDisabledRequest: () -> Unit
) {
    askForPermissions(*permissions)
        .onGranted(onSuccess)
        .onDenied(onRationale)
        .onDisallowByApplet(onDisabledRequest)
        .go()
}

fun Activity.checkPermissions(
    permissions: Array<String>,
    granted: () -> Unit,
    denied: () -> Unit,
    disableNeverAsking: () -> Unit
) {
    askForPermissions(*permissions)
        .onGranted(granted)
        .onDenied { denied() }
        .onDisallowByApplet(disableNeverAsking)
        .go()
}
