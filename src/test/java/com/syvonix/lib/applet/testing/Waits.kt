package com.syvonix.lib.applet.testing

import android.os.Looper
import com.syvonix.lib.applet.interfaces.FinCallback
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper until [done] holds, for up to 10 s (answers come on worker threads). */
fun waitFor(done: () -> Boolean) {
    repeat(200) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** A callback that keeps its outcome: the result, or the error code and message. */
class Outcome<T> : FinCallback<T> {
    @Volatile var result: T? = null
    @Volatile var code: Int? = null
    @Volatile var message: String? = null
    @Volatile var done = false

    override fun onSuccess(result: T?) { this.result = result; done = true }
    override fun onError(code: Int, error: String?) { this.code = code; message = error; done = true }
    override fun onProgress(status: Int, info: String?) {}

    fun await(): Outcome<T> = apply { waitFor { done } }
}
