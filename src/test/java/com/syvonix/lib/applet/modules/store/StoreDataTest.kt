/*
 * Exercises the store-side code around an applet against a local server built from
 * stubs/server/data. The server's URL is put in the applet.store.server system property, and the
 * records it keeps per path show what was sent. The tests cover offline zip install, batch and
 * gray downloads, favourites, event upload with retry, APM reports, cache removal, domain
 * certificates, the X5 switch, short links and the HTTP helper. Before each test the database
 * class's static instances are cleared. After it the server is stopped and the gray handler reset,
 * since both are process-wide state.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.applet_wrapper.tool.FinAppInitTools
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.BackgroundFetchData
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.download.cache.NoOpDownloadCallback
import com.syvonix.lib.applet.download.cache.TbsManager
import com.syvonix.lib.applet.favorite.FavoriteManager
import com.syvonix.lib.applet.internal.apm.PrivateApmReporter
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.common.mainEventRecorder
import com.syvonix.lib.applet.modules.framework.FrameworkStorage
import com.syvonix.lib.applet.modules.gray.GrayVersionConfigs
import com.syvonix.lib.applet.modules.short_link.ShortLinkManager
import com.syvonix.lib.applet.net.FinHttpFailureCallback
import com.syvonix.lib.applet.net.FinHttpManager
import com.syvonix.lib.applet.net.FinHttpResponse
import com.syvonix.lib.applet.net.FinHttpResponseCallback
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.AppletGrayVersionHandler
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.lib.applet.testing.Outcome
import com.syvonix.lib.applet.testing.storeData
import com.syvonix.lib.applet.testing.waitFor
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.stubs.server.StoreServer
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files

/** The store around the applet: offline zips, batch downloads, favourites, events, caches, links, HTTP helper. */
@RunWith(RobolectricTestRunner::class)
class StoreDataTest {

    private val app = RuntimeEnvironment.getApplication()
    private val apiServer = "https://api.finclip.com"
    private var server: StoreServer? = null

    /**
     * Port 0 lets the server choose a free port. The property is set right away, before the SDK
     * builds any requests.
     */
    private fun serve(): StoreServer = StoreServer.start(0, File("stubs/server/data")).also {
        server = it
        System.setProperty("applet.store.server", it.url)
    }

    /** The store manager is one per process; each test has an app (and files) of its own. */
    @Before
    fun freshStoreManager() {
        // Sets both static fields to null by reflection, so an instance left by an earlier test is
        // not reused.
        listOf("cachedInstance", "uncachedInstance").forEach {
            DomainCrtDatabase::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
    }

    @After
    fun stop() {
        server?.stop()
        // The gray handler is a static setting, and clearing it keeps one test's handler out of
        // the next.
        GrayVersionConfigs.handler = null
    }

    private val http = OkHttpClient()

    /**
     * A blocking call, where a missing body fails with !!.
     */
    private fun get(url: String): ByteArray = http.newCall(Request.Builder().url(url).build()).execute().body()!!.bytes()

    private fun post(url: String, json: String): String = http.newCall(Request.Builder().url(url)
        .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().body()!!.string()

    /**
     * Adds the given files with ZIP_STANDARD encryption under the password and returns the target
     * file.
     */
    private fun passwordZip(target: File, password: String, vararg files: File): File = target.also {
        val params = ZipParameters().apply { isEncryptFiles = true; encryptionMethod = EncryptionMethod.ZIP_STANDARD }
        ZipFile(it, password.toCharArray()).use { zip -> files.forEach { f -> zip.addFile(f, params) } }
    }

    @Test
    fun offlineZipsInstallFrameworkThenAppletAndTheStartGoesOnToTheLicenceCheck() {
        val server = serve()
        val dir = Files.createTempDirectory("offline").toFile()
        // The framework zip: the store's framework answer and its archive, as the store serves them.
        val frameworkAnswer = String(get("${server.url}/api/v1/mop/runtime/latest-basic-pack"))
        val frameworkInfo = File(dir, "framework.json").apply { writeText(frameworkAnswer) }
        val archive = File(dir, "framework.zip").apply {
            writeBytes(get(JSONObject(frameworkAnswer).getJSONObject("data").getString("downUrl")))
        }
        // The framework zip's password is the MD5 string of a fixed text. The applet zip below
        // uses the same scheme with the applet id appended.
        val frameworkZip = passwordZip(File(dir, "offlineFramework.zip"), MD5Utils.getMD5String("miniprogramframework"), frameworkInfo, archive)
        // The applet zip: the applet's record and its package archives.
        val info = JSONObject(post("${server.url}/api/v1/mop/runtime/app/info", "{\"appId\":\"YOUR_APPLET_ID\"}")).getJSONObject("data")
        // The record copies name, version, sequence, file MD5 and packages from the store's app
        // info, with appletType release.
        val record = JSONObject().put("id", "YOUR_APPLET_ID").put("name", info.getString("appName"))
            .put("version", info.getString("appVersion")).put("sequence", info.getInt("sequence"))
            .put("fileMd5", info.getString("fileMd5")).put("appletType", "release").put("packages", info.getJSONArray("packages"))
        // Each package archive is downloaded under its own filename, so it sits beside applet.json
        // in the zip.
        val packs = (0 until info.getJSONArray("packages").length()).map {
            val pack = info.getJSONArray("packages").getJSONObject(it)
            File(dir, pack.getString("filename")).apply { writeBytes(get(pack.getString("fileUrl"))) }
        }
        val appletZip = passwordZip(File(dir, "offlineMiniprogram.zip"), MD5Utils.getMD5String("miniprogramYOUR_APPLET_ID"),
            File(dir, "applet.json").apply { writeText(record.toString()) }, *packs.toTypedArray())
        // Counting download records before the start lets the test show that no download happened
        // during it.
        server.getRecords("runtime/download").size.let { before ->
            FinAppInitTools.initFinSDK(app)
            val start = Outcome<String>()
            val request = IFinAppletRequest.fromAppId(apiServer, "YOUR_APPLET_ID").setOfflineParams(frameworkZip.path, appletZip.path)
            FinAppClient.appletApiManager.startApplet(app, request, start)
            // The start ends with 11002, and the checks below show that both framework and applet
            // were installed from the zips.
            assertEquals(11002, start.await().code)
            assertEquals(before, server.getRecords("runtime/download").size)
        }
        val storeName = FinAppClient.finAppConfig!!.finStoreConfigs.first().storeName
        assertEquals("1.0.0", FrameworkStorage.getFrameworkInfo(app, storeName)!!.version)
        assertTrue(AppUtils.isFrameworkExists(app, storeName, "1.0.0"))
        // The release applet is read back from the cache, and its version and file MD5 locate the
        // installed package directory.
        val applet = DomainCrtDatabase.getInstance(app, false).appletCache.fetchWithType("YOUR_APPLET_ID", FinAppletType.RELEASE, true)
        assertEquals("1.0.0", applet!!.version)
        val versionDir = AppUtils.getAppletVersionDir(app, storeName, "YOUR_APPLET_ID", "release", "1.0.0", applet.fileMd5)
        assertTrue(File(versionDir, "__APP__.zip").isFile)
    }

    @Test
    fun offlineFrameworkZipMissingFailsTheStart() {
        FinAppInitTools.initFinSDK(app)
        val start = Outcome<String>()
        FinAppClient.appletApiManager.startApplet(app,
            IFinAppletRequest.fromAppId(apiServer, "YOUR_APPLET_ID").setOfflineParams("/no/such/fw.zip", "/no/such/app.zip"), start)
        // Missing zip files end the start with 11010 instead.
        assertEquals(11010, start.await().code)
    }

    private fun downloadApplets(store: AppletStore): List<AppletDownLoadInfo> {
        var infos: List<AppletDownLoadInfo>? = null
        // Passing the same id twice checks that a batch with duplicates comes back as a single
        // entry.
        store.downloadApplets(app, listOf("YOUR_APPLET_ID", "YOUR_APPLET_ID"), true, object : FinSimpleCallback<List<AppletDownLoadInfo>>() {
            override fun onSuccess(result: List<AppletDownLoadInfo>?) { infos = result }
            override fun onError(code: Int, error: String?) { throw AssertionError("$code $error") }
        })
        // The callback may arrive on another thread, so the test waits until it has set the list.
        waitFor { infos != null }
        return infos!!
    }

    @Test
    fun downloadAppletsFetchesTheGrayVersionsOfABatchOnceAFrameworkIsInstalled() {
        val server = serve()
        FinAppInitTools.initFinSDK(app)
        GrayVersionConfigs.handler = object : AppletGrayVersionHandler() {
            // For any applet id the handler returns one gray rule, with xUserId set to gray-user.
            override fun getGrayAppletVersionConfigs(appId: String) = listOf(GrayAppletVersionConfig("xUserId", "gray-user"))
        }
        val storeConfig = FinAppClient.finAppConfig!!.finStoreConfigs.first()
        val store = AppletStore(app, FinAppClient.finAppConfig!!, storeConfig)
        // With no framework installed yet, the entry's second flag is false. After the framework
        // is prepared, the same batch returns true and a download under applet/YOUR_APPLET_ID/2/
        // is recorded.
        assertEquals(listOf(AppletDownLoadInfo("YOUR_APPLET_ID", false, true)), downloadApplets(store))

        val applet = FinApplet().apply { id = "YOUR_APPLET_ID"; appletType = "release" }
        var framework: String? = null
        // Installs a framework before the second batch call, which the flag change below depends
        // on.
        FrameworkManager(app, FinAppClient.finAppConfig!!).prepareFramework(0, applet, storeConfig, false, null,
            { framework = it.version }, { msg, code -> throw AssertionError("$code $msg") })
        waitFor { framework != null }
        assertEquals(listOf(AppletDownLoadInfo("YOUR_APPLET_ID", true, true)), downloadApplets(store))
        assertTrue(server.getRecords("runtime/download").any { it.startsWith("applet/YOUR_APPLET_ID/2/") })
    }

    /**
     * userId is written by reflection straight into the host's config.
     */
    private fun setUserId(config: FinAppConfig, userId: String) =
        FinAppConfig::class.java.getDeclaredField("userId").apply { isAccessible = true }.set(config, userId)

    @Test
    fun favouritesSyncAddListAndRemoveAgainstTheStore() {
        AppletScreen().use { screen ->
            screen.idle(2)
            val host = screen.activity.getHost()
            val favorites = FavoriteManager.instance
            setUserId(host.finAppConfig, "favourite-user")
            // isFavorite stays null until the sync has filled in the state for favourite-user, and
            // the wait relies on that.
            favorites.syncFavorites(host)
            waitFor { favorites.isFavorite("favourite-user", "YOUR_APPLET_ID") != null }
            assertEquals(true, favorites.isFavorite("favourite-user", "YOUR_APPLET_ID"))

            // Switching to another user checks that add, list and remove all act for the current
            // user.
            setUserId(host.finAppConfig, "new-user")
            val added = Outcome<Any>()
            favorites.addFavorite(host, added)
            added.await()
            assertEquals(true, favorites.isFavorite("new-user", "YOUR_APPLET_ID"))
            var listed: List<String>? = null
            // Asks for page 1 with 10 per page. A failure sets an empty list, so the wait ends and
            // the assertion fails.
            favorites.getFavoriteList(host, 1, 10, { resp -> listed = resp!!.list.map { it.appId!! } }, { listed = emptyList() })
            waitFor { listed != null }
            assertEquals(listOf("YOUR_APPLET_ID"), listed)

            val removed = Outcome<Any?>()
            favorites.removeFavorite(host, removed)
            removed.await()
            assertEquals(false, favorites.isFavorite("new-user", "YOUR_APPLET_ID"))
        }
    }

    @Test
    fun favouritesNeedAUser() {
        AppletScreen().use { screen ->
            screen.idle(2)
            val added = Outcome<Any>()
            FavoriteManager.instance.addFavorite(screen.activity.getHost(), added)
            // Without a user id, the add ends with code -2.
            assertEquals(-2, added.await().code)
        }
    }

    @Test
    fun eventsAreUploadedAndOneThatFailsIsKeptForTheNextUpload() {
        val server = serve()
        FinAppInitTools.initFinSDK(app)
        AppletStore(app, FinAppClient.finAppConfig!!, FinAppClient.finAppConfig!!.finStoreConfigs.first())
        // The report-event cache for this API server is where events that failed to upload are
        // kept.
        val kept = DomainCrtDatabase.getInstance(app).getReportEventCache(apiServer)
        fun custom(mark: String) = mainEventRecorder.insertEventWithSource("YOUR_APPLET_ID", "1.0.0", 0, false, "1.0.0",
            "local-group", apiServer, System.currentTimeMillis(), "{\"mark\":\"$mark\"}", 0)
        fun keptHas(mark: String) = kept.getEvents().orEmpty().any { it.content.contains(mark) }

        // A server started and stopped at once gives a URL nothing answers, so the first upload
        // fails and the event is kept.
        val down = StoreServer.start(0, File("stubs/server/data")).apply { stop() }
        System.setProperty("applet.store.server", down.url)
        custom("first")
        waitFor { keptHas("first") }
        assertTrue(keptHas("first"))

        // With the live server back, the next upload must send both events, after which the kept
        // one is removed.
        System.setProperty("applet.store.server", server.url)
        custom("second")
        fun sent() = server.getRecords("runtime/data-report/event").joinToString()
        waitFor { sent().contains("first") && sent().contains("second") }
        assertTrue(sent().contains("first") && sent().contains("second"))
        waitFor { !keptHas("first") }
        assertFalse(keptHas("first"))
    }

    @Test
    fun theAppletsLaunchEventsReachTheStore() {
        FinAppInitTools.initFinSDK(app)
        AppletStore(app, FinAppClient.finAppConfig!!, FinAppClient.finAppConfig!!.finStoreConfigs.first())
        AppletScreen().use { screen ->
            screen.idle(3)
            waitFor { screen.server.getRecords("runtime/data-report/event").isNotEmpty() }
            assertTrue(screen.server.getRecords("runtime/data-report/event").joinToString().contains("YOUR_APPLET_ID"))
        }
    }

    @Test
    fun privateApmReportGoesToTheApmServerOnceADay() {
        val server = serve()
        FinAppInitTools.initFinSDK(app)
        val storeConfig = FinStoreConfig("YOUR_SDK_KEY", "YOUR_SDK_SECRET", apiServer, "https://apm.finclip.com", "/api/v1/mop/", "", "SM")
        val reporter = PrivateApmReporter(app, FinAppClient.finAppConfig!!, AppletStore(app, FinAppClient.finAppConfig!!, storeConfig))
        reporter.checkAndReport()
        waitFor { server.getRecords("runtime/data-report/apm/private").isNotEmpty() }
        // The sleeps give a second report time to arrive if one were sent, so a count of 1 shows
        // the second check sent nothing.
        Thread.sleep(300)
        reporter.checkAndReport()
        Thread.sleep(500)
        assertEquals(1, server.getRecords("runtime/data-report/apm/private").size)
    }

    @Test
    fun removingAnAppletClearsItsCachesAndKeepsTheOtherUsedApplets() {
        FinAppInitTools.initFinSDK(app)
        val database = DomainCrtDatabase.getInstance(app, false)
        // Two applets are saved and marked used, and each gets background fetch data under user.
        listOf("A", "B").forEach { id ->
            val applet = FinApplet().apply { this.id = id; appletType = "release"; apiUrl = apiServer }
            database.appletCache.saveAndMarkUsed(applet)
            database.usedAppletStore.save(applet, "user")
            database.getCache(apiServer, id, "user").save(BackgroundFetchData(fetchedData = "data of $id"))
        }
        fun backgroundFetchOf(id: String) = database.getCache(apiServer, id, "user").get(BackgroundFetchData.TOKEN)
        assertNotNull(backgroundFetchOf("A"))

        // Removing A must clear its cache entry, its used entry and its background data, while B's
        // remain.
        FinAppClient.finAppManager!!.removeUsedApplet("A")
        assertNull(database.appletCache.getWithType("A", FinAppletType.RELEASE))
        assertNotNull(database.appletCache.getWithType("B", FinAppletType.RELEASE))
        assertEquals(listOf("B"), database.usedAppletStore.getAll()!!.map { it.id })
        assertNull(backgroundFetchOf("A"))
        assertNotNull(backgroundFetchOf("B"))
    }

    @Test
    fun anAppletWithoutCertificatesHasItsGroupsStoredCertificatesCleared() {
        val cache = DomainCrtDatabase.getInstance(app).getCache("local-group")
        // The applet under test has no needCrt, so launching it must clear this stored certificate
        // for its group.
        cache.save(DomainCrt("local-group", "example.org", "certificate", false))
        AppletScreen().use { screen ->
            screen.idle(3)
            assertTrue(cache.getAll().isNullOrEmpty())
        }
    }

    @Test
    fun anAppletThatNeedsCertificatesAsksForItsGroupsCertificatesWithThoseHeld() {
        val data = storeData("applets/YOUR_APPLET_ID/applet.json") { put("needCrt", true) }
        // The held certificate for example.org must appear in the request's crts.
        DomainCrtDatabase.getInstance(app).getCache("local-group").save(DomainCrt("local-group", "example.org", "", false))
        AppletScreen(data = data).use { screen ->
            screen.idle(3)
            waitFor { screen.server.getRecords("runtime/domain-crt").isNotEmpty() }
            val asked = JSONObject(screen.server.getRecords("runtime/domain-crt").single())
            assertEquals("local-group", asked.getString("appId"))
            assertTrue(asked.getJSONObject("crts").has("example.org"))
        }
    }

    @Test
    fun anOfflineWebAppletAlsoAsksForItsGroupsCertificates() {
        // With projectType 2 as well as needCrt, the applet must still send one certificate
        // request for its group.
        val data = storeData("applets/YOUR_APPLET_ID/applet.json") { put("needCrt", true).put("projectType", 2) }
        AppletScreen(data = data).use { screen ->
            screen.idle(3)
            waitFor { screen.server.getRecords("runtime/domain-crt").isNotEmpty() }
            assertEquals("local-group", JSONObject(screen.server.getRecords("runtime/domain-crt").single()).getString("appId"))
        }
    }

    @Test
    fun disabledX5CoreTakesTheSystemWebView() {
        // disableTbs in the config must make TbsManager call onDisabled by the time init returns.
        val config = gSon.fromJson("{\"disableTbs\":true}", FinAppConfig::class.java)
        var disabled = false
        TbsManager(app).init(config, object : NoOpDownloadCallback() {
            override fun onDisabled() { disabled = true }
        })
        assertTrue(disabled)
    }

    @Test
    fun shortLinkResolvesToTheLongLink() {
        AppletScreen().use { screen ->
            screen.idle(2)
            val longLink = "https://example.org/pages/index/index?from=share"
            var link: String? = null
            ShortLinkManager.instance.requestShortLink(longLink, screen.activity.getHost(), { link = it }, { throw AssertionError(it) })
            waitFor { link != null }
            assertTrue(link!!.startsWith("$apiServer/api/v1/mop/s/"))
            // Redirects are not followed, so the 302 and its Location header can be read. The
            // link's API prefix is replaced by the server's URL.
            val answer = OkHttpClient.Builder().followRedirects(false).build()
                .newCall(Request.Builder().url(screen.server.url + link!!.removePrefix(apiServer)).build()).execute()
            assertEquals(302, answer.code())
            assertEquals(longLink, answer.header("Location"))
        }
    }

    @Test
    fun finHttpManagerSendsARequestAndReportsAFailure() {
        val server = serve()
        var body: String? = null
        // The favourite-state query for favourite-user must return isFavorite true from the
        // server's data.
        FinHttpManager.instance.createRequest()
            .url("${server.url}/api/v1/mop/runtime/favorite/state?appId=YOUR_APPLET_ID&userId=favourite-user").get()
            .onResponse(object : FinHttpResponseCallback {
                override fun onResponse(finHttpResponse: FinHttpResponse) { body = finHttpResponse.string() }
            })
            .request()
        waitFor { body != null }
        assertEquals(true, JSONObject(body!!).getJSONObject("data").getBoolean("isFavorite"))

        var failure: Exception? = null
        // A stopped server's URL makes the request fail, which is reported through onFailure.
        val down = StoreServer.start(0, File("stubs/server/data")).apply { stop() }
        FinHttpManager.instance.createRequest().url("${down.url}/favorites").get()
            .onFailure(object : FinHttpFailureCallback {
                override fun onFailure(e: Exception) { failure = e }
            })
            .request()
        waitFor { failure != null }
        assertNotNull(failure)
    }
}
