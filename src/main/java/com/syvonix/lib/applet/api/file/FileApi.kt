/*
 * Routes the applet's file-system events to two lazily built handlers: FileModuleHandler for
 * path-based work such as whole-file reads and writes, directories, renames, copies, saved files,
 * zips and pickers, and FileModule for open, close, read, write, stat and truncate. Most
 * operations come in two forms: a synchronous one answered with a returned string by the
 * two-argument invoke, and an asynchronous one answered through the callback by the three-argument
 * invoke. Each of the 48 names in apis() is matched by exactly one of these two dispatchers.
 * Activity results are forwarded to FileModuleHandler only.
 */
package com.syvonix.lib.applet.api.file

import android.content.Intent
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class FileApi(host: Host) : SyncApi(host.activity) {

    /**
     * Built with both the context and the host on first use; it is the only handler that also
     * receives activity results.
     */
    private val fileModuleHandler by lazy {
        FileModuleHandler(
            context,
            host
        )
    }

    /**
     * Handles the descriptor-style calls (open, close, read, write, stat, truncate) in both their
     * sync and async forms.
     */
    private val fileDescriptorHandler by lazy {
        FileModule(host)
    }

    /**
     * The return type is a non-null String, so an event with no branch gets an empty string rather
     * than null.
     */
    override fun invoke(event: String, param: JSONObject): String {
        // The sync and async entry points log under the same "FileModule" tag and differ only in
        // the "(sync)" or "(async)" marker.
        FLog.d("FileModule", "invoke(sync) event=$event param=$param")
        return when (event) {
            "writeSync" -> fileDescriptorHandler.writeSync(event, param)
            "writeFileSync" -> fileModuleHandler.writeFileSync(event, param)
            "readFileSync" -> fileModuleHandler.readFileSync(event, param)
            "accessSync" -> fileModuleHandler.accessSync(event, param)
            "appendFileSync" -> fileModuleHandler.appendFileSync(event, param)
            "mkdirSync" -> fileModuleHandler.mkdirSync(event, param)
            "rmdirSync" -> fileModuleHandler.rmdirSync(event, param)
            "renameSync" -> fileModuleHandler.renameSync(event, param)
            "copyFileSync" -> fileModuleHandler.copyFileSync(event, param)
            "readdirSync" -> fileModuleHandler.readdirSync(event, param)
            "saveFileSync" -> fileModuleHandler.saveFileSync(event, param)
            "unlinkSync" -> fileModuleHandler.unlinkSync(event, param)
            "openSync" -> fileDescriptorHandler.openSync(event, param)
            "closeSync" -> fileDescriptorHandler.closeSync(event, param)
            "statSync" -> fileDescriptorHandler.statSync(event, param)
            "fstatSync" -> fileDescriptorHandler.fstatSync(event, param)
            "truncateSync" -> fileDescriptorHandler.truncateSync(event, param)
            "ftruncateSync" -> fileDescriptorHandler.ftruncateSync(event, param)
            "readSync" -> fileDescriptorHandler.readSync(event, param)
            else -> ""
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback?
    ) {
        // Results are handed on unchanged together with the callback, which may be null;
        // FileModule never sees them.
        fileModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

    /**
     * Sync and async names are listed side by side. Adding an operation here without a matching
     * branch in one of the invoke methods sends sync calls an empty string and async calls onFail.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "saveFile",
            "removeSavedFile",
            "getFileInfo",
            "getSavedFileList",
            "getSavedFileInfo",
            "openDocument",
            "chooseFile",
            "fileToBase64",
            "writeFileSync",
            "writeFile",
            "readFileSync",
            "readFile",
            "access",
            "accessSync",
            "appendFile",
            "appendFileSync",
            "mkdir",
            "mkdirSync",
            "rmdir",
            "rmdirSync",
            "rename",
            "renameSync",
            "copyFile",
            "copyFileSync",
            "readdir",
            "readdirSync",
            "readZipEntry",
            "saveFileSync",
            "saveFileToDisk",
            "unlink",
            "unlinkSync",
            "unzip",
            "open",
            "openSync",
            "close",
            "closeSync",
            "stat",
            "statSync",
            "fstat",
            "fstatSync",
            "truncate",
            "truncateSync",
            "ftruncate",
            "ftruncateSync",
            "write",
            "writeSync",
            "read",
            "readSync"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("FileModule", "invoke(async) event=$event param=$param")
        // Each branch yields Unit, so returning the when is the same as running it. An unknown
        // event is reported through onFail, unlike the sync path, which returns an empty string.
        return when (event) {
            "write" -> fileDescriptorHandler.writeAsync(event, param, callback)
            "writeFile" -> fileModuleHandler.writeFileAsync(event, param, callback)
            "readFile" -> fileModuleHandler.readFileAsync(event, param, callback)
            "access" -> fileModuleHandler.accessAsync(event, param, callback)
            "appendFile" -> fileModuleHandler.appendFileAsync(event, param, callback)
            "mkdir" -> fileModuleHandler.mkdirAsync(event, param, callback)
            "rmdir" -> fileModuleHandler.rmdirAsync(event, param, callback)
            "rename" -> fileModuleHandler.renameAsync(event, param, callback)
            "copyFile" -> fileModuleHandler.copyFileAsync(event, param, callback)
            "readdir" -> fileModuleHandler.readdirAsync(event, param, callback)
            "readZipEntry" -> fileModuleHandler.readZipEntry(event, param, callback)
            "saveFileToDisk" -> fileModuleHandler.saveFileToDisk(event, param, callback)
            "unlink" -> fileModuleHandler.unlinkAsync(event, param, callback)
            "unzip" -> fileModuleHandler.unzip(event, param, callback)
            "saveFile" -> fileModuleHandler.saveFileAsync(event, param, callback)
            "removeSavedFile" -> fileModuleHandler.removeSavedFile(event, param, callback)
            "getFileInfo" -> fileModuleHandler.getFileInfo(event, param, callback)
            "getSavedFileList" -> fileModuleHandler.getSavedFileList(callback)
            "getSavedFileInfo" -> fileModuleHandler.getSavedFileInfo(param, callback)
            "openDocument" -> fileModuleHandler.openDocument(param, callback)
            "chooseFile" -> fileModuleHandler.chooseFile(event, param, callback)
            "fileToBase64" -> fileModuleHandler.fileToBase64(param, callback)
            "open" -> fileDescriptorHandler.openAsync(event, param, callback)
            "close" -> fileDescriptorHandler.closeAsync(event, param, callback)
            "stat" -> fileDescriptorHandler.statAsync(event, param, callback)
            "fstat" -> fileDescriptorHandler.fstatAsync(event, param, callback)
            "truncate" -> fileDescriptorHandler.truncateAsync(event, param, callback)
            "ftruncate" -> fileDescriptorHandler.ftruncateAsync(event, param, callback)
            "read" -> fileDescriptorHandler.readAsync(event, param, callback)
            else -> callback.onFail()
        }
    }
}
