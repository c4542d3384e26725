/*
 * Returns the result of MenuButtonListApi's icon loading to the UI thread. It keeps the click's
 * app info, params, caller callback and stored menu callback. A bitmap posts BitmapSuccessRunnable
 * to forward the click with that icon; an error posts FailureRunnable to fail the call. Progress
 * reports are ignored.
 */
package com.syvonix.lib.applet.api.misc2;

import android.graphics.Bitmap;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;

import kotlin.jvm.functions.Function5;

import org.json.JSONObject;

class ImageCallbackAdapter implements FinCallback<Bitmap> {
    final MenuButtonListApi menuApi;
    final FinAppInfo appInfo;
    final JSONObject params;
    final ICallback callback;
    /**
     * The one-shot click callback taken from MoreMenuCallbackStore, or null.
     */
    final Function5 menuCallback;

    ImageCallbackAdapter(MenuButtonListApi menuApi, FinAppInfo appInfo,
                         JSONObject params, ICallback callback,
                         Function5 menuCallback) {
        this.menuApi = menuApi;
        this.appInfo = appInfo;
        this.params = params;
        this.callback = callback;
        this.menuCallback = menuCallback;
    }

    @Override
    public void onSuccess(final Bitmap result) {
        menuApi.activity.runOnUiThread(new BitmapSuccessRunnable(this, result));
    }

    @Override
    public void onProgress(int progress, String tips) {

    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        menuApi.activity.runOnUiThread(new FailureRunnable(this));
    }
}
