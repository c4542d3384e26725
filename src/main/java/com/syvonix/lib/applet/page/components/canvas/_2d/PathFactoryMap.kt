package com.syvonix.lib.applet.page.components.canvas._2d

/**
 * What the path command factories are made in: the context they make steps for.
 */
interface PathFactoryMap {
    val context: Canvas2DContext
}

typealias PathFactoryMapLambda = PathFactoryMap
