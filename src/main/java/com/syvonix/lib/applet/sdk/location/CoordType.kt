package com.syvonix.lib.applet.sdk.location

/** The coordinate systems a location can be given in; the JS side names them in lower case. */
enum class CoordType {
    WGS84,
    GCJ02
}
