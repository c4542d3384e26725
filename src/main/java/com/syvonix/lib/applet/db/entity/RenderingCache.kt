/*
 * The rendered content cached for one page key.
 */
package com.syvonix.lib.applet.db.entity

data class RenderingCache(
    val id: String
)
