package com.syvonix.lib.applet.modules.common

import com.google.gson.Gson

/**
 * The SDK's shared Gson.
 */
@get:JvmName("gSon")
val gSon: Gson = Gson()

fun getGSon(): Gson = gSon
