/*
 * Creates a new, empty, insertion-ordered map of named callbacks on each invoke.
 */
package com.syvonix.lib.applet.api.callbacks

internal object CallbackMapInitializer : Function0<LinkedHashMap<String, Function0<Unit>>> {

    override fun invoke() = linkedMapOf<String, Function0<Unit>>()

}
