/*
 * Merges requests that share a key: only the first runs its network call, and later ones wait in a
 * per-key list. Success ends the key and gives one result to every waiter; failure reports the
 * error to the failed request and passes the key to the next waiter. The lists are touched only
 * under a lock on this object, while callbacks run outside it.
 */
package com.syvonix.lib.applet.request.dedup

import com.syvonix.lib.applet.modules.log.FLog

object FinRequestManager {

    private const val TAG = "FinRequestManager"

    private val finRequestCache by lazy {
        HashMap<String, MutableList<FinRequest<*>>>()
    }

    /**
     * The caller that finds the key's list empty runs request() once; every other caller only
     * joins the list and waits for that outcome.
     */
    fun requestWithoutDuplicate(finRequest: FinRequest<*>, request: () -> Unit) {
        val key = finRequest.key
        val isFirstRequest = synchronized(FinRequestManager) {
            var requests = finRequestCache[key]
            if (requests == null) {
                requests = mutableListOf()
                finRequestCache[key] = requests
            }
            val isFirstRequest = requests.isEmpty()
            requests.add(finRequest)
            FLog.d(TAG, "requestWithoutDuplicate key:$key, isFirstRequest:$isFirstRequest, requests:$requests")
            return@synchronized isFirstRequest
        }
        if (isFirstRequest) {
            request()
        }
    }

    /**
     * With A, B and C on one key and A's call done, A's callback gets the result, then B and C,
     * sleeping intervalTime ms after each of them on this thread.
     */
    fun <T> onRequestSuccess(finRequest: FinRequest<T>, result: T, intervalTime: Long = 0) {
        FLog.d(TAG, "onRequestWithoutDuplicateSuccess finRequest:$finRequest")

        val key = finRequest.key

        val finRequests = synchronized(FinRequestManager) {
            val finRequests = finRequestCache[key]
            FLog.d(TAG, "onRequestWithoutDuplicateSuccess finRequests:$finRequests")
            if (!finRequests.isNullOrEmpty()) {
                finRequests.remove(finRequest)
            }
            // Dropping the key here means a later request with this key starts a fresh call
            // instead of joining.
            finRequestCache.remove(key)
            FLog.d(TAG, "onRequestWithoutDuplicateSuccess finRequestCache:$finRequestCache")
            return@synchronized finRequests
        }

        finRequest.callback?.onSuccess(result)
        finRequests?.forEach {
            (it as FinRequest<T>).callback?.onSuccess(result)
            if (intervalTime > 0) {
                try {
                    Thread.sleep(intervalTime)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        finRequests?.clear()
    }

    /**
     * Without nextRequest, failure cascades: A gets the error, then B is failed recursively, then
     * C, and the key is removed once its list is empty.
     */
    fun <T> onRequestFailure(code: Int, error: String, finRequest: FinRequest<T>, nextRequest: ((finRequest: FinRequest<T>) -> Unit)? = null) {
        FLog.d(TAG, "onRequestWithoutDuplicateFailure finRequest:$finRequest")

        val key = finRequest.key

        val nextFinRequest = synchronized(FinRequestManager) {
            val finRequests = finRequestCache[key]
            FLog.d(TAG, "onRequestWithoutDuplicateFailure finRequests:$finRequests")
            if (!finRequests.isNullOrEmpty()) {
                finRequests.remove(finRequest)
            }
            if (finRequests.isNullOrEmpty()) {
                finRequestCache.remove(key)
                return@synchronized null
            } else {
                // The key stays cached while waiters remain, so newcomers keep joining rather than
                // starting their own call.
                val nextFinRequest = finRequests[0] as? FinRequest<T>
                FLog.d(TAG, "onRequestWithoutDuplicateFailure nextFinRequest:$nextFinRequest")
                return@synchronized nextFinRequest
            }
        }

        finRequest.callback?.onError(code, error)
        nextFinRequest?.apply {
            nextRequest?.invoke(this) ?: run {
                onRequestFailure(code, error, this)
            }
        }
    }
}
