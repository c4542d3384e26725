package com.syvonix.lib.applet.modules.applet_scope.bean

/**
 * One authorisation scope of an applet ("scope.xxx") and the decision stored for it; status is
 * null while nothing has been decided.
 */
class AppletScopeBean @JvmOverloads constructor(
    val scope: String,
    var status: Status? = null
) {

    enum class Status {
        /** 允许（定位时为“使用时和离开后”） */
        ALLOW,

        /** 不允许 */
        DISALLOW,

        /** 仅在使用时允许（定位） */
        ALLOW_WHEN_USING;

        /**
         * Allowed at least while the applet is in use.
         */
        val isAtLeastAllowWhenUsing: Boolean
            get() = this == ALLOW || this == ALLOW_WHEN_USING
    }

    /**
     * Allowed, fully or while in use.
     */
    fun isAllow(): Boolean = status?.isAtLeastAllowWhenUsing == true

    val isDisallow: Boolean
        get() = status == Status.DISALLOW

    /**
     * The two location scopes, which the settings show as one combined item.
     */
    val isLocationScope: Boolean
        get() = scope == SCOPE_USER_LOCATION || scope == SCOPE_USER_LOCATION_BACKGROUND

    companion object {
        const val SCOPE_USER_LOCATION = "scope.userLocation"
        const val SCOPE_USER_LOCATION_BACKGROUND = "scope.userLocationBackground"

        /**
         * The scopes the SDK itself asks for; the host's own scopes are any other name.
         */
        @JvmField
        val INTERNAL_SCOPE_LIST: List<String> = listOf(
            "scope.userInfo",
            SCOPE_USER_LOCATION,
            SCOPE_USER_LOCATION_BACKGROUND,
            "scope.record",
            "scope.camera",
            "scope.writePhotosAlbum",
            "scope.bluetooth",
            "scope.addPhoneContact",
            "scope.addPhoneCalendar",
            "scope.getPhoneNumber"
        )

        /**
         * A fresh, undecided bean for an internal scope; null for an unknown name.
         */
        @JvmStatic
        fun getBean(scope: String?): AppletScopeBean? {
            if (scope == null || !INTERNAL_SCOPE_LIST.contains(scope)) {
                return null
            }
            return AppletScopeBean(scope)
        }

        /**
         * The location decision as one status: ALLOW when the background scope is allowed,
         * ALLOW_WHEN_USING when only the foreground scope is, else DISALLOW.
         */
        @JvmStatic
        fun getCombineLocationScopeStatus(list: List<AppletScopeBean>): Status {
            val background = list.find { it.scope == SCOPE_USER_LOCATION_BACKGROUND }
            if (background != null && background.isAllow()) {
                return Status.ALLOW
            }
            val location = list.find { it.scope == SCOPE_USER_LOCATION }
            if (location != null && location.isAllow()) {
                return Status.ALLOW_WHEN_USING
            }
            return Status.DISALLOW
        }

        /**
         * The privacy-setting permission id describing a scope; both location scopes share the
         * location permission.
         */
        @JvmStatic
        fun scopeToPermissionId(scope: String): String {
            return if (scope == SCOPE_USER_LOCATION_BACKGROUND) SCOPE_USER_LOCATION else scope
        }
    }
}
