/*
 * Flattens a nested JSON tree into a depth-first list of {path, stats} entries, starting with "/".
 * A node that has a "files" object counts as a directory whose children are that object's keys;
 * any other node counts as a file and must carry an integer "size". Every entry gets the given
 * time as both its access time and its modification time. For example,
 * {"files":{"a":{"files":{"b":{"size":3}}}}} yields "/", then "/a" as a directory, then "/a/b" as
 * a file of size 3.
 */
package com.syvonix.lib.applet.api.file

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implementing the function type lets callers write FileStatsMapper(json, time) directly.
 */
internal object FileStatsMapper : (JSONObject, Long) -> JSONArray {
    override fun invoke(jsonObject: JSONObject, time: Long): JSONArray {
        // Entries with "files" are directories (mode 040444), the others are files (mode 0100444)
        fun addFileStats(prefix: String, jsonObject: JSONObject, result: JSONArray) {
            // Only the presence of "files" decides the kind, so an empty "files" object still
            // yields a directory entry with no children after it.
            if (jsonObject.has("files")) {
                val stats = JSONObject()
                    .put("mode", 0x4124)
                    .put("size", 0)
                    .put("lastAccessedTime", time)
                    .put("lastModifiedTime", time)
                    .put("isFile", false)
                    .put("isDirectory", true)
                result.put(JSONObject().put("path", prefix).put("stats", stats))
                val files = jsonObject.getJSONObject("files")
                val childrenNames = files.keys()
                while (childrenNames.hasNext()) {
                    val childrenName = childrenNames.next()
                    // The prefix never ends in a slash, because root children start as "/name", so
                    // joining with "/" never produces "//".
                    val childrenPrefix = "$prefix/$childrenName"
                    val childrenJsonObject = files.getJSONObject(childrenName)
                    addFileStats(childrenPrefix, childrenJsonObject, result)
                }
            } else {
                // getInt throws a JSONException when "size" is missing or not numeric, and nothing
                // here catches it, so the whole mapping fails.
                val stats = JSONObject()
                    .put("mode", 0x8124)
                    .put("size", jsonObject.getInt("size"))
                    .put("lastAccessedTime", time)
                    .put("lastModifiedTime", time)
                    .put("isFile", true)
                    .put("isDirectory", false)
                result.put(JSONObject().put("path", prefix).put("stats", stats))
            }
        }

        val result = JSONArray()
        val rootStats = JSONObject()
            .put("path", "/")
            .put("stats", JSONObject().put("mode", 0x4124).put("size", 0).put("lastAccessedTime", time).put("lastModifiedTime", time).put("isFile", false).put("isDirectory", true))
        result.put(rootStats)
        // The root itself must hold a "files" object, or getJSONObject throws before any child is
        // visited.
        val files = jsonObject.getJSONObject("files")
        val childrenNames = files.keys()
        // Children appear in the order keys() yields them, and each directory's entry comes before
        // all of its descendants.
        while (childrenNames.hasNext()) {
            val childrenName = childrenNames.next()
            val childrenPrefix = "/$childrenName"
            val childrenJsonObject = files.getJSONObject(childrenName)
            addFileStats(childrenPrefix, childrenJsonObject, result)
        }
        return result
    }
}
