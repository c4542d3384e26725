/*
 * Script source provider that keeps one URL per script id in a map; its ids are a fixed list that
 * does not depend on the stored entries.
 */
package com.syvonix.lib.applet.script

import com.syvonix.lib.applet.script.provider.ScriptSourceProvider
import com.syvonix.lib.applet.service.j2v8.J2V8Engine

internal class ScriptUrlRegistry(j2v8Engine: J2V8Engine) : ScriptSourceProvider {

    private var putUrl = HashMap<String, String>()

    override val ids: Collection<String> = listOf("")

    fun putUrl(scriptId: String, url: String) {
        // A later call replaces any URL already stored for the same script id.
        putUrl[scriptId] = url
    }
}
