package com.syvonix.lib.applet.utils

object ZipUtils {

    /**
     * [JarClient.unzip] with the outcome reduced to a success flag.
     */
    fun unzip(src: String, dest: String, password: String, callback: (Boolean) -> Unit) {
        JarClient.unzip(src, dest, password, object : UnzipCallback {
            override fun onFailure(s: String) {
                callback(false)
            }

            override fun onSuccess() {
                callback(true)
            }
        })
    }
}
