package com.syvonix.lib.applet.api.file

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Base64
import com.syvonix.lib.applet.testing.AppletScreen
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileStorageApiTest {

    /**
     * Callers add data to the returned object with put, which changes and returns this same
     * object.
     */
    private fun file(path: String) = JSONObject().put("filePath", path).put("encoding", "utf8")

    /** The JSON answer inside the program's callback script. */
    private fun answer(script: String?): JSONObject {
        // As in the other tests, a null or brace-less script makes substring throw.
        val text = script.orEmpty()
        // Everything from the first '{' to the last '}' is parsed, so nested objects and arrays
        // survive.
        return JSONObject(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1))
    }

    /**
     * The whole answer is the assertion message, so a failed step shows the program's errMsg; the
     * answer is returned for further checks.
     */
    private fun AppletScreen.ok(api: String, params: JSONObject = JSONObject()): JSONObject =
        answer(call(api, params)).also { assertEquals(it.toString(), "$api:ok", it.getString("errMsg")) }

    @Test
    fun fileDescriptorsOpenWriteReadTruncateStatAndClose() {
        AppletScreen().use { screen ->
            val fd = JSONObject(screen.call("openSync", JSONObject().put("filePath", "finfile://usr/fd.txt").put("flag", "w+"))!!).getString("data")
            // Ten hex digits decode to 5 bytes, which is what bytesWritten must report.
            val written = JSONObject(screen.call("writeSync", JSONObject().put("fd", fd).put("data", "68656c6c6f").put("encoding", "hex"))!!)
            assertEquals(5, written.getJSONObject("data").getInt("bytesWritten"))
            // Digits that are not hex must fail rather than write anything.
            val notHex = screen.call("writeSync", JSONObject().put("fd", fd).put("data", "zz").put("encoding", "hex"))!!
            assertTrue(notHex, notHex.contains("writeSync:fail"))
            assertEquals(5, JSONObject(screen.call("fstatSync", JSONObject().put("fd", fd))!!).getJSONObject("data").getInt("size"))
            // After truncating to 2 bytes, the read below can only return those two.
            screen.ok("ftruncate", JSONObject().put("fd", fd).put("length", 2))
            val read = screen.ok("read", JSONObject().put("fd", fd).put("arrayBufferLength", 2).put("length", 2).put("position", 0))
            // The Base64 of the first two bytes written, read from position 0.
            assertEquals("aGU=", read.getString("base64"))
            screen.ok("close", JSONObject().put("fd", fd))
            // A closed descriptor must no longer be readable.
            val closed = screen.call("readSync", JSONObject().put("fd", fd).put("arrayBufferLength", 1).put("length", 1))!!
            assertTrue(closed, closed.contains("readSync:fail bad file descriptor"))
            // Opening with flag r does not create the file, so a missing one fails.
            val missing = screen.call("openSync", JSONObject().put("filePath", "finfile://usr/none.txt").put("flag", "r"))!!
            assertTrue(missing, missing.contains("no such file or directory"))
            screen.ok("truncate", JSONObject().put("filePath", "finfile://usr/fd.txt").put("length", 1))
            // A recursive stat of the directory answers with a list of entries, each holding a
            // path and its own stats.
            val stats = screen.ok("stat", JSONObject().put("path", "finfile://usr").put("recursive", true)).getJSONArray("stats")
            val entry = (0 until stats.length()).map { stats.getJSONObject(it) }.first { it.getString("path").endsWith("fd.txt") }
            // After truncating by path to 1, the entry's size is 1.
            assertEquals(1, entry.getJSONObject("stats").getInt("size"))
        }
    }

    @Test
    fun pathOperationsInTheUserDir() {
        AppletScreen().use { screen ->
            screen.ok("mkdir", JSONObject().put("dirPath", "finfile://usr/a/b").put("recursive", true))
            screen.ok("writeFile", file("finfile://usr/a/b/x.txt").put("data", "hi"))
            // Appending "!" to "hi" leaves "hi!", checked after the rename and copy.
            screen.ok("appendFile", file("finfile://usr/a/b/x.txt").put("data", "!"))
            screen.ok("rename", JSONObject().put("oldPath", "finfile://usr/a/b/x.txt").put("newPath", "finfile://usr/a/b/y.txt"))
            screen.ok("copyFile", JSONObject().put("srcPath", "finfile://usr/a/b/y.txt").put("destPath", "finfile://usr/a/z.txt"))
            // Only y.txt is listed, so the rename removed x.txt and the copy to a/z.txt left b
            // alone.
            assertEquals(JSONArray().put("y.txt").toString(), screen.ok("readdir", JSONObject().put("dirPath", "finfile://usr/a/b")).getJSONArray("files").toString())
            val info = screen.ok("getFileInfo", JSONObject().put("filePath", "finfile://usr/a/z.txt"))
            assertEquals("hi!", answer(screen.call("readFile", file("finfile://usr/a/z.txt"))).getString("data"))
            // The digest getFileInfo reports for z.txt, checked against a fixed value for its
            // three bytes of content.
            assertEquals("aff97160474a056e838c1f721af01edf", info.getString("digest"))
            screen.ok("unlink", JSONObject().put("filePath", "finfile://usr/a/z.txt"))
            // a still holds b/y.txt, so a non-recursive rmdir fails with "directory not empty".
            val nonEmpty = answer(screen.call("rmdir", JSONObject().put("dirPath", "finfile://usr/a")))
            assertEquals("rmdir:fail directory not empty", nonEmpty.getString("errMsg"))
            screen.ok("rmdir", JSONObject().put("dirPath", "finfile://usr/a").put("recursive", true))
            val gone = answer(screen.call("access", JSONObject().put("path", "finfile://usr/a")))
            // The failure message ends with the path that was asked for.
            assertEquals("access:fail no such file or directory finfile://usr/a", gone.getString("errMsg"))
        }
    }

    @Test
    fun unzipExtractsIntoTheUserDir() {
        // An in-memory zip with a single entry, in/a.txt, holding "zipped".
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("in/a.txt")); it.write("zipped".toByteArray()); it.closeEntry() }
        }.toByteArray()
        AppletScreen().use { screen ->
            screen.ok("writeFile", JSONObject().put("filePath", "finfile://usr/p.zip").put("encoding", "base64")
                .put("data", Base64.encodeToString(zip, Base64.NO_WRAP)))
            screen.ok("unzip", JSONObject().put("zipFilePath", "finfile://usr/p.zip").put("targetPath", "finfile://usr/out"))
            // The entry's folder is kept below the target, so the file lands at out/in/a.txt.
            assertEquals("zipped", JSONObject(screen.call("readFileSync", file("finfile://usr/out/in/a.txt"))!!).getString("data"))
        }
    }

    @Test
    fun writeFileThenReadFileInUserDir() {
        AppletScreen().use { screen ->
            val written = screen.call("writeFile", file("finfile://usr/note.txt").put("data", "hello"))
            assertTrue(written, written!!.contains("writeFile:ok"))
            val read = JSONObject(screen.call("readFileSync", file("finfile://usr/note.txt"))!!)
            assertEquals("hello", read.getString("data"))
        }
    }

    @Test
    fun writingToTempOrOutsideUserDirIsRefused() {
        AppletScreen().use { screen ->
            for (path in listOf("finfile://tmp/a.txt", "finfile://usr/../a.txt")) {
                val answer = screen.call("writeFile", file(path).put("data", "x"))
                assertTrue(answer, answer!!.contains("writeFile:fail permission denied"))
            }
        }
    }

    @Test
    fun savedFileIsListed() {
        AppletScreen().use { screen ->
            val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
            // The base64 PNG becomes a temp file whose path is pulled from the raw answer.
            val temp = screen.call("base64ToTempFilePath", JSONObject().put("base64Data", png))!!
            // The raw answer escapes slashes as "\/", which are turned back into "/".
            val tempPath = (Regex("\"tempFilePath\":\"([^\"]+)\"").find(temp) ?: error(temp)).groupValues[1].replace("\\/", "/")
            val saved = screen.call("saveFile", JSONObject().put("tempFilePath", tempPath))!!
            // The saved path is kept in its escaped form, since the raw list text below is
            // searched for it that way.
            val savedPath = Regex("\"savedFilePath\":\"([^\"]+)\"").find(saved)!!.groupValues[1]
            val list = screen.call("getSavedFileList")!!
            assertTrue(list, list.contains("\"filePath\":\"$savedPath\""))
            // Unescaped here, as the parameter object escapes it again on its own.
            val savedFile = JSONObject().put("filePath", savedPath.replace("\\/", "/"))
            // The saved picture was re-encoded on its way to a temp file: its own bytes come back.
            val bytes = Base64.decode(screen.ok("fileToBase64", savedFile).getString("data"), Base64.NO_WRAP)
            // The first four bytes must be 0x89 'P' 'N' 'G', the start of the PNG signature.
            assertTrue(bytes.copyOf(4).contentEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())))
            // The size getSavedFileInfo reports must equal the bytes just read.
            assertEquals(bytes.size, screen.ok("getSavedFileInfo", savedFile).getInt("size"))
            screen.ok("removeSavedFile", savedFile)
            // Once removed, the file's info is no longer found.
            assertEquals("getSavedFileInfo:fail file not exist", answer(screen.call("getSavedFileInfo", savedFile)).getString("errMsg"))
        }
    }

    @Test
    fun storageKeepsAValueAndRefusesAnItemOverOneMegabyte() {
        AppletScreen().use { screen ->
            screen.call("setStorageSync", JSONObject().put("key", "k").put("data", "v").put("dataType", "String"))
            assertEquals("v", JSONObject(screen.call("getStorageSync", JSONObject().put("key", "k"))!!).getString("data"))
            // With its three-character key this item holds 1,048,576 + 3 = 1,048,579 characters,
            // three over the 1 MB most one item may hold.
            val big = JSONObject().put("key", "big").put("data", "x".repeat(1024 * 1024)).put("dataType", "String")
            val answer = JSONObject(screen.call("setStorageSync", big)!!)
            assertTrue(answer.toString(), answer.getString("errMsg").startsWith("setStorageSync:fail"))
            // An empty optString shows the refused item was never stored.
            assertTrue(JSONObject(screen.call("getStorageSync", JSONObject().put("key", "big"))!!).optString("data").isEmpty())
        }
    }

    @Test
    fun openDocumentNeedsAnAppAndChooseFileCopiesThePickIntoTemp() {
        AppletScreen().use { screen ->
            screen.ok("writeFile", file("finfile://usr/doc.txt").put("data", "doc"))
            // With no activity able to view the file, openDocument fails before starting anything.
            val none = answer(screen.call("openDocument", JSONObject().put("filePath", "finfile://usr/doc.txt").put("fileType", "pdf")))
            assertEquals("openDocument:fail no app can open this file", none.getString("errMsg"))
            val viewer = ComponentName("com.example.viewer", "com.example.viewer.View")
            // A viewer activity is registered with a VIEW filter for any type in the DEFAULT
            // category, the category implicit intents are resolved with.
            shadowOf(screen.activity.packageManager).addActivityIfNotPresent(viewer)
            shadowOf(screen.activity.packageManager).addIntentFilterForActivity(viewer,
                IntentFilter(Intent.ACTION_VIEW).apply { addDataType("*/*"); addCategory(Intent.CATEGORY_DEFAULT) })
            screen.ok("openDocument", JSONObject().put("filePath", "finfile://usr/doc.txt").put("fileType", "pdf"))

            screen.call("chooseFile", JSONObject())
            // chooseFile must have started an ACTION_GET_CONTENT activity for a result.
            val pick = shadowOf(screen.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            val picked = File.createTempFile("pick", ".txt").apply { writeText("picked") }
            // The pick is answered with a file Uri of a temp file holding "picked".
            shadowOf(screen.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            screen.idle()
            // The chooser answer is the last script evaluated into the service web view after
            // idle.
            val chosen = answer(shadowOf(screen.serviceWebView).lastEvaluatedJavascript).getJSONArray("tempFiles").getJSONObject(0)
            // 6 is the length of "picked", so the size counts the copied bytes.
            assertEquals(6, chosen.getInt("size"))
            // The chosen file's path is readable through the program's own file calls.
            assertEquals("picked", JSONObject(screen.call("readFileSync", file(chosen.getString("path")))!!).getString("data"))
        }
    }

    @Test
    fun storageAsyncInfoRemoveClearAndTheTenMegabyteTotal() {
        AppletScreen().use { screen ->
            screen.call("setStorage", JSONObject().put("key", "a").put("data", "1").put("dataType", "String"))
            assertEquals("1", answer(screen.call("getStorage", JSONObject().put("key", "a"))).getString("data"))
            // After one set the key list is exactly ["a"].
            assertEquals("[\"a\"]", answer(screen.call("getStorageInfo")).getJSONArray("keys").toString())
            screen.call("removeStorage", JSONObject().put("key", "a"))
            assertEquals("getStorage:fail data not found", answer(screen.call("getStorage", JSONObject().put("key", "a"))).getString("errMsg"))
            val batch = JSONArray().put(JSONObject().put("key", "b").put("data", "2")).put(JSONObject().put("key", "c").put("data", "3"))
            screen.call("batchSetStorageSync", JSONObject().put("data", batch))
            // Batch get answers values in the order the keys were asked: b then c.
            assertEquals("[\"2\",\"3\"]", JSONObject(screen.call("batchGetStorageSync", JSONObject().put("data", JSONArray().put("b").put("c")))!!).getJSONArray("data").toString())
            screen.call("clearStorage")
            // clearStorage empties the key list.
            assertEquals(0, answer(screen.call("getStorageInfo")).getJSONArray("keys").length())
            val mb = "x".repeat(1024 * 1024 - 3)   // with its 3-character key: 1 MB, the most one item may hold
            // Keys k10 to k19 all have three characters, so ten items of 1 MB each fill the whole
            // 10 MB total.
            for (i in 10..19) screen.call("setStorage", JSONObject().put("key", "k$i").put("data", mb).put("dataType", "String"))
            // Any further item, even one character, must now be refused.
            val full = answer(screen.call("setStorage", JSONObject().put("key", "more").put("data", "x").put("dataType", "String")))
            assertTrue(full.toString(), full.getString("errMsg").startsWith("setStorage:fail"))
        }
    }
}
