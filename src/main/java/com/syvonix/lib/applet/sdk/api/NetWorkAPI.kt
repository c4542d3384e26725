package com.syvonix.lib.applet.sdk.api

/**
 * The network APIs whose client the host may configure (IAppletNetWorkConfigHandler).
 */
enum class NetWorkAPI {
    Request,
    UploadFile,
    DownloadFile,
    ImageLoad
}
