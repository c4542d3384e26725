/*
 * Splits byte arrays into fixed-size chunks and joins them back; every merge copies both inputs
 * into a new array.
 */
package com.syvonix.lib.applet.modules.ext

fun ByteArray.split(size: Int): Array<ByteArray> {
    val len = this.size
    // The chunk count rounds up, so 10 bytes with size 4 give 3 chunks of 4, 4 and 2 bytes.
    val chunked = Math.ceil(len.toDouble() / size).toInt()
    var result = arrayOf<ByteArray>()
    for (i in 0 until chunked) {
        val sIdx = i * size
        var eIdx = sIdx + size
        // The last chunk is clamped to the array end.
        if (eIdx > len) {
            eIdx = len
        }
        val subArray = copyOfRange(sIdx, eIdx)
        result += subArray
    }
    return result
}

fun ByteArray.merge(another: ByteArray): ByteArray {
    val len1 = this.size
    val len2 = another.size
    val arr = ByteArray(len1 + len2)
    System.arraycopy(this, 0, arr, 0, len1)
    System.arraycopy(another, 0, arr, len1, len2)
    return arr
}

fun Array<ByteArray?>.merge(): ByteArray? {
    val len = this.size
    // An empty array gives null, and a single entry is returned as it is, without a copy.
    if (len == 0) {
        return null
    } else if (len == 1) {
        return this[0]
    } else {
        var result: ByteArray? = this[0]
        for (i in 1 until len) {
            val array = this[i]
            // Null entries after the first are skipped; if the first entry is null, result stays
            // null whatever follows.
            if (null != array) {
                result = result?.merge(array)
            }
        }
        return result
    }
}
