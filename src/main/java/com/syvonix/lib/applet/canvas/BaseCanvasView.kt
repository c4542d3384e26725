package com.syvonix.lib.applet.canvas

import android.content.Context
import android.view.View

/**
 * A view that is a canvas element; subclasses give the id and the style.
 */
abstract class BaseCanvasView(context: Context) : View(context), CanvasElement
