package com.syvonix.lib.applet.main.loader

open class Result2<T, E>(
        val data: T?,
        val error: E?
) {
    fun hasData() = data != null

    companion object
}
