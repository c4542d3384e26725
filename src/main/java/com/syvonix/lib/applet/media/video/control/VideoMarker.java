/*
 * Marker interface; it declares no methods, so implementing it adds no behavior.
 */
package com.syvonix.lib.applet.media.video.control;

public interface VideoMarker {

}
