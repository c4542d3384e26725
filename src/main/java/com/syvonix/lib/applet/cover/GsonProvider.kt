/*
 * Supplies a new Gson instance each time this function object is invoked.
 */
package com.syvonix.lib.applet.cover

import com.google.gson.Gson

private object GsonProvider : () -> Gson {
    override fun invoke() = Gson()
}
