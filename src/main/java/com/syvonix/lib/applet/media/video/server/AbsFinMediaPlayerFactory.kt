package com.syvonix.lib.applet.media.video.server

/** Makes the media player engine the player service plays with. */
abstract class AbsFinMediaPlayerFactory<T : AbsFinMediaPlayer> {

    abstract fun createPlayer(): T
}
