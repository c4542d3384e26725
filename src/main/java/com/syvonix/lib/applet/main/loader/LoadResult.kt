/*
 * Holds optional data and error; hasData checks only data and ignores error.
 */
package com.syvonix.lib.applet.main.loader

open class LoadResult<T, E>(
        val data: T?,
        val error: E?
) {
    fun hasData() = data != null

    companion object
}
