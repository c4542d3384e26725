package com.syvonix.lib.applet.anim

/**
 * An activity transition: the enter and exit animation resources played when a screen opens, and
 * through reverse() the transition used on the way back.
 */
abstract class Anim {
    abstract val enterAnim: Int
    abstract val exitAnim: Int

    abstract fun reverse(): Anim
}
