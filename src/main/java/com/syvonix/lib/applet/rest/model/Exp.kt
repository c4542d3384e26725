package com.syvonix.lib.applet.rest.model

/**
 * The "exp" part of a gray version request; sent empty.
 */
class Exp
