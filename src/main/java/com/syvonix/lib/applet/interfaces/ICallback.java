package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import com.syvonix.lib.applet.model.Event;

import org.json.JSONObject;

/**
 * The reply channel of one JS API call. An API answers exactly once, through onSuccess or one of
 * the onFail forms; a null or errMsg-less result is completed by the callback the dispatcher hands
 * in, which knows the event it answers.
 */
public interface ICallback {

    void onSuccess(JSONObject result);

    void onFail(JSONObject result);

    void onFail();

    /**
     * @deprecated a cancel is reported as a failure: use {@code cancelAsFail()}.
     */
    @Deprecated
    void onCancel();

    /**
     * @deprecated a cancel is reported as a failure: use {@code cancelAsFail()}.
     */
    @Deprecated
    void onCancel(JSONObject result);

    /**
     * Starts an activity on behalf of the API.
     */
    void startActivity(Intent intent);

    /**
     * Starts an activity whose result comes back to the calling API's onActivityResult with this
     * callback.
     */
    void startActivityForResult(Intent intent, int requestCode);

    /**
     * The event this callback answers.
     */
    Event getEvent();
}
