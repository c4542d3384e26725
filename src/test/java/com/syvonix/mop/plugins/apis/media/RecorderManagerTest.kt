/*
 * Drives the recorder APIs through the service JS bridge: recorderManager with a method and
 * optional data, and startRecord/stopRecord. Each test opens an AppletScreen, adds a CapsuleView,
 * grants the record permission and scope, and supplies a microphone that reads in real time.
 * Events reach the service WebView as onRecorderManager scripts. lastEvent() parses the last
 * evaluated script. events() parses every script logged by ScriptLogWebView, a static list shared
 * across tests, so tests that read it clear it first. Assertions cover event order, temp file
 * names and sizes, frame offsets and the first header bytes of the written file.
 */
package com.syvonix.mop.plugins.apis.media

import android.Manifest
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.lib.applet.testing.ScriptLogWebView
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowStatFs
import android.os.Environment
import android.net.Uri
import android.webkit.WebView
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import java.io.File
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** recorderManager and startRecord/stopRecord through the service JS bridge: the recorder plug-ins and the recorder stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLogWebView::class])
class RecorderManagerTest {

    /**
     * Builds {"method": method, "data": data}, leaving data out when null.
     */
    private fun recorder(method: String, data: JSONObject? = null) =
        JSONObject().put("method", method).apply { if (data != null) put("data", data) }

    /** The capsule the recording indicator shows on (a page's navigation bar holds it; no page is loaded here). */
    private fun AppletScreen.withCapsule() = apply {
        // The view needs R.id.capsuleView as its id.
        activity.getHost().hostView.addView(CapsuleView(activity).apply { id = R.id.capsuleView })
    }

    private fun AppletScreen.allowRecording() {
        // The permission is granted on the application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A microphone that delivers its silence in real time rather than all at once.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                /**
                 * Each read sleeps 20 ms and reports every requested byte as read.
                 */
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    Thread.sleep(20)
                    return sizeInBytes
                }
            }
        }
        // Stores scope.record as allowed for the screen's default applet id.
        AppletScopeManager(activity, "YOUR_APPLET_ID")
            .updateAppletScope(AppletScopeBean("scope.record", AppletScopeBean.Status.ALLOW))
    }

    /** The last onRecorderManager event the program sent to the service WebView. */
    private fun AppletScreen.lastEvent(): JSONObject {
        // Only the last script is kept by the shadow, so this must be read right after the call
        // whose event it checks.
        val script = shadowOf(serviceWebView).lastEvaluatedJavascript
        assertTrue(script, script.contains("onRecorderManager"))
        // Cuts from the first {"method" to the last brace, so the event JSON must begin with its
        // method key.
        return JSONObject(script.substring(script.indexOf("{\"method\""), script.lastIndexOf("}") + 1))
    }

    /** Every onRecorderManager event sent so far, in order. */
    private fun events(): List<JSONObject> = ScriptLogWebView.scripts.filter { it.contains("'onRecorderManager',") }
        .map { JSONObject(it.substring(it.indexOf("'onRecorderManager',") + 20, it.lastIndexOf("}") + 1)) }

    private fun AppletScreen.tempFile(finfile: String) =
        File(AppletTempDirProvider.createByAppConfig(activity, activity.getHost().appConfig).getDirForWrite(), finfile.removePrefix("finfile://"))

    @Test
    fun pcmRecordingPausesResumesAndHandsItsFramesToJs() {
        // The log is static and shared with other tests, so it starts empty here.
        ScriptLogWebView.scripts.clear()
        AppletScreen().withCapsule().use { screen ->
            screen.allowRecording()
            // The frames are cached within half the data partition's free space (Robolectric's is empty).
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 shl 20, 1 shl 20, 1 shl 20)
            // 1 KB frames at 8 kHz mono 16-bit are rounded up to whole seconds: 16000 bytes.
            screen.call("recorderManager", recorder("start", JSONObject().put("format", "pcm").put("numberOfChannels", 1).put("frameSize", 1)))
            // Records for a second so frames exist before the pause.
            screen.idle(1)
            screen.call("recorderManager", recorder("pause"))
            // The state is read right after the call, so the pause must take effect before call
            // returns.
            assertEquals(RecordHelper.RecordState.PAUSE, RecordHelper.getInstance().state)
            screen.call("recorderManager", recorder("resume"))
            assertEquals(RecordHelper.RecordState.RECORDING, RecordHelper.getInstance().state)
            screen.idle(1)
            screen.call("recorderManager", recorder("stop"))
            // Gives the stop time to write the file and send the last frame and onStop.
            screen.idle(3)

            val events = events()
            // Frame events interleave with the control events; once they are filtered out, the
            // rest must come in this order.
            assertEquals(listOf("onStart", "onPause", "onResume", "onStop"), events.map { it.getString("method") }.filter { it != "onFrameRecorded" })
            val stop = events.last { it.getString("method") == "onStop" }.getJSONObject("data")
            assertTrue(stop.toString(), stop.getString("tempFilePath").matches(Regex("finfile://tmp_record_.*\\.pcm")))
            // The frames follow one another through the whole recording; only the last may be shorter or longer.
            val frames = events.filter { it.getString("method") == "onFrameRecorded" }.map { it.getJSONObject("data") }
            // At least two frames, so the offset chain is actually tested.
            assertTrue(frames.toString(), frames.size >= 2)
            var offset = 0L
            frames.forEachIndexed { i, frame ->
                val url = Uri.parse(frame.getString("url"))
                // Each frame starts where the previous ended: 0, 16000, 32000 and so on.
                assertEquals(offset, url.getQueryParameter("offset")!!.toLong())
                // Only the final frame is flagged as last.
                assertEquals(i == frames.lastIndex, frame.getBoolean("isLastFrame"))
                val size = url.getQueryParameter("frameSize")!!.toLong()
                if (i < frames.lastIndex) assertEquals(16000L, size)
                offset += size
            }
            // The summed frame sizes must equal both the reported fileSize and the file's length
            // on disk.
            assertEquals(stop.getLong("fileSize"), offset)
            assertEquals(stop.getLong("fileSize"), screen.tempFile(stop.getString("tempFilePath")).length())
        }
    }

    @Test
    fun aacRecordingWritesAdtsFrames() {
        // Robolectric has no AAC encoder: one that hands its input on stands in for the device's.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        AppletScreen().withCapsule().use { screen ->
            screen.allowRecording()
            screen.call("recorderManager", recorder("start", JSONObject().put("format", "aac")))
            screen.idle(1)
            screen.call("recorderManager", recorder("stop"))
            screen.idle(3)
            val stop = screen.lastEvent().getJSONObject("data")
            assertTrue(stop.toString(), stop.getString("tempFilePath").matches(Regex("finfile://tmp_record_.*\\.aac")))
            val bytes = screen.tempFile(stop.getString("tempFilePath")).readBytes()
            // More than the 7 bytes of an ADTS header without CRC.
            assertTrue(bytes.size > 7)
            // and 0xFF reads the signed byte as 0..255; 0xFF then 0xF1 is the ADTS sync word with
            // MPEG-4 and no CRC.
            assertEquals(0xFF, bytes[0].toInt() and 0xFF)
            assertEquals(0xF1, bytes[1].toInt() and 0xFF)
        }
    }

    @Test
    fun startRecordAnswersAnMp3FileWhenStopped() {
        ScriptLogWebView.scripts.clear()
        AppletScreen().withCapsule().use { screen ->
            screen.allowRecording()
            screen.call("startRecord")   // callback 1: answered when the recording ends
            // Recording has already started by the time startRecord's call returns.
            assertEquals(RecordHelper.RecordState.RECORDING, RecordHelper.getInstance().state)
            screen.call("stopRecord")   // callback 2: answered at once
            screen.idle(3)
            // Callback 2 is stopRecord's and must report stopRecord:ok.
            assertTrue(ScriptLogWebView.scripts.any { it.contains("invokeCallbackHandler(2,") && it.contains("stopRecord:ok") })
            val answer = ScriptLogWebView.scripts.last { it.contains("invokeCallbackHandler(1,") }
            // The result JSON is taken from the first to the last brace of callback 1's script.
            val path = JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1)).getString("tempFilePath")
            assertTrue(path, path.matches(Regex("finfile://tmp_record_.*\\.mp3")))
            // An MPEG audio frame header starts the file.
            val bytes = screen.tempFile(path).readBytes()
            assertTrue(bytes.size > 100)
            assertEquals(0xFF, bytes[0].toInt() and 0xFF)
            // Masking with 0xE0 keeps the top three bits, which with the 0xFF byte make the 11-bit
            // MPEG frame sync.
            assertEquals(0xE0, bytes[1].toInt() and 0xE0)
        }
    }

    @Test
    fun startWavThenStopSendsStartAndStopWithTheFile() {
        AppletScreen().withCapsule().use { screen ->
            screen.allowRecording()
            screen.call("recorderManager", recorder("start", JSONObject().put("format", "wav").put("sampleRate", 8000)))
            // onStart must already be the last script when the call returns.
            assertEquals("onStart", screen.lastEvent().getString("method"))
            assertEquals(RecordHelper.RecordState.RECORDING, RecordHelper.getInstance().state)

            // A second start while recording fails.
            screen.call("recorderManager", recorder("start", JSONObject().put("format", "wav")))
            val again = screen.lastEvent()
            assertEquals("onError", again.getString("method"))
            // The error text must mention recording.
            assertTrue(again.toString(), again.getJSONObject("data").getString("errMsg").contains("recording"))

            screen.call("recorderManager", recorder("stop"))
            screen.idle(2)
            val stop = screen.lastEvent()
            assertEquals("onStop", stop.getString("method"))
            val data = stop.getJSONObject("data")
            assertTrue(data.toString(), data.getString("tempFilePath").matches(Regex("finfile://tmp_record_.*\\.wav")))
            // At least the 44 bytes of a canonical WAV header.
            assertTrue(data.toString(), data.getLong("fileSize") >= 44)
            assertTrue(data.has("duration"))
            // The helper is back to IDLE after the stop.
            assertEquals(RecordHelper.RecordState.IDLE, RecordHelper.getInstance().state)
        }
    }

    @Test
    fun stopWhileIdleFails() {
        AppletScreen().withCapsule().use { screen ->
            screen.call("recorderManager", recorder("stop"))
            val event = screen.lastEvent()
            assertEquals("onError", event.getString("method"))
            // The error text carries the operateRecorder prefix, not recorderManager.
            assertEquals("operateRecorder:fail stop record fail", event.getJSONObject("data").getString("errMsg"))
        }
    }

    @Test
    fun unknownMethodFails() {
        AppletScreen().withCapsule().use { screen ->
            val answer = screen.call("recorderManager", recorder("rewind"))
            // An unknown method gets a recorderManager:fail answer, either synchronously or
            // through the callback script.
            assertTrue(answer, answer!!.contains("recorderManager:fail"))
        }
    }
}
