package com.syvonix.lib.applet.script.provider

/** Names the scripts a JS engine can hand to a debugger, by id. */
interface ScriptSourceProvider {
    val ids: Collection<String>
}
