/*
 * Translates Android permission names and "scope." strings into AuthEnum categories, so related
 * permissions can be treated as one authorization. Matching is exact and case-sensitive, and any
 * other string yields AUTH_UNKNOWN.
 */
package com.syvonix.lib.applet.modules.auth.constant

enum class AuthEnum {
    AUTH_USERINFO,
    AUTH_USER_LOCATION,
    AUTH_RECORD,
    AUTH_READ_EXTERNAL_STORAGE,
    AUTH_WRITE_EXTERNAL_STORAGE,
    AUTH_CAMERA,
    AUTH_BLUETOOTH,
    AUTH_CONTACT,
    AUTH_PHONE_NUMBER,
    AUTH_ADD_CALENDAR,
    AUTH_UNKNOWN;

    companion object {
        @JvmStatic
        fun getAuthEnumFromValue(value: String): AuthEnum {
            // Several inputs share one category. Fine, coarse and background location all give
            // AUTH_USER_LOCATION. READ_MEDIA_IMAGES counts as reading storage, and
            // scope.writePhotosAlbum counts as writing storage.
            return when (value) {
                "android.permission.ACCESS_FINE_LOCATION" -> AUTH_USER_LOCATION
                "scope.userLocation" -> AUTH_USER_LOCATION
                "android.permission.ACCESS_COARSE_LOCATION" -> AUTH_USER_LOCATION
                "scope.userLocationBackground" -> AUTH_USER_LOCATION
                "android.permission.READ_EXTERNAL_STORAGE" -> AUTH_READ_EXTERNAL_STORAGE
                "android.permission.READ_MEDIA_IMAGES" -> AUTH_READ_EXTERNAL_STORAGE
                "android.permission.WRITE_EXTERNAL_STORAGE" -> AUTH_WRITE_EXTERNAL_STORAGE
                "scope.camera" -> AUTH_CAMERA
                "android.permission.CAMERA" -> AUTH_CAMERA
                "scope.userInfo" -> AUTH_USERINFO
                "scope.record" -> AUTH_RECORD
                "scope.bluetooth" -> AUTH_BLUETOOTH
                "scope.addPhoneContact" -> AUTH_CONTACT
                "scope.getPhoneNumber" -> AUTH_PHONE_NUMBER
                "scope.writePhotosAlbum" -> AUTH_WRITE_EXTERNAL_STORAGE
                "scope.addPhoneCalendar" -> AUTH_ADD_CALENDAR
                else -> AUTH_UNKNOWN
            }
        }
    }
}
