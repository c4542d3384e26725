/*
 * Increments a shared IntRef on each call and fires the callback with true when the count reaches
 * total.
 */
package com.syvonix.lib.applet.packages

import kotlin.jvm.internal.Ref

internal class CountdownAction(
    private val counter: Ref.IntRef,
    private val total: Int,
    private val callback: (Boolean, Any?, Any?) -> Unit
) {

    // Fires the callback once the shared counter reaches the expected total
    fun countDown() {
        counter.element++
        if (counter.element == total) {
            callback(true, null, null)
        }
    }
}
