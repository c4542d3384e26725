/*
 * Singleton Anim using slide_in_right_back to enter and slide_out_left_back to exit; reverse
 * returns itself.
 */
package com.syvonix.lib.applet.anim

import com.syvonix.lib.applet.R

internal object ReverseSlideFromLeftToRightAnim : Anim() {
    override val enterAnim: Int = R.anim.slide_in_right_back
    override val exitAnim: Int = R.anim.slide_out_left_back

    override fun reverse(): Anim {
        return this
    }
}
