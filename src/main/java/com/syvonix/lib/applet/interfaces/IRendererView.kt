/*
 * Lets a renderer view take a rendering surface and later release it.
 */
package com.syvonix.lib.applet.interfaces

import android.view.Surface

interface IRendererView {
    fun setSurface(surface: Surface)
    fun destroySurface(surface: Surface)
}
