/*
 * Holds a chosen image file and whether it exceeds 10 MiB.
 */
package com.syvonix.lib.applet.modules.feedback.chooseimage

import java.io.File

data class ImageChooseFile(val file: File, val isOver:Boolean)
