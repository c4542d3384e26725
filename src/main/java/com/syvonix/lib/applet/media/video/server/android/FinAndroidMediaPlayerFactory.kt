/*
 * Factory that builds a new FinAndroidMediaPlayer on each call, each with its own MediaPlayer.
 */
package com.syvonix.lib.applet.media.video.server.android

import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayerFactory

class FinAndroidMediaPlayerFactory : AbsFinMediaPlayerFactory<FinAndroidMediaPlayer>() {

    override fun createPlayer(): FinAndroidMediaPlayer {
        return FinAndroidMediaPlayer()
    }

}
