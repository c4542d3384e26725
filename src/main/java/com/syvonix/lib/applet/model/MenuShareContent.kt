package com.syvonix.lib.applet.model

/**
 * Content handed to the host's share handler when the menu's share item is chosen.
 */
class MenuShareContent
