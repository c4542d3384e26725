package com.syvonix.xlog

/**
 * Log levels, from the most verbose to none: a level shows what is at it or above it.
 */
enum class XLogLevel {
    LEVEL_VERBOSE,
    LEVEL_DEBUG,
    LEVEL_INFO,
    LEVEL_WARNING,
    LEVEL_ERROR,
    LEVEL_NONE
}
