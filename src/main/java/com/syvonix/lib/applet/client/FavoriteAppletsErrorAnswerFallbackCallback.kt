package com.syvonix.lib.applet.client

/**
 * The fallback favourites request made after an error answer is handled like the one made after
 * a failure.
 */
internal typealias FavoriteAppletsErrorAnswerFallbackCallback = FavoriteAppletsFallbackCallback
