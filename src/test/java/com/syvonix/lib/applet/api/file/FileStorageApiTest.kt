package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.testing.AppletScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileStorageApiTest {

    private fun file(path: String) = JSONObject().put("filePath", path).put("encoding", "utf8")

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
            val temp = screen.call("base64ToTempFilePath", JSONObject().put("base64Data", png))!!
            val tempPath = Regex("\"tempFilePath\":\"([^\"]+)\"").find(temp)!!.groupValues[1].replace("\\/", "/")
            val saved = screen.call("saveFile", JSONObject().put("tempFilePath", tempPath))!!
            val savedPath = Regex("\"savedFilePath\":\"([^\"]+)\"").find(saved)!!.groupValues[1]
            val list = screen.call("getSavedFileList")!!
            assertTrue(list, list.contains("\"filePath\":\"$savedPath\""))
        }
    }

    @Test
    fun storageKeepsAValueAndRefusesAnItemOverOneMegabyte() {
        AppletScreen().use { screen ->
            screen.call("setStorageSync", JSONObject().put("key", "k").put("data", "v").put("dataType", "String"))
            assertEquals("v", JSONObject(screen.call("getStorageSync", JSONObject().put("key", "k"))!!).getString("data"))
            val big = JSONObject().put("key", "big").put("data", "x".repeat(1024 * 1024)).put("dataType", "String")
            val answer = JSONObject(screen.call("setStorageSync", big)!!)
            assertTrue(answer.toString(), answer.getString("errMsg").startsWith("setStorageSync:fail"))
            assertTrue(JSONObject(screen.call("getStorageSync", JSONObject().put("key", "big"))!!).optString("data").isEmpty())
        }
    }
}
