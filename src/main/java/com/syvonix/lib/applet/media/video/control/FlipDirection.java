/*
 * Flip directions with integer codes 1 to 4. fromValue maps a code back and falls back to
 * RIGHT_LEFT for anything else, such as 0 or 5.
 */
package com.syvonix.lib.applet.media.video.control;

public enum FlipDirection {
    RIGHT_LEFT(1),
    LEFT_RIGHT(2),
    UP_DOWN(3),
    DOWN_UP(4);

    public int value;

    FlipDirection(int value) {
        this.value = value;
    }

    public static FlipDirection fromValue(int value) {
        switch (value) {
            case 1:
                return RIGHT_LEFT;
            case 2:
                return LEFT_RIGHT;
            case 3:
                return UP_DOWN;
            case 4:
                return DOWN_UP;
            default:
                return RIGHT_LEFT;
        }
    }
}
