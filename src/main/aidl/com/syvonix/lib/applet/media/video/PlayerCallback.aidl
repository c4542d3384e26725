package com.syvonix.lib.applet.media.video;

/** Told by the player service when a player has prepared its source. */
interface PlayerCallback {
    void onPrepared();
}
