package com.syvonix.lib.applet.api;

import android.content.Context;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the APIs with synchronous events, whose reply is the returned JSON text instead of a
 * callback. The dispatcher sends the synchronous names to {@link #invoke(String, JSONObject)}.
 */
public abstract class SyncApi extends BaseApi {

    public SyncApi(Context context) {
        super(context);
    }

    /**
     * Runs a synchronous event and returns its reply as JSON text.
     */
    public abstract String invoke(String event, JSONObject param);

    /**
     * An asynchronous call of a synchronous event gets the same reply through the callback.
     */
    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        String result = invoke(event, param);
        if (result == null) {
            callback.onFail();
            return;
        }
        try {
            callback.onSuccess(new JSONObject(result));
        } catch (JSONException e) {
            callback.onFail(CallbackHandlerKt.apiFail(event, e));
        }
    }

    /**
     * {"errMsg": "<event>:ok"}, to which the caller adds its data.
     */
    public JSONObject getSuccessRes(String event) {
        return CallbackHandlerKt.apiOk(event);
    }

    /**
     * The text of {"errMsg": "<event>:fail <msg>"}.
     */
    public String getFailureRes(String event, String msg) {
        return CallbackHandlerKt.apiFailString(event, msg);
    }
}
