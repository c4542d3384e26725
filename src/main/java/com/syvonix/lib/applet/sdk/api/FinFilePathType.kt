package com.syvonix.lib.applet.sdk.api

/**
 * Kinds of finfile path: the user directory (finfile://usr/), temporary files (finfile://tmp_)
 * and stored files (finfile://store_).
 */
enum class FinFilePathType {
    USR,
    TMP,
    STORE
}
