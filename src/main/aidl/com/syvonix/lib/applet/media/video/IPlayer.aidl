package com.syvonix.lib.applet.media.video;

import com.syvonix.lib.applet.media.video.PlayerCallback;
import com.syvonix.lib.applet.media.video.PlayerConfig;
import android.view.Surface;

/** One media player held by the player service. */
interface IPlayer {
    int getPageId();
    String getPlayerId();
    /** -1 error, 0 idle, 1 initialized, 2 preparing, 3 prepared, 4 started, 5 paused, 6 completed, 7 stopped. */
    int getState();
    void setup(in PlayerConfig config);
    /** Sets the source and prepares it; callback hears when it is prepared. */
    void prepare(String src, String title, PlayerCallback callback);
    void start();
    void pause();
    /** Plays again from the start. */
    void restart();
    void release();
    /** The surface the video is drawn on (null: none). */
    void setSurface(in Surface surface);
    void seekTo(int msec);
    int getCurrentPosition();
    int getDuration();
    void setSpeed(float speed);
    void stop();
    int getVideoWidth();
    int getVideoHeight();
}
