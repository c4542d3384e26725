package com.syvonix.lib.applet.interfaces;

/**
 * The result of an asynchronous SDK call: one success or one error, with progress before it.
 */
public interface FinCallback<T> {

    void onSuccess(T result);

    void onError(int code, String error);

    void onProgress(int status, String info);
}
