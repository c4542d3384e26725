package com.syvonix.lib.applet.canvas3

import java.util.HashMap

/**
 * Object exposed to the V8 runtime as `console`.
 */
class CanvasStore {

    /**
     * Backing map for the console object bound into V8; nothing in this class reads or writes it
     * yet.
     */
    private val _store = HashMap<String, String>()


    companion object CompanionMarker
}
