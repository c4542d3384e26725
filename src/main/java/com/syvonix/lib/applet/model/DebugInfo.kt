package com.syvonix.lib.applet.model

/**
 * Debug information a host attaches to a local-interface applet request; it is handed on to the
 * applet's FinAppInfo unread.
 */
class DebugInfo
