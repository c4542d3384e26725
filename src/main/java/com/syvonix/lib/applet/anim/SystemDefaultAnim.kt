/*
 * Singleton Anim whose enter and exit values are both -1; reverse returns itself.
 */
package com.syvonix.lib.applet.anim

object SystemDefaultAnim : Anim() {
    override fun reverse(): Anim {
        return this
    }

    override val enterAnim: Int = -1
    override val exitAnim: Int = -1
}
