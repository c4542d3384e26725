/*
 * Supplies a fresh Matrix for the extra step ClipPathStep puts first.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Matrix

internal object ClipMatrixFactory : () -> Matrix {
    override fun invoke(): Matrix {
        return Matrix()
    }
}
