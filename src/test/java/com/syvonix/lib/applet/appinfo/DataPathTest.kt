/*
 * Tests the path from a store server to installed applet files: applet info, framework and
 * packages. The direct tests start a StoreServer through serve, which also sets the
 * applet.store.server system property to its url, and stop shuts it down after each test. The
 * AppletScreen tests read the records of the screen's own server. Downloads are checked through
 * the server's runtime/download records, so a missing record means the installed copy was reused,
 * and installs are checked through files under the framework applet directory.
 */
package com.syvonix.lib.applet.appinfo

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.modules.framework.FrameworkStorage
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.lib.applet.testing.Outcome
import com.syvonix.lib.applet.testing.waitFor
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.stubs.server.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** The store data path: applet info, framework and packages from the store server stand-in. */
@RunWith(RobolectricTestRunner::class)
class DataPathTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by serve so that stop can shut down the last started server; it stays null in tests that
     * only use AppletScreen, and then stop does nothing.
     */
    private var server: StoreServer? = null

    /**
     * Records the server for stop and sets applet.store.server to its url. A test that rewrites
     * store data passes a copied directory instead of the default one.
     */
    private fun serve(data: File = File("stubs/server/data")): StoreServer =
        StoreServer.start(0, data).also {
            server = it
            System.setProperty("applet.store.server", it.url)
        }

    @After
    fun stop() {
        server?.stop()
    }

    /**
     * encrypted is the last constructor argument;
     * encryptedInfoIsDecodedAndAPackageOfAnotherDigestIsRefused passes true to load the applet
     * info in its encrypted form.
     */
    private fun store(encrypted: Boolean = false) = FinStoreConfig(
        "YOUR_SDK_KEY", "YOUR_SDK_SECRET", "https://api.finclip.com", "", "/api/v1/mop/", "", "SM", encrypted
    )

    private fun config(store: FinStoreConfig) = FinAppConfig.Builder().setFinStoreConfigs(listOf(store)).build()

    @Test
    fun launchInstallsFrameworkAndMainPackageOnceAndTheNextLaunchUsesThem() {
        // The first screen must download the framework and the main package once each; comparing
        // as a set ignores the order of the two downloads.
        AppletScreen().use { screen ->
            screen.idle(3)
            assertNotNull(screen.activity.appHost!!.pageStack.currentPage)
            assertEquals(setOf("framework/1.0.0.zip", "applet/YOUR_APPLET_ID/1/__APP__.zip"),
                screen.server.getRecords("runtime/download").toSet())
            val info = screen.activity.getHost().finAppInfo
            // The applet is unpacked under the directory of its framework version, 1.0.0 here, so
            // the index page file shows the main package was installed.
            val dir = AppUtils.getFrameworkAppletDir(app, info.finStoreConfig.storeName, "1.0.0", "YOUR_APPLET_ID")
            assertTrue(File(dir, "pages/index/index.html").isFile)
        }
        // A second screen on the same application finds both already installed, so it records no
        // download at all.
        AppletScreen().use { screen ->
            screen.idle(3)
            assertNotNull(screen.activity.appHost!!.pageStack.currentPage)
            assertEquals(emptyList<String>(), screen.server.getRecords("runtime/download"))
        }
    }

    @Test
    fun encryptedInfoIsDecodedAndAPackageOfAnotherDigestIsRefused() {
        serve()
        val store = store(encrypted = true)
        var applet: FinApplet? = null
        // loadApplet answers through callbacks; the failure callback throws with the store's
        // message, so a failed load fails the test.
        AppletInfoLoader(app, config(store), store).loadApplet(0, false, false, "YOUR_APPLET_ID", null,
            "release", "", null, { applet = it }, { throw AssertionError(it.errorMsg) })
        waitFor { applet != null }
        assertEquals("Sample applet", applet!!.name)
        assertEquals(listOf("__APP__", "packageA"), applet!!.packages.map { it.name })

        val pack = applet!!.packages.first { it.name == "packageA" }
        val downloader = PackageDownloader(app, config(store), store)
        val refused = Outcome<File>()
        // The copy's fileMd5 is replaced by 32 zeros, which differs from the package's digest, so
        // the downloader must answer with code 12019 and no file. The unchanged package then
        // downloads to a file.
        downloader.downloadSubpackageFromParams(0, false, "1.0.0", applet!!, pack.copy(fileMd5 = "0".repeat(32)), refused)
        assertEquals(12019, refused.await().code)
        val taken = Outcome<File>()
        downloader.downloadSubpackageFromParams(0, false, "1.0.0", applet!!, pack, taken)
        assertTrue(taken.await().result!!.isFile)
    }

    @Test
    fun unknownAppletFailsWithTheStoresError() {
        serve()
        val store = store()
        var code: Int? = null
        // The failure callback turns the error into a local code with getErrorLocalCode, which
        // must be 12003 for an applet id the store does not know.
        AppletInfoLoader(app, config(store), store).loadApplet(0, false, false, "NO_SUCH_APPLET", null,
            "release", "", null, { throw AssertionError("found") }, { code = it.getErrorLocalCode(app) })
        waitFor { code != null }
        assertEquals(12003, code)
    }

    @Test
    fun frameworkIsInstalledOnceAndANewerOneReplacesIt() {
        // This test rewrites framework.json, so it serves a temporary copy and leaves
        // stubs/server/data unchanged.
        val data = Files.createTempDirectory("store").toFile()
        File("stubs/server/data").copyRecursively(data)
        val server = serve(data)
        val store = store()
        val manager = FrameworkManager(app, config(store))
        val applet = FinApplet().apply { id = "YOUR_APPLET_ID"; appletType = "release"; groupId = "local-group" }
        // Runs one prepareFramework call and waits for its info; a failure throws with the code
        // and message.
        fun prepare(): FrameworkInfo {
            var info: FrameworkInfo? = null
            manager.prepareFramework(0, applet, store, false, null, { info = it }, { msg, code -> throw AssertionError("$code $msg") })
            waitFor { info != null }
            return info!!
        }
        assertEquals("1.0.0", prepare().version)
        // The second prepare finds 1.0.0 installed, and the single download record after two calls
        // shows it was not fetched again.
        assertEquals("1.0.0", prepare().version)
        assertEquals(listOf("framework/1.0.0.zip"), server.getRecords("runtime/download"))

        // Raising the server's framework to version 1.0.1 with sequence 2 makes the next prepare
        // install it; FrameworkStorage and the framework directory must then both report 1.0.1.
        File(data, "framework/framework.json").writeText("{\"version\": \"1.0.1\", \"sequence\": 2}")
        assertEquals("1.0.1", prepare().version)
        assertEquals("1.0.1", FrameworkStorage.getFrameworkInfo(app, store.storeName)!!.version)
        assertTrue(AppUtils.isFrameworkExists(app, store.storeName, "1.0.1"))
    }

    @Test
    fun subpackageIsDownloadedWhenItsPageIsOpened() {
        AppletScreen().use { screen ->
            screen.idle(3)
            val host = screen.activity.getHost()
            val loaded = Outcome<List<Package>>()
            // Loading a page path under packageA must resolve to that one subpackage, download
            // packageA.zip, and unpack it into the same 1.0.0 applet directory as the main
            // package.
            host.finContext.packageManager.loadPackage("packageA/pages/detail/detail", loaded)
            assertEquals(listOf("packageA"), loaded.await().result!!.map { it.name })
            assertTrue(screen.server.getRecords("runtime/download").contains("applet/YOUR_APPLET_ID/1/packageA.zip"))
            val dir = AppUtils.getFrameworkAppletDir(app, host.finStoreConfig.storeName, "1.0.0", "YOUR_APPLET_ID")
            assertTrue(File(dir, "packageA/pages/detail/detail.html").isFile)
        }
    }

    @Test
    fun subpackagesArePreloadedAndTheServiceIsTold() {
        AppletScreen().use { screen ->
            screen.idle(3)
            // Preloading answers the service WebView by script; the test waits for
            // onPreloadSubpackages and then checks that packageA succeeded.
            screen.activity.getHost().finContext.packageManager.preloadSubpackages(listOf("packageA"))
            val service = shadowOf(screen.serviceWebView)
            waitFor { service.lastEvaluatedJavascript.orEmpty().contains("onPreloadSubpackages") }
            assertTrue(service.lastEvaluatedJavascript.contains("packageA success"))
            assertTrue(screen.server.getRecords("runtime/download").contains("applet/YOUR_APPLET_ID/1/packageA.zip"))
        }
    }
}
