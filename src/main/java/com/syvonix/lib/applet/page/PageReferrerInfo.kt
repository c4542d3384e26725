/*
 * Holds a page's title and path, both mutable and empty by default.
 */
package com.syvonix.lib.applet.page

internal data class PageReferrerInfo(var title: String = "", var pagePath: String = "")
