package com.syvonix.lib.applet.media.video;

parcelable PlayerConfig;
