/*
 * Marker interface with no members, implemented by EventReporter.
 */
package com.syvonix.lib.applet.main.event

interface EventTracker {

}
