package com.syvonix.lib.applet.anim

object NoneAnim : Anim() {
    /**
     * Both values are 0, which turns the transition off, and reversing returns the same object.
     */
    override val enterAnim: Int = 0
    override val exitAnim: Int = 0

    override fun reverse(): Anim {
        return this
    }
}
