/*
 * Describes a video player identified by a player id that reports video width, height, duration
 * and current position. Nested listener interfaces carry its events, such as prepared, completion,
 * buffering percent, seek, progress, size change, screenshot, stop and error. Each listener
 * receives the player that raised the event.
 */
package com.syvonix.lib.applet.media.video.player;

import android.graphics.Bitmap;

public interface VideoPlayer {

    interface PreparedListener {
        void onPrepared(VideoPlayer player);
    }

    interface CompletionListener {
        void onCompletion(VideoPlayer player);
    }

    interface BufferingListener {
        void onBufferingUpdate(VideoPlayer player, int percent);
    }

    interface SeekListener {
        void onSeekComplete(VideoPlayer player, int current, int max);
    }

    interface ProgressListener {
        void onProgress(VideoPlayer player, int position);
    }

    interface VideoSizeListener {
        void onVideoSizeChanged(VideoPlayer player, int width, int height);
    }

    interface ScreenshotListener {
        void onScreenshot(VideoPlayer player, boolean isSucc, Bitmap bitmap);
    }

    interface StopListener {
        void onStop(VideoPlayer player);
    }

    interface ErrorListener {
        /**
         * what and extra are integer codes passed along with a message text.
         */
        void onError(VideoPlayer player, int what, int extra, String errMsg);
    }

    String getPlayerId();

    int getVideoWidth();

    int getVideoHeight();

    int getDuration();

    int getCurrentPosition();

}
