/*
 * Holds two optional display settings for the scope pages, both null until assigned.
 */
package com.syvonix.lib.applet.modules.applet_scope.config

class AppletScopeManagerConfig {
    /**
     * 自定义返回图标
     */
    var backImageRes: Int? = null

    /**
     * 是否居中标题
     */
    var isCenterTitle: Boolean? = null
}
