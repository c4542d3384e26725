package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

/**
 * A group of JS APIs registered under the names from {@link #apis()}. The dispatcher sends each
 * call to {@link #invoke(String, String, JSONObject, ICallback)} and forwards the page's lifecycle;
 * the lifecycle methods do nothing unless overridden.
 */
public interface IApi {

    String[] apis();

    void invoke(String event, JSONObject param, ICallback callback);

    /**
     * The form the dispatcher calls; APIs that need the applet id override it, the others receive
     * the call without it.
     */
    default void invoke(String appId, String event, JSONObject param, ICallback callback) {
        invoke(event, param, callback);
    }

    default void onCreate() {
    }

    default void onStart() {
    }

    default void onResume() {
    }

    default void onPause() {
    }

    default void onStop() {
    }

    default void onDestroy() {
    }

    default void onNewIntent(Intent intent) {
    }

    default void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
    }
}
