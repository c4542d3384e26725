package com.syvonix.lib.applet.sdk.model

/**
 * Store answer to parsing a WeChat QR code into an applet, handed to the host unread.
 */
class ParsedAppletInfo
