package com.syvonix.lib.applet.utils

import java.util.concurrent.Future
import com.syvonix.lib.applet.modules.ext.runAsync as runInBackground

/**
 * A block to run off the main thread, with its result or error handed to the callbacks set here.
 * Nothing runs before start(); the work goes through modules.ext runAsync (TaskExecutor), and the
 * callbacks are called on that worker thread. Exactly one of them is called.
 */
class AsyncTask<T> internal constructor(private val task: WorkerScope.() -> T) {

    private var successCallback: ((T) -> Unit)? = null
    private var errorCallback: ((Throwable) -> Unit)? = null

    fun onSuccess(callback: (T) -> Unit): AsyncTask<T> {
        successCallback = callback
        return this
    }

    fun onError(callback: (Throwable) -> Unit): AsyncTask<T> {
        errorCallback = callback
        return this
    }

    fun start(): Future<Unit> {
        return runInBackground { _ ->
            val result = try {
                task(WorkerScope())
            } catch (t: Throwable) {
                errorCallback?.invoke(t)
                return@runInBackground
            }
            successCallback?.invoke(result)
        }
    }
}

fun <T> runAsync(task: WorkerScope.() -> T): AsyncTask<T> = AsyncTask(task)

/**
 * The same background task as [runAsync], under the name some callers use.
 */
object Async {
    fun <T> submit(task: WorkerScope.() -> T): AsyncTask<T> = runAsync(task)
}

/**
 * The same background task as [runAsync], under the name some callers use.
 */
object Workers {
    fun <T> runAsync(task: WorkerScope.() -> T): AsyncTask<T> = com.syvonix.lib.applet.utils.runAsync(task)
}
