/*
 * Empty marker interface, implemented by GifImageView; it declares no members.
 */
package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library

interface GifDisplay
