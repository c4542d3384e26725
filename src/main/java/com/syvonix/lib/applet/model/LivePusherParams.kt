package com.syvonix.lib.applet.model

/**
 * Live pusher parameters of a native view, parsed from its params map and handed to the host's
 * pusher.
 */
class LivePusherParams
