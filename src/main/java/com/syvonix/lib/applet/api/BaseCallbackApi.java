package com.syvonix.lib.applet.api;

import android.content.Context;
import android.content.Intent;

import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.model.Event;

import org.json.JSONObject;

/**
 * Base of the APIs that hand their reply on to helper classes: the callback of each call is
 * wrapped in an {@link ApiCallback} before it reaches {@link #onInvoke}.
 */
public abstract class BaseCallbackApi extends BaseApi {

    public BaseCallbackApi(Context context) {
        super(context);
    }

    public abstract void onInvoke(String event, JSONObject param, ApiCallback callback);

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        onInvoke(event, param, new ApiCallback(callback));
    }

    /**
     * The callback of one call, passed on to the helpers; every reply goes to the dispatcher's
     * callback it wraps.
     */
    public static class ApiCallback implements ICallback {

        private final ICallback callback;

        public ApiCallback(ICallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject result) {
            callback.onSuccess(result);
        }

        @Override
        public void onFail(JSONObject result) {
            callback.onFail(result);
        }

        @Override
        public void onFail() {
            callback.onFail();
        }

        @Deprecated
        @Override
        public void onCancel() {
            callback.onCancel();
        }

        @Deprecated
        @Override
        public void onCancel(JSONObject result) {
            callback.onCancel(result);
        }

        @Override
        public void startActivity(Intent intent) {
            callback.startActivity(intent);
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            callback.startActivityForResult(intent, requestCode);
        }

        @Override
        public Event getEvent() {
            return callback.getEvent();
        }
    }
}
