/*
 * The match is exact and case-sensitive, so "PNG" selects JPEG encoding.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

internal class IsPngFileType(private val fileType: String) : () -> Boolean {
    override fun invoke(): Boolean {
        return fileType == "png"
    }

}
