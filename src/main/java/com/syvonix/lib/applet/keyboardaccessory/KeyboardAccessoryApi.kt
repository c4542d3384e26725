/*
 * Contract for keyboard accessories: command updates, value storage, lookup, visibility and count
 * queries, removal by id, and a destroy hook.
 */
package com.syvonix.lib.applet.keyboardaccessory

interface KeyboardAccessoryApi {
    fun updateAccessory(id: Int, cmd: String, params: String)
    fun removeAccessory(id: Long)
    fun putAccessoryValue(id: String, value: String)
    fun getAccessory(id: Long): KeyboardAccessoryView
    fun isAccessoryVisible(id: Long, sync: Int): Boolean
    fun onDestroy()
    fun setAccessoryValue(id: String, value: String)
    fun getAccessoryCount(): Int
}
