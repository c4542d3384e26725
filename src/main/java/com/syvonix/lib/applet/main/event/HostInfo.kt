package com.syvonix.lib.applet.main.event

/**
 * Information about the host app given to the loader.
 */
class HostInfo
