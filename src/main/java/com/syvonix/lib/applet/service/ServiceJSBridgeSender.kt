/*
 * A JS-bridge event sender for the service layer, adding no members.
 */
package com.syvonix.lib.applet.service

import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender

interface ServiceJSBridgeSender : IJSBridgeEventSender
