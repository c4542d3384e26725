package com.syvonix.lib.applet.modules.favorite.resp

/**
 * Answer to adding or removing a favourite; the call's success is all that is read.
 */
class AppletFavoriteStateChangeResp
