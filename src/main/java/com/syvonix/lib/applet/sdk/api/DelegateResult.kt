package com.syvonix.lib.applet.sdk.api

/**
 * Outcome of a network request the host ran in the SDK's place; anything but SUCCESS makes the
 * request fail with the host's error message.
 */
enum class DelegateResult {
    SUCCESS,
    FAILURE
}
