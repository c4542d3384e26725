/*
 * Singleton Anim pairing scale_in on entry with slide_out_top on exit; reverse returns itself.
 */
package com.syvonix.lib.applet.anim

import com.syvonix.lib.applet.R

internal object ReverseSlideFromTopToBottomAnim : Anim() {
    override fun reverse(): Anim = this
    override val enterAnim: Int = R.anim.scale_in
    override val exitAnim: Int = R.anim.slide_out_top
}
