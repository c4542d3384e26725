package com.syvonix.lib.applet.api;

import android.content.Context;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/**
 * Base of the plug-in APIs, which are told the id of the applet that calls them.
 */
public abstract class AppletApi extends BaseApi {

    public AppletApi(Context context) {
        super(context);
    }

    @Override
    public abstract void invoke(String appId, String event, JSONObject param, ICallback callback);

    /**
     * A plug-in API cannot run without the applet id; the dispatcher calls
     * {@link #invoke(String, String, JSONObject, ICallback)}.
     */
    @Override
    public final void invoke(String event, JSONObject param, ICallback callback) {
        throw new UnsupportedOperationException("The api(" + event + ") needs the applet id");
    }
}
