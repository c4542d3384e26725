/*
 * Singleton Anim pairing the scale_in enter and slide_out_bottom exit resources; reverse returns
 * itself.
 */
package com.syvonix.lib.applet.anim

import com.syvonix.lib.applet.R

internal object ReverseSlideFromBottomToTopAnim : Anim() {
    override fun reverse(): Anim = this
    override val enterAnim: Int = R.anim.scale_in
    override val exitAnim: Int = R.anim.slide_out_bottom
}
