package com.syvonix.lib.applet.sdk.model

/**
 * Store answer to an applet search, handed to the host unread.
 */
class SearchAppletResponse
