/*
 * Exercises device, system and applet-level APIs through AppletScreen's service bridge. Each test
 * opens a screen, calls an API by name, and checks one or more outcomes. These are the JSON
 * answer, the intents the activity or application started, shadowed system services, or state the
 * API stored. The JSON answer is read directly for synchronous calls or cut out of a callback
 * script by answer. Some tests seed stored applet data with storeData before the screen opens, and
 * one reopens a screen from the restart intent the first screen started. The user profile test
 * swaps SDK config fields by reflection and puts the client's copy back afterwards.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Vibrator
import android.provider.Settings
import android.telephony.TelephonyManager
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.lib.applet.testing.storeData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkInfo
import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.storage.debug.AppletDebugConfig
import android.app.AlertDialog
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler
import org.robolectric.shadows.ShadowAlertDialog
import android.content.res.Configuration
import android.view.Surface
import com.syvonix.lib.applet.jsbridge.JsBridgeInterface
import com.syvonix.lib.applet.service.WebViewEngine

@RunWith(RobolectricTestRunner::class)
class DeviceApiTest {

    /** The JSON answer inside the program's callback script (or a synchronous answer). */
    private fun answer(script: String?): JSONObject {
        val text = script.orEmpty()
        // Takes the text from the first '{' to the last '}', so it works on a bare JSON answer and
        // on a callback script alike. A null script becomes empty, and substring(-1, 0) then
        // throws.
        return JSONObject(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1))
    }

    @Test
    fun systemInfoSyncAnswersTheDeviceAndWindow() {
        AppletScreen().use { screen ->
            val info = JSONObject(screen.call("getSystemInfoSync")!!)
            assertEquals("android", info.getString("platform"))
            assertEquals("Android 15", info.getString("system"))
            val metrics = screen.activity.resources.displayMetrics
            // screenWidth is in dp: the pixel width divided by the density, matched within 1.
            assertEquals(metrics.widthPixels / metrics.density, info.getDouble("screenWidth").toFloat(), 1f)
            assertTrue(info.getJSONObject("safeArea").getInt("height") > 0)
        }
    }

    @Test
    fun systemInfoAndTheOtherInfoCallsAnswer() {
        AppletScreen().use { screen ->
            assertEquals("android", answer(screen.call("getSystemInfo")).getString("platform"))
            // These APIs answer synchronously, and each answer's errMsg carries the API's own
            // name.
            for (api in listOf("getSystemSetting", "getDeviceInfo", "getAppBaseInfo", "getWindowInfo", "getAppAuthorizeSetting")) {
                assertEquals("$api:ok", JSONObject(screen.call(api)!!).getString("errMsg"))
            }
            val agent = screen.call("getRendererUserAgent")!!
            assertTrue(agent, agent.contains("getRendererUserAgent:ok"))
        }
    }

    @Test
    fun settingsScreensOpen() {
        AppletScreen().use { screen ->
            screen.call("openAppAuthorizeSetting")
            val app = shadowOf(screen.activity).nextStartedActivity
            // openAppAuthorizeSetting opens the app details settings screen for this package
            // through a package: URI.
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.action)
            assertEquals("package:${screen.activity.packageName}", app.dataString)
            screen.call("openSystemBluetoothSetting")
            assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(screen.activity).nextStartedActivity.action)
        }
    }

    @Test
    fun networkTypeIsWifiCellularOrNone() {
        AppletScreen().use { screen ->
            val manager = shadowOf(screen.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            fun type() = answer(screen.call("getNetworkType")).getString("networkType")
            // Each change to the shadow's active network changes what the next getNetworkType
            // reads.
            manager.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            // Wi-Fi gives wifi, a mobile network with the LTE subtype gives 4g, and no active
            // network gives none.
            assertEquals("wifi", type())
            manager.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED))
            assertEquals("4g", type())
            manager.setActiveNetworkInfo(null)
            assertEquals("none", type())
        }
    }

    @Test
    fun vibrateWithItsStrengthAndWithoutPermission() {
        AppletScreen().use { screen ->
            val vibrator = shadowOf(screen.activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
            // With VIBRATE denied, the call must fail with an unauthorized message that names the
            // permission.
            shadowOf(screen.activity.application).denyPermissions(Manifest.permission.VIBRATE)
            val refused = screen.call("vibrateShort", JSONObject().put("type", "heavy"))!!
            assertTrue(refused, refused.contains("vibrateShort:fail unauthorized android.permission.VIBRATE"))
            shadowOf(screen.activity.application).grantPermissions(Manifest.permission.VIBRATE)
            screen.call("vibrateShort", JSONObject().put("type", "light"))
            // Once the permission is granted, the shadow's last duration is 150 ms after
            // vibrateShort with type light and 400 ms after vibrateLong.
            assertEquals(150L, vibrator.milliseconds)
            screen.call("vibrateLong")
            assertEquals(400L, vibrator.milliseconds)
        }
    }

    @Test
    fun operateWXDataForAnotherApiFails() {
        AppletScreen().use { screen ->
            val answer = screen.call("operateWXData", JSONObject().put("data", JSONObject().put("api_name", "webapi_other")))
            assertTrue(answer, answer.orEmpty().contains("operateWXData:fail"))
        }
    }

    @Test
    fun phoneCallOpensTheDialerAndSmsTheComposer() {
        AppletScreen().use { screen ->
            screen.call("makePhoneCall", JSONObject().put("phoneNumber", "10086"))
            // The dial intent is read from the application's started activities, while the sms
            // intent is read from the activity's own.
            val dial = shadowOf(screen.activity.application).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL, dial.action)
            assertEquals("tel:10086", dial.dataString)
            val sent = screen.call("sendSms", JSONObject().put("phoneNumber", "10010").put("content", "hi"))!!
            assertTrue(sent, sent.contains("sendSms:ok"))
            val sms = shadowOf(screen.activity).nextStartedActivity
            assertEquals("smsto:10010", sms.dataString)
            // sendSms puts the content into the sms_body extra of an smsto: intent.
            assertEquals("hi", sms.getStringExtra("sms_body"))
        }
    }

    @Test
    fun restartWithAnEmptyPathFails() {
        AppletScreen().use { screen ->
            val answer = screen.call("restartMiniProgram", JSONObject().put("path", ""))
            // An empty path is refused with this exact quoted errMsg.
            assertTrue(answer, answer!!.contains("\"restartMiniProgram:fail invalid path\""))
        }
    }

    @Test
    fun restartWithAPathReopensTheScreenThere() {
        AppletScreen().use { screen ->
            screen.call("restartMiniProgram", JSONObject().put("path", "pages/b/b?x=1"))
            val restart = shadowOf(screen.activity).nextStartedActivity
            val info = JSONObject(restart.getStringExtra("EXTRA_FIN_APP_INFO")!!).getJSONObject("startParams")
            assertEquals("pages/b/b", info.getString("pageURL"))
            assertEquals("x=1", info.getString("launchParams"))
            // After starting the restart, the current activity finishes.
            assertTrue(screen.activity.isFinishing)
        }
    }

    @Test
    fun globalVariablesHoldTheLaunchOptions() {
        AppletScreen().use { screen ->
            val vars = JSONObject(screen.call("getGlobalVariables")!!)
            // _launchOption comes back as a JSON string, so it is parsed a second time to reach
            // path.
            assertEquals("pages/index/index", JSONObject(vars.getString("_launchOption")).getString("path"))
        }
    }

    @Test
    fun userKeyIsFetchedOnceWhileValidAndSm4Encrypts() {
        AppletScreen().use { screen ->
            val first = answer(screen.call("getLatestUserKey"))
            val second = answer(screen.call("getLatestUserKey"))
            // Both calls give the same encryptKey, and the server recorded only one request to
            // runtime/user-crypto-key, so the second call is answered without fetching again.
            assertEquals(first.getString("encryptKey"), second.getString("encryptKey"))
            assertEquals(1, screen.server.getRecords("runtime/user-crypto-key").size)
            val encrypted = answer(screen.call("sm4Encrypt", JSONObject().put("plainText", "abc")))
            assertNotEquals("abc", encrypted.getString("result"))
            // Without plainText, sm4Encrypt fails instead of encrypting an empty value.
            val empty = screen.call("sm4Encrypt", JSONObject())!!
            assertTrue(empty, empty.contains("sm4Encrypt:fail plainText is empty"))
        }
    }

    @Test
    fun nonBusinessDomainParamsNameTheApplet() {
        AppletScreen().use { screen ->
            val params = answer(screen.call("getNonBusinessDomainHtmlParams"))
            val info = screen.activity.getHost().finAppInfo
            // appName is the app title when it is set and not blank, and the appId otherwise; the
            // expected value is derived here the same way.
            assertEquals(info.appTitle?.takeIf { it.isNotBlank() } ?: info.appId, params.getString("appName"))
        }
    }

    @Test
    fun shareAppMessageCheckModeAnswersCancel() {
        AppletScreen().use { screen ->
            val answer = screen.call("shareAppMessage", JSONObject().put("isCheck", true))!!
            assertTrue(answer, answer.contains("shareAppMessage:fail cancel"))
        }
    }

    @Test
    fun enableDebugIsStoredAndTheAppletClosesToApplyIt() {
        AppletScreen().use { screen ->
            screen.call("setEnableDebug", JSONObject().put("enableDebug", true))
            // The flag is written to the applet's debug config as soon as the call returns.
            assertTrue(AppletDebugConfig(screen.activity, screen.activity.getHost().appId).isEnabled)
            screen.idle(2)
            // The screen finishes only after further idling.
            assertTrue(screen.activity.isFinishing)
        }
    }

    @Test
    fun gameOrientationIsSetOnTheScreen() {
        AppletScreen().use { screen ->
            val answer = screen.call("setDeviceOrientation", JSONObject().put("value", "landscape"))!!
            assertTrue(answer, answer.contains("setDeviceOrientation:ok"))
            // The value landscape maps to the sensor landscape orientation.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.activity.requestedOrientation)
        }
    }

    @Test
    fun aGameHearsTheDeviceTurnOnceItsServiceIsReadyAndReopensAfterARestart() {
        // Seeds the stored applet record with projectType 1. The same data is passed to both
        // screens so the reopened one reads it too.
        val data = storeData("applets/YOUR_APPLET_ID/applet.json") { put("projectType", 1) }
        val restart = AppletScreen(data = data).use { screen ->
            val bridge = shadowOf(screen.serviceWebView).getJavascriptInterface(WebViewEngine.JS_INTERFACE_NAME) as JsBridgeInterface
            bridge.publishHandler("custom_event_gameServiceReady", "{}", "[]")
            screen.idle()
            // Rotating the shadow display and passing a landscape configuration to the controller
            // must produce an onDeviceOrientationChange script naming landscape.
            shadowOf(screen.activity.windowManager.defaultDisplay).setRotation(Surface.ROTATION_90)
            screen.controller.configurationChange(Configuration(screen.activity.resources.configuration)
                .apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
            screen.idle()
            val event = shadowOf(screen.serviceWebView).lastEvaluatedJavascript
            assertTrue(event, event.contains("onDeviceOrientationChange") && event.contains("landscape"))
            screen.call("restartMiniProgram", JSONObject().put("path", "pages/index/index"))
            // The started restart intent is the value of the use block, and it is used to open the
            // second screen.
            shadowOf(screen.activity).nextStartedActivity
        }
        // Reopened as a game from the start: its orientation module starts with the screen.
        AppletScreen(startIntent = restart, data = data).use { screen ->
            assertTrue(screen.activity.supportFragmentManager.findFragmentByTag("com.syvonix.lib.applet.TAG_HOOKER") != null)
        }
    }

    @Test
    fun thePageOrientationOfAppJsonTurnsTheScreen() {
        // Sets window.pageOrientation in the stored app.json before the screen opens.
        val data = storeData("applets/YOUR_APPLET_ID/files/app.json") { getJSONObject("window").put("pageOrientation", "landscape") }
        AppletScreen(data = data).use { screen ->
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, screen.activity.requestedOrientation)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real font metrics
    fun textLineHeightGrowsWithTheFontAndAMissingFontFileFails() {
        AppletScreen().use { screen ->
            fun height(size: Int) = JSONObject(screen.call("getTextLineHeight", JSONObject().put("fontSize", size))!!).getString("data").toInt()
            assertTrue(height(32) > height(16))
            // A path with no font file behind it fails with a not-exists message.
            val font = screen.call("loadFontSync", JSONObject().put("path", "fonts/none.ttf"))!!
            assertTrue(font, font.contains("loadFontSync:fail Font file not exists"))
        }
    }

    /** The host app's profile source, named in the SDK config. */
    class ProfileHandler : IUserProfileHandler {
        /**
         * Answers at once with a nickname built from the applet's appId, so the assertion can tell
         * this handler's answer apart from any other.
         */
        override fun getUserProfileWithAppletInfo(context: Context, finAppInfo: FinAppInfo, callback: IUserProfileHandler.UserProfileCallback) =
            callback.onSuccess(JSONObject().put("nickName", "user of ${finAppInfo.appId}"))
    }

    @Test
    fun userProfileComesFromTheHostHandlerAndIsUnimplementedWithoutOne() {
        AppletScreen().use { screen ->
            fun allowed(): String? {
                screen.call("getUserProfile")   // asks the user first, every time
                // Allows the request by clicking the latest dialog's positive button, then idles
                // so the answer reaches the service WebView.
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                screen.idle()
                return shadowOf(screen.serviceWebView).lastEvaluatedJavascript
            }
            // With no handler class configured, the answer is unimplemented.
            assertTrue(allowed()!!.contains("getUserProfile:fail unimplemented"))
            val config = screen.activity.getHost().finAppConfig
            // Names ProfileHandler as the handler class by setting the declared field on the
            // host's config through reflection.
            FinAppConfig::class.java.getDeclaredField("getUserProfileHandlerClass").apply { isAccessible = true }
                .set(config, ProfileHandler::class.java.name)
            // The main process's copy, which the service reads (set by FinAppClient.init in an app).
            val mainConfig = FinAppClient::class.java.getDeclaredField("finAppConfig").apply { isAccessible = true }
            // Keeps the client's own config so the finally block can put it back for later tests.
            val before = mainConfig.get(FinAppClient)
            mainConfig.set(FinAppClient, config)
            try {
                val profile = allowed()!!
                assertTrue(profile, profile.contains("\"nickName\":\"user of ${screen.activity.getHost().appId}\""))
            } finally {
                mainConfig.set(FinAppClient, before)
            }
        }
    }
}
