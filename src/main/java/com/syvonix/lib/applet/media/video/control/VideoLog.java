/*
 * Logging hook whose log method discards every message.
 */
package com.syvonix.lib.applet.media.video.control;

public class VideoLog {

    public static void log(String msg) {
        // 不输出日志
    }
}
