/*
 * A JS engine type for the service, adding nothing beyond IJSEngine.
 */
package com.syvonix.lib.applet.service

interface ServiceJSEngine : IJSEngine {
}
