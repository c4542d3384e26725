package com.syvonix.lib.applet.api.media

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.testing.AppletScreen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The image and media APIs (issue 12) through the service JS bridge of the applet screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class MediaApiTest {

    /**
     * Both are set in open before every test.
     */
    private lateinit var screen: AppletScreen
    private lateinit var tempDir: File

    @Before
    fun open() {
        // FileProvider keeps each authority's roots for the process: an earlier test's files folder goes.
        (android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // A new screen per test, so scopes and players do not carry over.
        screen = AppletScreen()
        val host = screen.activity.getHost()
        tempDir = AppletTempDirProvider.createByAppConfig(screen.activity, host.appConfig).getDirForWrite()
        // The shadow MimeTypeMap knows only the mappings registered here, so type lookups by
        // extension find png and txt.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
    }

    // Closing fails outside this area (RecordManagerPlugin.onDestroy reaches AppHost.capsuleView,
    // which the screen's layout doesn't hold yet); that must not fail these tests.
    @After
    fun close() {
        runCatching { screen.close() }
    }

    /**
     * Writes a real, all-black PNG of the given size, so decoders report that width and height.
     */
    private fun png(name: String, width: Int = 40, height: Int = 30): File =
        File(tempDir, name).also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }

    /** The JSON answer inside the program's ServiceJSBridge.invokeCallbackHandler(id, {...}) script. */
    private fun answer(script: String?): JSONObject {
        // Cuts from the first '{' to the last '}', so the answer object is found whatever callback
        // id or wrapper comes before it.
        val text = script.orEmpty()
        return JSONObject(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1))
    }

    /**
     * Storing ALLOW for the applet's id lets the API go ahead without asking the user.
     */
    private fun allowScope(scope: String) = AppletScopeManager(screen.activity, screen.activity.getHost().appId)
        .updateAppletScope(AppletScopeBean(scope, AppletScopeBean.Status.ALLOW))

    @Test
    fun getImageInfoReadsAFinfileImageAndFailsOnAMissingFile() {
        // A 40 by 30 image, so width and height tell the two sides apart.
        png("tmp_info.png", 40, 30)
        val info = answer(screen.call("getImageInfo", JSONObject().put("src", "finfile://tmp_info.png")))
        assertEquals("getImageInfo:ok", info.getString("errMsg"))
        assertEquals(40, info.getInt("width"))
        assertEquals(30, info.getInt("height"))

        val missing = answer(screen.call("getImageInfo", JSONObject().put("src", "finfile://tmp_none.png")))
        // A finfile path to a file that does not exist answers "file not found".
        assertEquals("getImageInfo:fail file not found", missing.getString("errMsg"))
    }

    @Test
    fun chooseImageFromTheSystemPickerCopiesThePickedImageIntoTempFiles() {
        // The picked image sits in the temp directory itself; the API must still make a new copy.
        val picked = png("picked.png")
        screen.call("chooseImage", JSONObject().put("count", 1).put("sourceType", JSONArray().put("album"))
            .put("sizeType", JSONArray().put("original")))
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        // The picker's result carries only the file uri as data.
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Idling lets the copy and the answer run before the last script is read.
        screen.idle()
        val result = answer(shadowOf(screen.serviceWebView).lastEvaluatedJavascript)
        assertEquals("chooseImage:ok", result.getString("errMsg"))
        val path = result.getJSONArray("tempFilePaths").getString(0)
        assertTrue(path.startsWith("finfile://tmp_image_"))
        // The copy, named tmp_image_ and something, has the same length as the picked file.
        assertEquals(picked.length(), File(tempDir, path.removePrefix("finfile://")).length())
    }

    @Test
    fun chooseImageFromTheCameraTakesThePictureThroughTheEasyPhotosStandIn() {
        // Both the camera scope and the camera permission are granted, so neither a scope dialog
        // nor a permission request stops the call.
        allowScope("scope.camera")
        shadowOf(screen.activity.application).grantPermissions(Manifest.permission.CAMERA)
        screen.call("chooseImage", JSONObject().put("sourceType", JSONArray().put("camera")).put("sizeType", JSONArray().put("original")))
        val cameraRequest = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(EasyCameraActivity::class.java.name, cameraRequest.intent.component?.className)
        // The stand-in asks the system camera for a picture; the "camera app" writes it.
        val camera = Robolectric.buildActivity(EasyCameraActivity::class.java, cameraRequest.intent).setup().get()
        val capture = shadowOf(camera).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The picture is written where the camera app would write it: the stored directory plus
        // the last segment of the output uri.
        val shot = File(cameraRequest.intent.getStringExtra(EasyCameraActivity.EXTRA_STORED_DIR), output.lastPathSegment!!)
        ImageIO.write(BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", shot)
        val size = shot.length()
        // Two results are chained: the capture's result goes to the camera activity, and its
        // result code and intent then go to the applet screen.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null)
        shadowOf(screen.activity).receiveResult(cameraRequest.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        screen.idle()
        val result = answer(shadowOf(screen.serviceWebView).lastEvaluatedJavascript)
        assertEquals("chooseImage:ok", result.getString("errMsg"))
        // The size reported is the length of the file the camera wrote.
        assertEquals(size, result.getJSONArray("tempFiles").getJSONObject(0).getLong("size"))
    }

    @Test
    fun chooseMediaFromTheSystemPickerAnswersTheFileTypeAndSize() {
        // 16 by 12, so the width in the answer shows the image was read.
        val picked = png("clip.png", 16, 12)
        screen.call("chooseMedia", JSONObject().put("mediaType", JSONArray().put("image"))
            .put("sourceType", JSONArray().put("album")).put("sizeType", JSONArray().put("original")))
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals("image/*", request.intent.type)
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        screen.idle()
        val result = answer(shadowOf(screen.serviceWebView).lastEvaluatedJavascript)
        assertEquals("chooseMedia:ok", result.getString("errMsg"))
        assertEquals("image", result.getString("type"))
        val file = result.getJSONArray("tempFiles").getJSONObject(0)
        assertEquals("image", file.getString("fileType"))
        assertEquals(picked.length(), file.getLong("size"))
        assertEquals(16, file.getInt("width"))
    }

    @Test
    fun previewImageOpensTheMediaViewerOnTheCurrentImage() {
        png("tmp_a.png")
        png("tmp_b.png")
        // current is the second url, so the viewer must open at index 1.
        val answer = screen.call("previewImage", JSONObject().put("current", "finfile://tmp_b.png")
            .put("urls", JSONArray().put("finfile://tmp_a.png").put("finfile://tmp_b.png")))
        assertEquals("previewImage:ok", answer(answer).getString("errMsg"))
        val viewer = shadowOf(screen.activity).nextStartedActivity
        assertEquals(MediaViewerActivity::class.java.name, viewer.component?.className)
        assertEquals(1, viewer.getIntExtra(MediaViewerActivity.EXTRA_CURRENT, -1))
        val sources = JSONArray(viewer.getStringExtra(MediaViewerActivity.EXTRA_SOURCES))
        // finfile urls reach the viewer as absolute paths inside the temp directory.
        assertEquals(File(tempDir, "tmp_b.png").absolutePath, sources.getJSONObject(1).getString("url"))
    }

    @Test
    fun previewImageWithoutUrlsFails() {
        // A call with current but no urls fails.
        val answer = answer(screen.call("previewImage", JSONObject().put("current", "x")))
        assertEquals("previewImage:fail", answer.getString("errMsg"))
    }

    @Test
    fun compressImageWritesATempFileAndNeedsASource() {
        // A 200 by 100 image compressed at quality 50 must give a non-empty temp file.
        png("tmp_big.png", 200, 100)
        val result = answer(screen.call("compressImage", JSONObject().put("src", "finfile://tmp_big.png").put("quality", 50)))
        assertEquals("compressImage:ok", result.getString("errMsg"))
        assertTrue(File(tempDir, result.getString("tempFilePath").removePrefix("finfile://")).length() > 0)

        // With no src the call fails before reading anything.
        val empty = answer(screen.call("compressImage", JSONObject()))
        assertEquals("compressImage:fail src is empty", empty.getString("errMsg"))
    }

    @Test
    fun saveImageToPhotosAlbumInsertsTheImageOnceTheScopeIsAllowed() {
        // Both the scope and the storage permission are granted, so the save runs without prompts.
        allowScope("scope.writePhotosAlbum")
        shadowOf(screen.activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        png("tmp_save.png")
        val saved = answer(screen.call("saveImageToPhotosAlbum", JSONObject().put("filePath", "finfile://tmp_save.png")))
        assertEquals("saveImageToPhotosAlbum:ok", saved.getString("errMsg"))

        // Only images are saved: a text file is an unsupported type.
        File(tempDir, "tmp_note.txt").writeText("not an image")
        // The text file lives in the same temp directory, so only its type is refused.
        val text = answer(screen.call("saveImageToPhotosAlbum", JSONObject().put("filePath", "finfile://tmp_note.txt")))
        assertEquals("saveImageToPhotosAlbum:fail", text.getString("errMsg"))
    }

    @Test
    fun saveImageToPhotosAlbumIsRefusedWhenTheScopeIsDisallowed() {
        // A stored DISALLOW refuses the save with "auth deny" without a dialog; startsWith allows
        // more text after it.
        AppletScopeManager(screen.activity, screen.activity.getHost().appId)
            .updateAppletScope(AppletScopeBean("scope.writePhotosAlbum", AppletScopeBean.Status.DISALLOW))
        png("tmp_save.png")
        val refused = answer(screen.call("saveImageToPhotosAlbum", JSONObject().put("filePath", "finfile://tmp_save.png")))
        assertTrue(refused.getString("errMsg").startsWith("saveImageToPhotosAlbum:fail auth deny"))
    }

    /**
     * Every call targets the same context id, a1; data is added only when given.
     */
    private fun innerAudio(method: String, data: JSONObject? = null) = screen.call(
        "innerAudio", JSONObject().put("method", method).put("innerAudioContextId", "a1").apply { data?.let { put("data", it) } }
    )

    @Test
    fun innerAudioContextPlaysPausesAndStopsAndTellsJs() {
        // The file's content is never decoded: the shadow player plays it from the 5000 ms
        // duration registered here, with no preparation delay.
        val song = File(tempDir, "tmp_song.mp3").apply { writeText("audio") }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.absolutePath), ShadowMediaPlayer.MediaInfo(5000, 0))
        val src = JSONObject().put("src", "finfile://tmp_song.mp3")
        // Creating the context tells the applet it can play.
        assertTrue(innerAudio("create", src)!!.contains("onCanplay"))

        val playing = innerAudio("play", src)
        // Either event is accepted as the playing answer, as long as it names context a1.
        assertTrue(playing, playing!!.contains("onInnerAudio") && playing.contains("a1") &&
            (playing.contains("onPlay") || playing.contains("onTimeUpdate")))
        // Paused and stopped, the player sends no more time updates: the call's answer stays last.
        assertTrue(innerAudio("pause")!!.contains("innerAudio:ok"))
        // After idling, the answer is still the last script, so no time update was sent after the
        // pause.
        screen.idle()
        assertTrue(shadowOf(screen.serviceWebView).lastEvaluatedJavascript!!.contains("innerAudio:ok"))
        // Playing again resumes the time updates.
        assertTrue(innerAudio("play", src)!!.contains("onTimeUpdate"))
        assertTrue(innerAudio("stop")!!.contains("innerAudio:ok"))
        screen.idle()
        assertTrue(shadowOf(screen.serviceWebView).lastEvaluatedJavascript!!.contains("innerAudio:ok"))
    }

    @Test
    fun innerAudioNeedsAContextIdAndAKnownMethod() {
        // Without a context id the call fails with a message about the id.
        val noId = answer(screen.call("innerAudio", JSONObject().put("method", "play")))
        assertTrue(noId.getString("errMsg").startsWith("innerAudio:fail innerAudioContextId is"))
        // An unknown method, rewind, fails with a plain "innerAudio:fail".
        assertEquals("innerAudio:fail", answer(innerAudio("rewind")).getString("errMsg"))
    }

    /**
     * 2048 bytes counting 0 to 255 over and over; not a real video, so the shadows supply any
     * metadata.
     */
    private fun mp4(name: String): File = File(tempDir, name).apply { writeBytes(ByteArray(2048) { it.toByte() }) }

    /** The media store's Downloads collection as a device has it (Robolectric's takes videos only under DCIM, Movies, Pictures). */
    class DownloadsStore : ContentProvider() {
        /**
         * Set by the test after the provider is built, before any save.
         */
        lateinit var dir: File
        /**
         * A copy of the values the last insert received.
         */
        var inserted: ContentValues? = null
        /**
         * The last IS_PENDING value an update set; null until then.
         */
        var pending: Int? = null
        /**
         * The file is the display name directly inside dir; RELATIVE_PATH is not used for the
         * location.
         */
        val file get() = File(dir, inserted!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        override fun onCreate() = true
        /**
         * Every insert gets id 1 appended to the collection uri.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri { inserted = ContentValues(values); return ContentUris.withAppendedId(uri, 1) }
        /**
         * Opens the inserted file in whatever mode the caller asks for, so the save writes
         * straight into it.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            // Only IS_PENDING is kept from an update, and one row is always reported changed.
            pending = values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING); return 1
        }
        /**
         * Queries, types and deletes are not used by the save; they answer null or 0.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun saveVideoToPhotosAlbumCopiesTheVideoIntoDownloads() {
        allowScope("scope.writePhotosAlbum")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        // Public folders inside external storage, as on a device.
        val external = RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard")
        ShadowEnvironment.setExternalStorageDirectory(external)
        // The public directory is the same root, so both lookups land in one folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(external)
        val video = mp4("tmp_save.mp4")
        // A lambda, so each use calls the API again.
        val save = { answer(screen.call("saveVideoToPhotosAlbum", JSONObject().put("filePath", "finfile://tmp_save.mp4"))) }
        // A store that refuses the entry is answered as a failure.
        assertEquals("saveVideoToPhotosAlbum:fail", save().getString("errMsg"))

        // Registering under MediaStore.AUTHORITY makes this provider the media store from here on.
        val store = Robolectric.buildContentProvider(DownloadsStore::class.java).create(MediaStore.AUTHORITY).get()
        store.dir = external.toFile()
        assertEquals("saveVideoToPhotosAlbum:ok", save().getString("errMsg"))
        // The entry is filed under Download with the mp4 type.
        assertEquals("Download", store.inserted!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("video/mp4", store.inserted!!.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // The store's file holds exactly the video's bytes.
        assertTrue(store.file.readBytes().contentEquals(video.readBytes()))
        // After the copy, the entry's IS_PENDING is set to 0 by an update.
        assertEquals(0, store.pending)
    }

    @Test
    fun previewMediaOpensTheViewerOnAVideo() {
        mp4("tmp_v.mp4")
        // current 0 selects the first and only source.
        val answer = screen.call("previewMedia", JSONObject().put("current", 0)
            .put("sources", JSONArray().put(JSONObject().put("url", "finfile://tmp_v.mp4").put("type", "video"))))
        assertEquals("previewMedia:ok", answer(answer).getString("errMsg"))
        val viewer = shadowOf(screen.activity).nextStartedActivity
        val source = JSONArray(viewer.getStringExtra(MediaViewerActivity.EXTRA_SOURCES)).getJSONObject(0)
        assertEquals("video", source.getString("type"))
        assertEquals(File(tempDir, "tmp_v.mp4").absolutePath, source.getString("url"))
    }

    @Test
    fun cropImageAsksTheSystemCropperAtTheScaleAndAnswersTheCroppedFile() {
        png("tmp_crop_src.png")
        // "16:9" becomes the cropper's aspectX 16 and aspectY 9.
        screen.call("cropImage", JSONObject().put("src", "finfile://tmp_crop_src.png").put("cropScale", "16:9"))
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", request.intent.action)
        assertEquals(16, request.intent.getIntExtra("aspectX", 0))
        assertEquals(9, request.intent.getIntExtra("aspectY", 0))
        // The "cropper" writes the cropped picture into the file it was given.
        val output = tempDir.listFiles()!!.first { it.name.startsWith("tmp_crop_") && it.name.endsWith(".jpg") }
        output.writeBytes(ByteArray(100) { 1 })
        // The result carries no data, and the answer names the output file as a finfile path.
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        screen.idle()
        val result = answer(shadowOf(screen.serviceWebView).lastEvaluatedJavascript)
        assertEquals("finfile://${output.name}", result.getString("tempFilePath"))

        // editImage on a missing file fails with "file not found".
        val missing = answer(screen.call("editImage", JSONObject().put("src", "finfile://none.png")))
        assertEquals("editImage:fail file not found", missing.getString("errMsg"))
    }

    @Test
    fun chooseVideoFromTheSystemPickerCopiesTheVideo() {
        // The picked video is in the temp directory's parent, outside it, so the answer must name
        // a new copy.
        val picked = File(tempDir.parentFile, "picked.mp4").apply { writeBytes(ByteArray(4096) { 2 }) }
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        screen.call("chooseVideo", JSONObject().put("sourceType", JSONArray().put("album")))
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals("video/*", request.intent.type)
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        screen.idle()
        val result = answer(shadowOf(screen.serviceWebView).lastEvaluatedJavascript)
        assertEquals("chooseVideo:ok", result.getString("errMsg"))
        val copy = File(tempDir, result.getString("tempFilePath").removePrefix("finfile://"))
        assertTrue(copy.name.startsWith("tmp_video_"))
        assertEquals(picked.length(), copy.length())
    }

    @Test
    fun getVideoInfoReadsTheVideosMetadataAndFailsOnAMissingFile() {
        val video = mp4("tmp_info.mp4")
        val source = DataSource.toDataSource(video.absolutePath)
        // The shadow retriever knows these values only for this data source.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4500")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90")
        val info = answer(screen.call("getVideoInfo", JSONObject().put("src", "finfile://tmp_info.mp4")))
        assertEquals("getVideoInfo:ok", info.getString("errMsg"))
        assertEquals(640, info.getInt("width"))
        assertEquals(360, info.getInt("height"))
        // The 4500 ms duration is answered in seconds: 4.5.
        assertEquals(4.5, info.getDouble("duration"), 0.001)
        assertEquals("mp4", info.getString("type"))
        // The video file is 2048 bytes long and the answer's size is 2.
        assertEquals(2, info.getInt("size"))

        val missing = answer(screen.call("getVideoInfo", JSONObject().put("src", "finfile://none.mp4")))
        assertTrue(missing.getString("errMsg").startsWith("getVideoInfo:fail"))
    }

    @Test
    fun voicePlaysPausesAndStopsAndNeedsADuration() {
        val voice = File(tempDir, "tmp_voice.mp3").apply { writeText("voice") }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        // A voice without a duration fails, and pausing with nothing playing fails too.
        val noDuration = answer(screen.call("playVoice", JSONObject().put("filePath", "finfile://tmp_voice.mp3")))
        assertEquals("playVoice:fail duration invalid", noDuration.getString("errMsg"))
        assertEquals("pauseVoice:fail", answer(screen.call("pauseVoice")).getString("errMsg"))

        val play = answer(screen.call("playVoice", JSONObject().put("filePath", "finfile://tmp_voice.mp3").put("duration", 60)))
        assertEquals("playVoice:ok", play.getString("errMsg"))
        assertEquals("pauseVoice:ok", answer(screen.call("pauseVoice")).getString("errMsg"))
        assertEquals("stopVoice:ok", answer(screen.call("stopVoice")).getString("errMsg"))
        // Stopping twice fails the second time, since nothing is playing.
        assertEquals("stopVoice:fail", answer(screen.call("stopVoice")).getString("errMsg"))

        val sources = answer(screen.call("getAvailableAudioSources")).getJSONArray("audioSources")
        assertEquals("auto", sources.getString(0))
        // Five sources are listed, the first being "auto".
        assertEquals(5, sources.length())
    }

    @Test
    fun playVoiceStopsAfterTheGivenSeconds() {
        val voice = File(tempDir, "tmp_clip.mp3").apply { writeText("voice") }
        // The clip lasts 8000 ms, longer than the 3 seconds asked for, so only the duration can
        // end playback early.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.absolutePath), ShadowMediaPlayer.MediaInfo(8000, 0))
        val players = mutableListOf<MediaPlayer>()
        // The create listener captures the one player the API makes.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        screen.call("playVoice", JSONObject().put("filePath", "finfile://tmp_clip.mp3").put("duration", 3))
        // At 2.5 seconds the player is still started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)
        // One second later, past 3 seconds, it has reached END, the state of a released player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
    }

    @Test
    fun innerAudioSeeksTellsJsAndIsDestroyed() {
        // Idling first runs tasks the screen posted while opening.
        screen.idle()
        val song = File(tempDir, "tmp_song.mp3").apply { writeText("audio") }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.absolutePath), ShadowMediaPlayer.MediaInfo(5000, 0))
        assertEquals("setInnerAudioOption:ok",
            answer(screen.call("setInnerAudioOption", JSONObject().put("mixWithOther", false))).getString("errMsg"))
        // Loop, volume and rate are passed with the source on both create and play.
        val src = JSONObject().put("src", "finfile://tmp_song.mp3").put("loop", true).put("volume", 0.5).put("playbackRate", 1.5)
        innerAudio("create", src)
        innerAudio("play", src)
        // Seeking to 2.0 sends an onSeeked event.
        val seek = innerAudio("seek", JSONObject().put("position", 2.0))
        assertTrue(seek, seek!!.contains("onSeeked"))
        assertTrue(innerAudio("destroy")!!.contains("innerAudio:ok"))
        // Destroyed, the context is gone: seeking it again changes nothing and sends no event.
        assertTrue(innerAudio("seek", JSONObject().put("position", 1.0))!!.contains("innerAudio:ok"))
        // A seek with no data fails with a message about data.
        val seekMissing = answer(innerAudio("seek"))
        assertTrue(seekMissing.getString("errMsg").startsWith("innerAudio:fail data is"))
    }
}
