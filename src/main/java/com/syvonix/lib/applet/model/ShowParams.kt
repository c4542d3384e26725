package com.syvonix.lib.applet.model

/**
 * Parameters shared by showing an input or a textarea; inputId is the page's id of the field.
 */
open class ShowParams(
    val inputId: Long?
) {
    /** The editor's text, placeholder, kind and look as the page sends them; null leaves a setting as it is. */
    var value: String? = null
    var placeholder: String? = null
    var type: String? = null
    var password: Boolean? = null
    var maxLength: Int? = null
    var confirmType: String? = null
    var confirmHold: Boolean? = null
    var focus: Boolean? = null
    var style: Style? = null

    /** Position and size in dp within the page, font size in dp, color as #rrggbb. */
    class Style(
        val left: Float?, val top: Float?, val width: Float?, val height: Float?,
        val fontSize: Float?, val color: String?, val textAlign: String?
    )
}
