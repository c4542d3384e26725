/*
 * Supplies a fallback error text that names the exception class and ignores its String argument.
 */
package com.syvonix.lib.applet.api.canvas

class UnknownErrorMessage(private val error: Throwable) : Function1<String, String> {

    override fun invoke(p1: String): String {
        return "Unknown error(${error.javaClass.name})"
    }
}
