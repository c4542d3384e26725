package com.syvonix.lib.applet.model

/**
 * Style of an input's placeholder text.
 */
class PlaceholderStyle
