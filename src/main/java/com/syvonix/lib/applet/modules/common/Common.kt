@file:JvmName("CommonKt")
@file:JvmMultifileClass

package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.Gson

/**
 * The SDK's shared Gson.
 */
@get:JvmName("gSon")
val gSon: Gson = Gson()

fun getGSon(): Gson = gSon

/**
 * The Android release the device runs, such as "14".
 */
fun getAndroidSystemVersion(): String = Build.VERSION.RELEASE

/**
 * The signature-level permission that guards the SDK's own broadcasts, "<package>.permission.BROADCAST".
 * Null while the app's manifest does not declare it, so that senders and receivers then go
 * unguarded rather than never meeting.
 */
fun Context.broadcastPermission(): String? {
    val permission = "$packageName.permission.BROADCAST"
    return try {
        packageManager.getPermissionInfo(permission, 0)
        permission
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
