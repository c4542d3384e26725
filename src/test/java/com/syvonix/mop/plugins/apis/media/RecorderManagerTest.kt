package com.syvonix.mop.plugins.apis.media

import android.Manifest
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** recorderManager through the service JS bridge: the recorder plug-in and the recorder stand-in. */
@RunWith(RobolectricTestRunner::class)
class RecorderManagerTest {

    private fun recorder(method: String, data: JSONObject? = null) =
        JSONObject().put("method", method).apply { if (data != null) put("data", data) }

    /** The capsule the recording indicator shows on (a page's navigation bar holds it; no page is loaded here). */
    private fun AppletScreen.withCapsule() = apply {
        activity.getHost().hostView.addView(CapsuleView(activity).apply { id = R.id.capsuleView })
    }

    private fun AppletScreen.allowRecording() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A microphone that delivers its silence in real time rather than all at once.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    Thread.sleep(20)
                    return sizeInBytes
                }
            }
        }
        AppletScopeManager(activity, "YOUR_APPLET_ID")
            .updateAppletScope(AppletScopeBean("scope.record", AppletScopeBean.Status.ALLOW))
    }

    /** The last onRecorderManager event the program sent to the service WebView. */
    private fun AppletScreen.lastEvent(): JSONObject {
        val script = shadowOf(serviceWebView).lastEvaluatedJavascript
        assertTrue(script, script.contains("onRecorderManager"))
        return JSONObject(script.substring(script.indexOf("{\"method\""), script.lastIndexOf("}") + 1))
    }

    @Test
    fun startWavThenStopSendsStartAndStopWithTheFile() {
        AppletScreen().withCapsule().use { screen ->
            screen.allowRecording()
            screen.call("recorderManager", recorder("start", JSONObject().put("format", "wav").put("sampleRate", 8000)))
            assertEquals("onStart", screen.lastEvent().getString("method"))
            assertEquals(RecordHelper.RecordState.RECORDING, RecordHelper.getInstance().state)

            // A second start while recording fails.
            screen.call("recorderManager", recorder("start", JSONObject().put("format", "wav")))
            val again = screen.lastEvent()
            assertEquals("onError", again.getString("method"))
            assertTrue(again.toString(), again.getJSONObject("data").getString("errMsg").contains("recording"))

            screen.call("recorderManager", recorder("stop"))
            screen.idle(2)
            val stop = screen.lastEvent()
            assertEquals("onStop", stop.getString("method"))
            val data = stop.getJSONObject("data")
            assertTrue(data.toString(), data.getString("tempFilePath").matches(Regex("finfile://tmp_record_.*\\.wav")))
            assertTrue(data.toString(), data.getLong("fileSize") >= 44)
            assertTrue(data.has("duration"))
            assertEquals(RecordHelper.RecordState.IDLE, RecordHelper.getInstance().state)
        }
    }

    @Test
    fun stopWhileIdleFails() {
        AppletScreen().withCapsule().use { screen ->
            screen.call("recorderManager", recorder("stop"))
            val event = screen.lastEvent()
            assertEquals("onError", event.getString("method"))
            assertEquals("operateRecorder:fail stop record fail", event.getJSONObject("data").getString("errMsg"))
        }
    }

    @Test
    fun unknownMethodFails() {
        AppletScreen().withCapsule().use { screen ->
            val answer = screen.call("recorderManager", recorder("rewind"))
            assertTrue(answer, answer!!.contains("recorderManager:fail"))
        }
    }
}
