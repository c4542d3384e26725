package com.syvonix.lib.applet.widget

import android.content.Context
import android.widget.FrameLayout

/**
 * Base of the layers a page lays over its web view (canvases, WebRTC surfaces); children are
 * placed by their layout params.
 */
open class BaseLayout(context: Context) : FrameLayout(context)
