/*
 * Names one node of a tree whose children fill the next wheel.
 */
package com.syvonix.lib.applet.picker.linkage.model

class LinkageItem(
    val name: String,
    val subLevelList: MutableList<LinkageItem> = ArrayList(),
    var index: Int = -1,
    var position: Int = -1
)
