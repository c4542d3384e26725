/*
 * Converts any wheel value, including null, into the text shown for it.
 */
package com.syvonix.lib.applet.externallib.wheel.format

interface WheelTextFormatter {

    fun format(value: Any?): String

}
