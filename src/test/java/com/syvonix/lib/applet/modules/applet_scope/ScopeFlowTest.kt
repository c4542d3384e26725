/*
 * Exercises the scope chain a scoped API call goes through, using getLocation on an AppletScreen.
 * Each call grants Android's location permissions, makes the call, and answers the scope dialog if
 * a button is given. It then feeds a network location fix and parses the JavaScript answer the
 * service WebView evaluated last. Stored statuses, read back through an AppletScopeManager for the
 * same applet id, show what was remembered. The count of shown dialogs shows whether a later call
 * asked again. The final test drives the settings screens, which write the same store.
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.LinearLayout
import android.widget.RadioGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean.Status
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.lib.applet.testing.storeData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The scope chain as a scoped API (getLocation) meets it, and the scope settings screens. */
@RunWith(RobolectricTestRunner::class)
class ScopeFlowTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The answer is the text between the first comma and the last closing parenthesis of the
     * script, so cb(7,{"a":1}) gives {"a":1}. A null script throws before parsing.
     */
    private fun answerOf(script: String?): JSONObject {
        requireNotNull(script)
        return JSONObject(script.substring(script.indexOf(',') + 1, script.lastIndexOf(')')))
    }

    /**
     * A new manager over the same applet id reads what the screen's code stored.
     */
    private fun scopes(context: Context) = AppletScopeManager(context, "YOUR_APPLET_ID")

    /** Calls getLocation; [dialogButton] answers the scope dialog if given; a network fix is sent. */
    private fun getLocation(screen: AppletScreen, dialogButton: Int? = null): JSONObject {
        // Android permissions are granted up front, so only the applet's own scope decision is
        // under test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Recording the last script before the call lets an unchanged script afterwards count as
        // no answer.
        val before = shadowOf(screen.serviceWebView).lastEvaluatedJavascript
        screen.call("getLocation", JSONObject())
        if (dialogButton != null) {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(dialogButton).performClick()
            screen.idle()
        }
        // The fix carries a current timestamp, and its latitude of 22.5 is the value the tests
        // look for in the answer.
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 22.5; longitude = 113.9; accuracy = 20f; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        screen.idle()
        val after = shadowOf(screen.serviceWebView).lastEvaluatedJavascript
        // No new script yields an empty object, so the caller's getDouble or getString then throws
        // and fails the test.
        return if (after == before) JSONObject() else answerOf(after)
    }

    @Test
    fun firstUseAsksAllowGoesOnAndIsRemembered() = AppletScreen().use { screen ->
        assertEquals(22.5, getLocation(screen, AlertDialog.BUTTON_POSITIVE).getDouble("latitude"), 1e-6)
        // Allowing from the dialog stores ALLOW_WHEN_USING, and single() asserts it is the only
        // scope stored.
        assertEquals(Status.ALLOW_WHEN_USING, scopes(screen.activity).getAppletScopeList(false).single().status)
        val shown = ShadowDialog.getShownDialogs().size
        assertEquals(22.5, getLocation(screen).getDouble("latitude"), 1e-6)
        // An unchanged dialog count shows the second call was answered from the stored status
        // without asking again.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun denyAnswersAuthDenyAndIsRemembered() = AppletScreen().use { screen ->
        assertEquals("getLocation:fail auth deny", getLocation(screen, AlertDialog.BUTTON_NEGATIVE).getString("errMsg"))
        // The second call gets the same deny with no button given, so the denial was stored.
        assertEquals("getLocation:fail auth deny", getLocation(screen).getString("errMsg"))
    }

    @Test
    fun authDescStrategy2DeniesAScopeWithoutDescription() = AppletScreen(configure = { put("authDescStrategy", 2) }).use { screen ->
        assertEquals("getLocation:fail auth deny", getLocation(screen).getString("errMsg"))
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun authDescStrategy2AsksForAScopeTheStoresPrivacySettingDescribesEveryTimeItSaysAlways() {
        // The store's privacy setting describes the location scope with
        // privacyPermissionEffectiveType 2. With it, each call shows a dialog, so the second call
        // also needs a button, and the dialog count grows by exactly one.
        val data = storeData("privacy.json") { getJSONObject("YOUR_APPLET_ID").put("setting", JSONObject("""{"privacyPermissionList": [
            {"permissionId": "scope.userLocation", "privacyPermissionDesc": "to show places near you",
             "purposeContent": "Your location is used", "privacyPermissionEffectiveType": 2}]}""")) }
        AppletScreen(data = data, configure = { put("authDescStrategy", 2) }).use { screen ->
            assertEquals(22.5, getLocation(screen, AlertDialog.BUTTON_POSITIVE).getDouble("latitude"), 1e-6)
            val shown = ShadowDialog.getShownDialogs().size
            assertEquals(22.5, getLocation(screen, AlertDialog.BUTTON_POSITIVE).getDouble("latitude"), 1e-6)
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
        }
    }

    @Test
    fun authDescStrategy2AsksForAScopeTheAppJsonDescribesWithItsDescription() {
        // Here the description comes from the permission entry in the applet's app.json, and the
        // dialog message must contain it.
        val data = storeData("applets/YOUR_APPLET_ID/files/app.json") {
            put("permission", JSONObject().put("scope.userLocation", JSONObject().put("desc", "to find shops")))
        }
        AppletScreen(data = data, configure = { put("authDescStrategy", 2) }).use { screen ->
            assertEquals(22.5, getLocation(screen, AlertDialog.BUTTON_POSITIVE).getDouble("latitude"), 1e-6)
            assertTrue(shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.contains("to find shops"))
        }
    }

    @Test
    fun autoAuthorizeAllowsWithoutDialog() = AppletScreen(configure = { put("appletAutoAuthorize", true) }).use { screen ->
        assertEquals(22.5, getLocation(screen).getDouble("latitude"), 1e-6)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        assertEquals(Status.ALLOW, scopes(screen.activity).getAppletScopeList(false).single().status)
    }

    @Test
    fun settingsListTheScopesAndTheLocationScreenSetsBackground() {
        // Two scopes are stored before the screen opens, so the list has two rows to show.
        scopes(app).updateAppletScope(AppletScopeBean("scope.camera", Status.DISALLOW))
        scopes(app).updateAppletScope(AppletScopeBean(AppletScopeBean.SCOPE_USER_LOCATION, Status.ALLOW_WHEN_USING))
        val settings = Robolectric.buildActivity(AppletScopeSettingActivity::class.java,
            Intent(app, AppletScopeSettingActivity::class.java).putExtra("appId", "YOUR_APPLET_ID")).setup().get()
        val rows = settings.findViewById<LinearLayout>(R.id.finLlScopeList)
        assertEquals(2, rows.childCount)   // the location scope first, then the camera
        // Clicking the location row starts the location setting screen, not the manage screen the
        // camera row opens below.
        rows.getChildAt(0).performClick()
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(AppletScopeLocationSettingActivity::class.java.name, next.component!!.className)
        val location = Robolectric.buildActivity(AppletScopeLocationSettingActivity::class.java, next).setup().get()
        location.findViewById<RadioGroup>(R.id.finRgScopeOptions).check(2)   // while using and in the background
        // Checking option 2 stores ALLOW for both the location scope and its background scope.
        val stored = scopes(app).getAppletScopeList(false).associate { it.scope to it.status }
        assertEquals(Status.ALLOW, stored[AppletScopeBean.SCOPE_USER_LOCATION])
        assertEquals(Status.ALLOW, stored[AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND])
        rows.getChildAt(1).performClick()
        // The camera row opens the manage screen, where option 1 turns the stored DISALLOW into
        // ALLOW.
        val camera = Robolectric.buildActivity(AppletScopeManageActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        camera.findViewById<RadioGroup>(R.id.finRgScopeOptions).check(1)
        assertEquals(Status.ALLOW, scopes(app).getAppletScopeList(false).first { it.scope == "scope.camera" }.status)
    }
}
