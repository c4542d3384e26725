/*
 * Holds a component's width and height in dp, compared by value.
 */
package com.syvonix.lib.applet.page.components.embed.xcomponent

data class XStyle(val width: Float, val height: Float)
