/*
 * Exposes file-descriptor style file operations to an applet: open, read, write, close, stat,
 * fstat, truncate and ftruncate. Each private operation reads its arguments from a JSON param
 * object and turns the virtual path into a local one through the host's app config. It returns a
 * Pair of a success flag and an apiOk or apiFail result. The public Async wrappers send that
 * result to an ICallback, and the Sync wrappers reshape it into a JSON string. Open files are kept
 * in fdMap under random descriptor strings, so open must come before read, write, fstat, ftruncate
 * or close on a descriptor, and close drops the entry.
 */
package com.syvonix.lib.applet.api.file

import android.os.Build
import android.system.Os
import android.util.Base64
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isEmpty
import com.syvonix.lib.applet.utils.StreamLoadUtil
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.Charset
import kotlin.random.Random

/**
 * The host supplies both the activity and appConfig used for path resolution. The descriptor table
 * lives in this instance, so descriptors are only meaningful to the FileModule that issued them.
 */
class FileModule(private val host: Host) {

    /**
     * Descriptor string to OpenFile. Entries are added only by open and removed only by close, so
     * a descriptor and the RandomAccessFile it holds stay live until close is called on it.
     */
    private val fdMap = HashMap<String, OpenFile>()

    /**
     * Twelve flag strings are accepted. Any other string makes open fail with "invalid flag"
     * before the filesystem is touched.
     */
    private fun isValidFlag(flag: String): Boolean {
        return when (flag) {
            "a", "r", "w", "a+", "as", "ax", "r+", "w+", "wx", "as+", "ax+", "wx+" -> true
            else -> false
        }
    }

    /**
     * Used only by write's text branch. A null return becomes an "invalid coding" failure there.
     * The first four names go straight to Charset.forName, and every UTF-16 alias maps to
     * UTF_16LE. For example, "ucs2" gives UTF_16LE, while "utf16" without the "le" gives null.
     */
    private fun toCharset(name: String): Charset? {
        return when (name) {
            "latin1", "utf8", "ascii", "utf-8" -> Charset.forName(name)
            "utf16le", "ucs2", "ucs-2", "utf-16le" -> Charsets.UTF_16LE
            else -> null
        }
    }

    /**
     * Callers treat an empty return as "permission denied" or "no such file", depending on the
     * operation.
     */
    private fun resolveLocalPath(filePath: String): String {
        return host.appConfig.getLocalFileAbsolutePath(host.activity, filePath)
    }

    /**
     * The entry is removed before the stream is closed, so a close that throws still frees the
     * descriptor and still reports success. A second close on the same fd finds nothing and fails
     * with "bad file descriptor". Descriptors opened on a directory hold a null file, which the
     * safe call skips.
     */
    private fun close(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")

        val openFile = fdMap.remove(fd)
        if (openFile == null) {
            return false to apiFail(event, "bad file descriptor")
        }

        try {
            openFile.getFile()?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true to apiOk(event)
    }

    /**
     * The local path recorded at open time is statted directly rather than resolved again. The
     * virtual path must still carry a user, temp or store prefix.
     */
    private fun fstat(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")

        val openFile = fdMap[fd]
        if (openFile != null) {
            val finFilePath = openFile.getFinFilePath()
            if (!PathPermission.isUserPath(finFilePath) && !PathPermission.isTempPath(finFilePath)
                    && !PathPermission.isStorePath(finFilePath)
            ) {
                return false to apiFail(event, "permission denied")
            }

            val result = apiOk(event)
            // getStats returns an empty object when the stat call throws, so success can carry
            // stats with no fields.
            result.putOpt("stats", getStats(openFile.getLocalPath()))
            return true to result
        } else {
            return false to apiFail(event, "bad file descriptor")
        }
    }

    /**
     * The descriptor is used only to find its virtual path. The file is resized through
     * java.io.File on a freshly resolved path, not through the open RandomAccessFile. Only
     * user-prefix paths are allowed.
     */
    private fun ftruncate(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val length = param.optLong("length")

        val openFile = fdMap[fd]
        if (openFile != null) {
            // The length is checked before any filesystem access. A length of zero is valid and
            // empties the file.
            if (length < 0) {
                return false to apiFail(event, "illegal length \"$length\"")
            }

            val finFilePath = openFile.getFinFilePath()
            if (!PathPermission.isUserPath(finFilePath)) {
                return false to apiFail(event, "permission denied, open $finFilePath")
            }
            val localPath = resolveLocalPath(finFilePath)
            if (localPath.isEmpty()) {
                return false to apiFail(event, "permission denied, open $finFilePath")
            }
            val file = File(localPath)
            if (file.parentFile?.exists() != true) {
                return false to apiFail(event, "no such file or directory, open $finFilePath")
            }
            if (!file.exists()) {
                return false to apiFail(event, "no such file or directory, open $finFilePath")
            }
            if (file.isDirectory) {
                return false to apiFail(event, "illegal operation on a directory, open \"$finFilePath\"")
            }
            return try {
                // A file that is too short grows by appending zero bytes, and a longer one is cut
                // by rewriting its first length bytes. For a 10-byte file, length 4 reads all 10
                // bytes, keeps 4 and writes them back, while length 16 appends 6 zero bytes. An
                // equal length rewrites the same content.
                if (file.length() < length) {
                    file.appendBytes(ByteArray((length - file.length()).toInt()))
                } else {
                    file.writeBytes(file.readBytes().take(length.toInt()).toByteArray())
                }
                true to apiOk(event)
            } catch (e: Exception) {
                e.printStackTrace()
                // Only an IOException whose message contains the no-space text is mapped to the
                // storage-limit message. Every other failure gets the generic apiFail.
                if (e is IOException) {
                    if (e.message?.contains("No space left on device") == true) {
                        return false to apiFail(event, "the maximum size of the file storage limit is exceeded")
                    }
                }
                return false to apiFail(event)
            }
        } else {
            return false to apiFail(event, "bad file descriptor")
        }
    }

    /**
     * Checks run in this order: path prefix, flag, resolved path, then parent directory.
     * Flag-specific existence handling comes next, and only then is a descriptor allocated and the
     * file opened.
     */
    private fun open(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        val flag = param.optString("flag", "r")
        if (!PathPermission.isUserPath(filePath) && !PathPermission.isTempPath(filePath) && !PathPermission.isStorePath(filePath)) {
            return false to apiFail(event, "no such file or directory, open $filePath")
        }

        if (!isValidFlag(flag)) {
            return false to apiFail(event, "invalid flag \"$flag\"")
        }

        val localPath = resolveLocalPath(filePath)
        if (localPath.isEmpty()) {
            return false to apiFail(event, "no such file or directory, open $filePath")
        }
        val file = File(localPath)
        if (file.parentFile?.exists() != true) {
            return false to apiFail(event, "no such file or directory, open $filePath")
        }

        // The "a" family creates a missing file here. "r" and "r+" require the file to exist. "w"
        // and "w+" empty an existing file. The x flags refuse an existing file. For w and x flags
        // a missing file is created later, when OpenFile opens it in "rw" mode.
        when (flag) {
            "a",
            "a+",
            "as",
            "as+" -> {
                if (!file.exists()) {
                    try {
                        file.createNewFile()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return false to apiFail(event)
                    }
                }
            }
            "r", "r+" -> {
                if (!file.exists()) {
                    return false to apiFail(event, "no such file or directory \"$filePath\"")
                }
            }
            "w",
            "w+" -> {
                if (file.exists()) {
                    try {
                        // Writing an empty array cuts an existing file to zero length before the
                        // descriptor is opened.
                        file.writeBytes(ByteArray(0))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return false to apiFail(event)
                    }
                }
            }
            "ax",
            "wx",
            "ax+",
            "wx+" -> {
                if (file.exists()) {
                    return false to apiFail(event, "file already exists, open \"$filePath\"")
                }
            }
            else -> {
            }
        }

        // Redraws until the key is unused, so an existing descriptor is never overwritten.
        var fd = generateFd()
        while (fdMap.containsKey(fd)) {
            fd = generateFd()
        }
        // Building OpenFile opens the RandomAccessFile. If that throws, open fails generically and
        // no fdMap entry is left behind.
        val openFile = try {
            OpenFile(flag, localPath, filePath)
        } catch (e: Exception) {
            e.printStackTrace()
            return false to apiFail(event)
        }
        fdMap[fd] = openFile

        val result = apiOk(event)
        // openSync renames this key to "data".
        result.put("fd", fd)

        return true to result
    }

    /**
     * Allocates a buffer of arrayBufferLength bytes and reads up to length bytes into it at
     * offset. It returns the count and the whole buffer as base64, not just the bytes that were
     * read.
     */
    private fun read(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val arrayBufferLength = param.optInt("arrayBufferLength")
        if (arrayBufferLength < 0) {
            return false to apiFail(event, "The value of \"arrayBufferLength\" is out of range.")
        }
        // Catching OutOfMemoryError turns a huge requested size into an out-of-range failure
        // instead of a crash.
        val bytes = try {
            ByteArray(arrayBufferLength)
        } catch (e: OutOfMemoryError) {
            return false to apiFail(event, "The value of \"arrayBufferLength\" is out of range.")
        }

        val offset = param.optInt("offset")
        val length = param.optInt("length")
        val position = param.optLong("position")

        val openFile = fdMap[fd]
        if (openFile != null) {
            if (offset < 0) {
                return false to apiFail(event, "The value of \"offset\" is out of range.")
            }

            if (length < 0) {
                return false to apiFail(event, "The value of \"length\" is out of range.")
            }

            if (position < 0) {
                return false to apiFail(event, "The value of \"position\" is out of range.")
            }

            // Unlike write, read does not check path prefixes. It only needs the virtual path to
            // resolve to a non-empty local path.
            val filePath = openFile.getFinFilePath()
            val localPath = resolveLocalPath(filePath)
            if (localPath.isEmpty()) {
                return false to apiFail(event, "permission denied")
            }

            val file = File(localPath)
            if (file.parentFile?.exists() != true) {
                return false to apiFail(event, "no such file or directory, read $filePath")
            }
            if (file.isDirectory) {
                return false to apiFail(event, "illegal operation on a directory, read \"$filePath\"")
            }

            val flag = openFile.getFlag()
            // The write-only flags "a", "as", "ax", "w" and "wx" are rejected here. Every flag
            // with a plus sign, and plain "r", may read.
            if (flag !in listOf("a+", "ax+", "as+", "r+", "r", "w+", "wx+")) {
                return false to apiFail(event, "operation not permitted, read")
            }

            // Widening to Long keeps offset plus length from overflowing Int. With an 8-byte
            // buffer, offset 6 and length 4 give 10, which is more than 8, so the read fails.
            if (offset.toLong() + length > bytes.size) {
                return false to apiFail(event, "The value of \"length\" or \"offset\" is out of range.")
            }

            return try {
                val result = apiOk(event)
                val file = openFile.getFile()
                // A zero length skips the read and returns the untouched, zero-filled buffer.
                if (length == 0) {
                    result.putOpt("bytesRead", 0)
                    result.putOpt("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                } else {
                    // The file is seeked only when the caller sent position. Otherwise the read
                    // continues from the current file pointer, which earlier reads and writes on
                    // the same fd have moved.
                    if (param.has("position") && file != null) {
                        file.seek(position)
                    }
                    // A null file (a directory descriptor) and end of file both report bytesRead
                    // 0.
                    val read = file?.read(bytes, offset, length) ?: -1
                    result.putOpt("bytesRead", if (read == -1) 0 else read)
                    result.putOpt("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                }
                true to result
            } catch (e: Exception) {
                e.printStackTrace()
                return false to apiFail(event)
            }
        } else {
            return false to apiFail(event, "bad file descriptor")
        }
    }

    /**
     * Package files are tried first, then the local filesystem. The recursive flag is read as a
     * string and counts as true unless it is "false", "null" or empty. A boolean true arrives as
     * "true" and is recursive, and an absent key is not.
     */
    private fun stat(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val path = param.optString("path")
        val recursiveStr = param.optString("recursive", "")
        val r = recursiveStr == "false"
                || recursiveStr == "null"
                || recursiveStr.isEmpty()
        val recursive = !r

        // A package hit is returned as success without touching the local path.
        val packageFileResult = statPackageFile(event, path, recursive)
        if (packageFileResult != null) {
            return true to packageFileResult
        }

        val localPath = resolveLocalPath(path)
        if (localPath.isEmpty()) {
            return false to apiFail(event, "permission denied, open $path")
        }

        val file = File(localPath)
        if (!file.exists()) {
            return false to apiFail(event, "no such file or directory $path")
        }

        val result = apiOk(event)
        // A recursive stat of a directory yields an array. It starts with a "/" entry for the
        // directory itself, followed by one entry for each regular file beneath it. Subdirectories
        // get no entry of their own, because listFilesStats emits only non-directories.
        if (recursive && file.isDirectory) {
            val array = JSONArray()

            val json = JSONObject()
            json.put("path", "/")
            json.put("stats", getStats(localPath))
            array.put(json)
            val fileList = listFilesStats(file, localPath)
            for (i in 0 until fileList.length()) {
                array.put(fileList[i])
            }
            result.putOpt("stats", array)
        } else {
            result.putOpt("stats", getStats(localPath))
        }
        return true to result
    }

    /**
     * Path-based twin of ftruncate. It applies the same length rule, user-prefix rule and resize
     * strategy without needing an open descriptor.
     */
    private fun truncate(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        val length = param.optLong("length")

        if (length < 0) {
            return false to apiFail(event, "illegal length \"$length\"")
        }

        if (!PathPermission.isUserPath(filePath)) {
            return false to apiFail(event, "permission denied, open $filePath")
        }

        val localPath = resolveLocalPath(filePath)
        if (localPath.isEmpty()) {
            return false to apiFail(event, "permission denied, open $filePath")
        }
        val file = File(localPath)
        if (file.parentFile?.exists() != true) {
            return false to apiFail(event, "no such file or directory, open $filePath")
        }
        if (!file.exists()) {
            return false to apiFail(event, "no such file or directory, open $filePath")
        }
        if (file.isDirectory) {
            return false to apiFail(event, "illegal operation on a directory, open \"$filePath\"")
        }

        return try {
            if (file.length() < length) {
                file.appendBytes(ByteArray((length - file.length()).toInt()))
            } else {
                file.writeBytes(file.readBytes().take(length.toInt()).toByteArray())
            }
            true to apiOk(event)
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is IOException) {
                if (e.message?.contains("No space left on device") == true) {
                    return false to apiFail(event, "the maximum size of the file storage limit is exceeded")
                }
            }
            return false to apiFail(event)
        }
    }

    /**
     * Checks run in this order: descriptor, numeric ranges, user prefix, resolved path, parent
     * directory, directory, then data decoding. Only after decoding is the "r" flag checked. So
     * bad data on a read-only descriptor reports the decode error first.
     */
    private fun write(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val data = param.optString("data")
        val offset = param.optLong("offset")
        val length = param.optLong("length")
        val encoding = param.optString("encoding")
        val position = param.optLong("position")

        val openFile = fdMap[fd]
        if (openFile != null) {
            if (offset < 0) {
                return false to apiFail(event, "The value of \"offset\" is out of range.")
            }

            if (length < 0) {
                return false to apiFail(event, "The value of \"length\" is out of range.")
            }

            if (position < 0) {
                return false to apiFail(event, "The value of \"position\" is out of range.")
            }

            val filePath = openFile.getFinFilePath()

            if (!PathPermission.isUserPath(filePath)) {
                return false to apiFail(event, "permission denied")
            }

            val localPath = resolveLocalPath(filePath)
            if (localPath.isEmpty()) {
                return false to apiFail(event, "permission denied")
            }

            val file = File(localPath)
            if (file.parentFile?.exists() != true) {
                return false to apiFail(event, "no such file or directory, write $filePath")
            }
            if (file.isDirectory) {
                return false to apiFail(event, "illegal operation on a directory, write \"$filePath\"")
            }

            // Only the "binary" branch applies offset and length. "base64" and "hex" write the
            // full decoded data, and text encodings write the whole string. A missing encoding
            // reaches toCharset and fails there.
            val bytes = when (encoding) {
                "base64" -> {
                    try {
                        Base64.decode(data, Base64.NO_WRAP)
                    } catch (e: IllegalArgumentException) {
                        return false to apiFail(event)
                    }
                }
                "binary" -> {
                    val fullByteArray = try {
                        Base64.decode(data, Base64.NO_WRAP)
                    } catch (e: IllegalArgumentException) {
                        return false to apiFail(event)
                    }
                    // Here offset must fall inside the decoded data. For 10 decoded bytes, offset
                    // 2 with length 5 writes bytes 2 to 6, and length 0 writes bytes 2 to 9.
                    // Offset 10 fails.
                    if (fullByteArray.size <= offset) {
                        return false to apiFail(event, "the value of \"offset\" is out of range")
                    }
                    if (length > 0) {
                        if (fullByteArray.size - offset < length) {
                            return false to apiFail(event, "the value of \"length\" is out of range")
                        }
                        fullByteArray.drop(offset.toInt()).take(length.toInt()).toByteArray()
                    } else {
                        fullByteArray.drop(offset.toInt()).toByteArray()
                    }
                }
                "hex" -> {
                    try {
                        data.hexToBytes()
                    } catch (e: IllegalArgumentException) {
                        return false to apiFail(event)
                    }
                }
                else -> {
                    val charset = toCharset(encoding)
                    if (charset != null) {
                        data.toByteArray(charset)
                    } else {
                        return false to apiFail(event, "invalid coding $encoding")
                    }
                }
            }

            // Only plain "r" blocks writing. "r+" and every other accepted flag may write.
            if (openFile.getFlag() == "r") {
                return false to apiFail(event, "operation not permitted, write")
            }

            return try {
                val randomAccessFile = openFile.getFile()
                // For append flags, each write seeks to the current end of the resolved file, so
                // position is ignored. Other flags seek only when position is given, otherwise
                // writing from the current pointer.
                if (openFile.getFlag().startsWith("a")) {
                    randomAccessFile?.seek(file.length())
                } else {
                    if (param.has("position") && randomAccessFile != null) {
                        randomAccessFile.seek(position)
                    }
                }
                randomAccessFile?.write(bytes)
                val result = apiOk(event)
                // bytesWritten is the size of the decoded data. Partial writes are not counted
                // separately.
                result.putOpt("bytesWritten", bytes.size)
                true to result
            } catch (e: Exception) {
                e.printStackTrace()
                return false to apiFail(event)
            }
        } else {
            return false to apiFail(event, "bad file descriptor")
        }
    }

    /**
     * Each Async wrapper runs its operation on the calling thread. It sends the result object to
     * onSuccess or onFail, depending on the Pair's flag.
     */
    fun openAsync(event: String, param: JSONObject, callback: ICallback) {
        open(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    /**
     * Dispatches read's result as it stands, carrying bytesRead and base64 on success.
     */
    fun readAsync(event: String, param: JSONObject, callback: ICallback) {
        read(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    /**
     * Dispatches stat's result, where stats is an object or, for a recursive directory, an array.
     */
    fun statAsync(event: String, param: JSONObject, callback: ICallback) {
        stat(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    /**
     * Dispatches truncate's result, which has no fields beyond what apiOk or apiFail put in it.
     */
    fun truncateAsync(event: String, param: JSONObject, callback: ICallback) {
        truncate(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    /**
     * Dispatches write's result with bytesWritten on success.
     */
    fun writeAsync(event: String, param: JSONObject, callback: ICallback) {
        write(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    /**
     * Dispatches ftruncate's result unchanged.
     */
    fun ftruncateAsync(event: String, param: JSONObject, callback: ICallback) {
        ftruncate(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    /**
     * Builds a 16-character string by picking characters from the alphanumeric source by random
     * index. Uniqueness is enforced by the loop in open, not here.
     */
    private fun generateFd(): String {
        val src = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        return StringBuilder().apply {
            for (i in 0..15) {
                append(src[Random.nextInt(0, 61)])
            }
        }.toString()
    }

    /**
     * On success the descriptor is moved from "fd" to "data". A failure is returned unchanged.
     */
    fun openSync(event: String, param: JSONObject): String {
        val result = open(event, param).second
        if (result.has("fd")) {
            result.put("data", result.optString("fd"))
            result.remove("fd")
        }
        return result.toString()
    }

    /**
     * Builds a fresh object with errMsg copied from the result. On success, bytesRead and base64
     * are nested under "data". A failure carries only errMsg.
     */
    fun readSync(event: String, param: JSONObject): String {
        val result = read(event, param).second
        val jsonObject = JSONObject()
        jsonObject.put("errMsg", result.opt("errMsg"))
        val data = JSONObject()
        if (result.has("bytesRead")) {
            data.put("bytesRead", result.opt("bytesRead"))
        }
        if (result.has("bytesRead")) {
            data.put("base64", result.opt("base64"))
        }
        // isEmpty is the extension imported from modules.ext, so "data" is left out when neither
        // field was copied.
        if (!data.isEmpty()) {
            jsonObject.put("data", data)
        }
        return jsonObject.toString()
    }

    /**
     * Moves stats under "data", which may be an array for a recursive directory stat.
     */
    fun statSync(event: String, param: JSONObject): String {
        val result = stat(event, param).second
        if (result.has("stats")) {
            result.put("data", result.opt("stats"))
            result.remove("stats")
        }
        return result.toString()
    }

    /**
     * Returns the raw result string, since truncate adds no payload to rename.
     */
    fun truncateSync(event: String, param: JSONObject): String {
        return truncate(event, param).second.toString()
    }

    /**
     * Keeps errMsg at the top level and nests every remaining key under "data". When nothing
     * remains, "data" is omitted.
     */
    fun writeSync(event: String, param: JSONObject): String {
        val result = write(event, param).second
        val dataJsonObject = JSONObject()
        dataJsonObject.put("errMsg", result.opt("errMsg"))
        result.remove("errMsg")
        if (!result.isEmpty()) {
            dataJsonObject.put("data", result)
        }
        return dataJsonObject.toString()
    }

    /**
     * Returns ftruncate's result string without reshaping it.
     */
    fun ftruncateSync(event: String, param: JSONObject): String {
        return ftruncate(event, param).second.toString()
    }

    /**
     * Dispatches close's result. Close succeeds whenever the descriptor existed.
     */
    fun closeAsync(event: String, param: JSONObject, callback: ICallback) {
        close(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    /**
     * Returns close's result string directly.
     */
    fun closeSync(event: String, param: JSONObject): String {
        return close(event, param).second.toString()
    }

    /**
     * Dispatches fstat's result, with stats as a single object.
     */
    fun fstatAsync(event: String, param: JSONObject, callback: ICallback) {
        fstat(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    /**
     * Renames stats to "data", the same way statSync does.
     */
    fun fstatSync(event: String, param: JSONObject): String {
        val result = fstat(event, param).second
        if (result.has("stats")) {
            result.put("data", result.opt("stats"))
            result.remove("stats")
        }
        return result.toString()
    }

    /**
     * Os.stat needs API 21 (LOLLIPOP). On older devices, or if stat throws (for example on a
     * missing path), the returned object is empty. The times are the seconds fields of StructStat,
     * while isFile and isDirectory come from java.io.File.
     */
    private fun getStats(path: String): JSONObject {
        val result = JSONObject()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val stat = Os.stat(path)
                result.putOpt("mode", stat.st_mode)
                result.putOpt("size", stat.st_size)
                result.putOpt("lastAccessedTime", stat.st_atime)
                result.putOpt("lastModifiedTime", stat.st_mtime)
                val file = File(path)
                result.putOpt("isFile", file.isFile)
                result.putOpt("isDirectory", file.isDirectory)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return result
    }

    /**
     * Builds stats for a file inside the applet package, or returns null if the path is not such a file.
     */
    private fun statPackageFile(event: String, path: String, recursive: Boolean): JSONObject? {
        // Looks up the package entry's JSON text, then maps the path through a relative path to a
        // native file. That file's modification time, divided from milliseconds to seconds (5000
        // ms gives 5), serves as both access and modification time. A null relative or native
        // path, or any exception, makes the method return null, so stat falls back to local files.
        try {
            val rel = StreamLoadUtil.getPackageFileInfo(host, path)
            val rel2 = StreamLoadUtil.getRelativePath(host.activity, path, host.appConfig)
            rel2?.let {
                StreamLoadUtil.getPackageFilePath(host, it)?.let { native ->
                    val time = File(native).lastModified() / 1000
                    val result = apiOk(event)
                    // Text that is not a valid JSON object throws here. The empty catch then turns
                    // that into a null return.
                    val json = JSONObject(rel)
                    if (json.has("files")) {
                        // Entries with a "files" list are directories; a non-recursive stat
                        // reports them as a directory of size zero.
                        if (recursive) {
                            // The recursive directory case is handed to FileStatsMapper with the
                            // entry JSON and the shared time.
                            result.putOpt("stats", FileStatsMapper(json, time))
                        } else {
                            val stats = JSONObject()
                            stats.putOpt("mode", 16676)
                            stats.putOpt("size", 0)
                            stats.putOpt("lastAccessedTime", time)
                            stats.putOpt("lastModifiedTime", time)
                            stats.putOpt("isFile", false)
                            stats.putOpt("isDirectory", true)
                            result.putOpt("stats", stats)
                        }
                    } else {
                        val stats = JSONObject()
                        stats.putOpt("mode", 33060)
                        // A file's size comes from the package info entry, not from the native
                        // file on disk.
                        stats.putOpt("size", json.opt("size"))
                        stats.putOpt("lastAccessedTime", time)
                        stats.putOpt("lastModifiedTime", time)
                        stats.putOpt("isFile", true)
                        stats.putOpt("isDirectory", false)
                        result.putOpt("stats", stats)
                    }
                    return result
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Walks the tree depth-first and emits entries only for non-directories. Each path is relative
     * to basePath and carries a leading slash. If listFiles returns null, an empty array is
     * returned for that directory.
     */
    private fun listFilesStats(file: File, basePath: String): JSONArray {
        val result = JSONArray()
        if (file.isDirectory) {
            for (childFile in file.listFiles() ?: return result) {
                val list = listFilesStats(childFile, basePath)
                for (i in 0 until list.length()) {
                    result.put(list[i])
                }
            }
        } else {
            val json = JSONObject()
            val absolutePath = file.absolutePath
            // Requires absolutePath to start with basePath plus one separator character. With base
            // /d/x and file /d/x/a/b.txt, the substring is "a/b.txt", which becomes "/a/b.txt".
            val relativePath = absolutePath.substring(basePath.length + 1)
            json.putOpt("path", if (!relativePath.startsWith("/")) "/$relativePath" else relativePath)
            json.putOpt("stats", getStats(absolutePath))
            result.put(json)
        }
        return result
    }

    /**
     * Prefix checks on virtual path strings. A path matches its exact root or the root followed by
     * a slash. Store and temp paths also match their underscore-joined forms, while user paths do
     * not. Open and fstat accept all three kinds, but write, truncate and ftruncate accept only
     * user paths.
     */
    companion object PathPermission {
        fun isStorePath(path: String): Boolean {
            return path == "finfile://store" || path.startsWith("finfile://store/") || path.startsWith("finfile://store_")
        }

        fun isTempPath(path: String): Boolean {
            return path == "finfile://temp" || path.startsWith("finfile://temp/") || path.startsWith("finfile://tmp_")
        }

        fun isUserPath(path: String): Boolean {
            return path == "finfile://usr" || path.startsWith("finfile://usr/")
        }
    }

    /**
     * Binds the flag, the resolved local path and the virtual path. The RandomAccessFile is opened
     * at construction and stays open until close.
     */
    private inner class OpenFile(
        private val flag: String,
        private val localPath: String,
        private val finFilePath: String
    ) {
        /**
         * Null when the path was a directory at open time. Readers and writers then treat the
         * descriptor as having no stream.
         */
        private val file: RandomAccessFile?

        init {
            val file = File(localPath)
            val isDirectory = file.isDirectory
            this.file = if (isDirectory) {
                null
            } else {
                // Every flag except "r" opens in "rw" mode, which creates a missing file. "r"
                // opens read-only and throws on a missing file, which open reports as a generic
                // failure.
                when (flag) {
                    "a", "a+", "as", "ax", "r+", "w", "w+", "wx", "as+", "ax+", "wx+" -> {
                        RandomAccessFile(localPath, "rw")
                    }
                    else -> {
                        RandomAccessFile(localPath, "r")
                    }
                }
            }
        }

        fun getFinFilePath(): String {
            return finFilePath
        }

        fun getFlag(): String {
            return flag
        }

        fun getLocalPath(): String {
            return localPath
        }

        fun getFile(): RandomAccessFile? {
            return file
        }
    }

    /** Two hex digits per byte, e.g. "0aff" gives 0x0a, 0xff. */
    private fun String.hexToBytes(): ByteArray =
        ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
