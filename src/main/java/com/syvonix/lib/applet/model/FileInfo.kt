package com.syvonix.lib.applet.model

/**
 * One media file chosen by a picker (the built-in one or a host's IMediaPickerAppletHandler).
 */
class FileInfo(
    /**
     * The absolute path of the chosen file on this device.
     */
    val path: String
)
