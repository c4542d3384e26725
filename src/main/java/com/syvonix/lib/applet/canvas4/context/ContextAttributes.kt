package com.syvonix.lib.applet.canvas4.context

/**
 * The attributes a canvas rendering context was created with (getContextAttributes()).
 */
class ContextAttributes
