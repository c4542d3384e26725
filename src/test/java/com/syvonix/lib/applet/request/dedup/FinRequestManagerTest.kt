/*
 * Checks that FinRequestManager.requestWithoutDuplicate runs the request block once when eight
 * FinRequests with one key arrive together. One onRequestSuccess then delivers the result to every
 * caller's callback. After that the key is free again. A latch releases the eight pool threads at
 * once to make the calls overlap, and the block records each run and the request it ran for.
 */
package com.syvonix.lib.applet.request.dedup

import com.syvonix.lib.applet.interfaces.FinCallback
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class FinRequestManagerTest {

    private class RecordingCallback : FinCallback<String> {
        /**
         * A synchronized list, since callbacks may be called from threads other than the test's.
         */
        val results: MutableList<String> = Collections.synchronizedList(mutableListOf())
        override fun onSuccess(result: String) { results.add(result) }
        override fun onError(code: Int, error: String) {}
        override fun onProgress(status: Int, info: String) {}
    }

    private val okRequest = Request.Builder().url("https://example.invalid/framework.zip").build()

    @Test
    fun concurrentIdenticalRequestsRunOnceAndEveryCallbackGetsTheResult() {
        val key = "store-framework-1"
        val callers = 8
        val runs = AtomicInteger()
        val running = mutableListOf<FinRequest<String>>()
        val callbacks = List(callers) { RecordingCallback() }
        // Holds every worker until all are queued, so the eight calls overlap.
        val start = CountDownLatch(1)
        val pool = Executors.newFixedThreadPool(callers)
        callbacks.forEach { callback ->
            pool.execute {
                start.await()
                val finRequest = FinRequest(key, okRequest, callback)
                FinRequestManager.requestWithoutDuplicate(finRequest) {
                    runs.incrementAndGet()
                    // The block may run on any pool thread, so the shared list is guarded;
                    // running.single() later also asserts exactly one entry.
                    synchronized(running) { running.add(finRequest) }
                }
            }
        }
        start.countDown()
        pool.shutdown()
        // Waits up to 10 s; a timeout is not checked here and shows up as a wrong count.
        pool.awaitTermination(10, TimeUnit.SECONDS)

        assertEquals(1, runs.get())
        // Completing the one running request must reach all eight callbacks, including the seven
        // whose requests never ran, each exactly once.
        FinRequestManager.onRequestSuccess(running.single(), "done")
        callbacks.forEach { assertEquals(listOf("done"), it.results) }

        // The finished key is released, so the next identical request runs again.
        FinRequestManager.requestWithoutDuplicate(FinRequest(key, okRequest, RecordingCallback())) {
            runs.incrementAndGet()
        }
        // The count rising from 1 to 2 shows the finished key was released.
        assertEquals(2, runs.get())
    }
}
