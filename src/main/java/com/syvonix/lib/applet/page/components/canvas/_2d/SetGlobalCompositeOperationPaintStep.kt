/*
 * Maps a canvas globalCompositeOperation name to an Android PorterDuff mode, wraps it in a
 * PorterDuffXfermode, and builds a draw step that sets it as the paint's xfermode.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.PorterDuff.Mode.*
import android.graphics.PorterDuffXfermode
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

class SetGlobalCompositeOperationPaintStep(private val outer: PaintFactoryScope) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            // optString yields an empty string when the argument is missing, and that matches no
            // branch below.
            val composite = data.optString(0)

            //copy对应android源码绘制时的 src_mode。
            val mode = when (composite) {
                "source-over" -> SRC_OVER //source-over（default	）。在现有的画布外部（源）图像等于现有（目标）画布的目标图像
                "source-in" -> SRC_IN //在现有的画布中显示源图像。只显示源图像与目标画布的重叠部分。目标画布的其他区域是透明的
                "source-atop" -> SRC_ATOP //在目标画布的顶部显示源图像。源与目标画布的重叠部分变得不透明。目标画布的剩余重叠被透明
                "source-out" -> SRC_OUT //显示源图像，在画布上是透明的
                "destination-over" -> DST_OVER //在现有画布下面绘制新图像的目标
                "destination-in" -> DST_IN //画布是透明的，除了源和目标的重叠，因为源图像本身满足条件，并且是不可见。
                "destination-atop" -> DST_ATOP //画布是透明的，除了源和目标的重叠。重叠是目标图像。
                "destination-out" -> DST_OUT //画布是透明的，除了源图像之外不绘制目标。
                "darken" -> DARKEN //保留两个重叠图像之间的最小通道值
                "lighten" -> LIGHTEN
                "lighter" -> ADD //同一个像素点颜色分量相加。一个像素点加另一个像素点应该是白色的
                "xor" -> XOR //画布是透明的，除了源图像和目标布图像不重叠之外。重叠则透明。（不同的情况下才展示，相同则透明）
                "overlay" -> OVERLAY
                "screen" -> SCREEN
                "multiply" -> MULTIPLY
                else -> SRC
            }
            PorterDuffXfermode(mode)
        }.onDraw { _, paint, mode ->
            paint.xfermode = mode
        }.createStep(outer.canvas2DContext)
    }
}
