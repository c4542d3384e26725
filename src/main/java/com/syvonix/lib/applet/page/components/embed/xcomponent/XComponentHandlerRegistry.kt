/*
 * Keeps handlers under string keys, builds new ones by reflection from a class name, and destroys
 * a handler's view when it is removed.
 */
package com.syvonix.lib.applet.page.components.embed.xcomponent

class XComponentHandlerRegistry {
    private val handlers: MutableMap<String, AppletXComponentHandler> = mutableMapOf()

    fun createHandler(className: String?): AppletXComponentHandler? {
        if (className == null) {
            return null
        }
        return try {
            // Needs a public no-argument constructor; a missing class, a failed constructor or a
            // class that is not an AppletXComponentHandler all return null.
            Class.forName(className).newInstance() as AppletXComponentHandler
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getHandler(key: String): AppletXComponentHandler? {
        return handlers[key]
    }

    fun removeHandler(key: String) {
        val handler = handlers.remove(key)
        // Reads the handler's lateinit fields, so removing one whose fields were never set throws.
        handler?.destroyXComponent(handler.xParams, handler.host.activity, handler.xComponentView)
    }

    fun putHandler(key: String, handler: AppletXComponentHandler) {
        handlers[key] = handler
    }

    fun clearHandlers() {
        // Keys are copied first because removeHandler changes the map while this loop runs.
        handlers.keys.toList().forEach {
            removeHandler(it)
        }
        handlers.clear()
    }
}
