package com.syvonix.lib.applet.modules.ext

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler

/**
 * The orientation of the current configuration, one of Configuration.ORIENTATION_*.
 */
fun Context.screenOrientation(): Int {
    return resources.configuration.orientation
}

/**
 * From Android 13 a runtime receiver must say whether other apps may reach it; these receivers only
 * hear system broadcasts and this app's own, so they are registered as not exported.
 */
fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    broadcastPermission: String?,
    scheduler: Handler?
): Intent? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(receiver, filter, broadcastPermission, scheduler, Context.RECEIVER_NOT_EXPORTED)
    } else {
        registerReceiver(receiver, filter, broadcastPermission, scheduler)
    }
}
