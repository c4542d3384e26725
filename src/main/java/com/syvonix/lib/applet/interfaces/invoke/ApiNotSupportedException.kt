/*
 * Thrown when no handler is registered for an event; the message names that event.
 */
package com.syvonix.lib.applet.interfaces.invoke

class ApiNotSupportedException(apiName: String) : RuntimeException("The api($apiName) not supported")
