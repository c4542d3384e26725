/*
 * Supplies a new, empty HashSet of strings each time it is invoked.
 */
package com.syvonix.lib.applet.packages

internal object PendingNameSetSupplier : () -> HashSet<String> {
    override fun invoke(): HashSet<String> = HashSet()
}
