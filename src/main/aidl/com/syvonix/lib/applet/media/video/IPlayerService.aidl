package com.syvonix.lib.applet.media.video;

import com.syvonix.lib.applet.media.video.IPlayer;

/** The player service: one player per applet, page and player id. */
interface IPlayerService {
    IPlayer getPlayer(String appId, int pageId, String playerId);
}
