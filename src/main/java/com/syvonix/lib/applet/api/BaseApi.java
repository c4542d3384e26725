package com.syvonix.lib.applet.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;


/**
 * Base of the JS APIs bound to a Context (the applet's activity). It is Java so that subclasses in
 * Kotlin may declare the overridden parameters nullable or not, as each needs.
 */
public abstract class BaseApi extends AbsApi {

    private final Context context;

    /**
     * Posts to the main thread, where replies that touch views are made.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    public BaseApi(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
