package com.syvonix.lib.applet.main.state

/**
 * The state a page error came from, for the page error state to return to.
 */
class PreState(val state: BaseApplet?)
