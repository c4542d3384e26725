package com.syvonix.lib.applet.model

/**
 * Live player parameters of a native view, parsed from its params map and handed to the host's
 * player.
 */
class LivePlayerParams
