/*
 * Declares a marker interface with no members, so implementing it adds no behaviour.
 */
package com.syvonix.lib.applet.canvas3

interface CanvasMarker
