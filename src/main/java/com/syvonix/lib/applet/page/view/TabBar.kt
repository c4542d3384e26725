package com.syvonix.lib.applet.page.view

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.modules.ext.dip
import com.syvonix.lib.applet.page.AppPage
import org.json.JSONObject
import java.io.File

/**
 * The applet's tab bar, built from the "tabBar" of app.json: one item per tab with its icon and
 * text, a badge or a red dot on an item, and the tab bar calls of the pages (badges, red dots,
 * show/hide, item and style changes).
 */
@SuppressLint("ViewConstructor")
class TabBar(private val activity: Activity, private val appConfig: AppConfig) : LinearLayout(activity) {

    private inner class Item(json: JSONObject) {
        val pagePath: String = json.optString("pagePath")
        var text: String = json.optString("text")
        var iconPath: String = json.optString("iconPath")
        var selectedIconPath: String = json.optString("selectedIconPath")
        val iconView = ImageView(activity)
        val textView = TextView(activity).apply { textSize = 10f; gravity = Gravity.CENTER }
        val badgeView = TextView(activity).apply {
            textSize = 10f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(dip(4), 0, dip(4), 0)
            background = GradientDrawable().apply { setColor(Color.RED); cornerRadius = dip(8).toFloat() }
            visibility = View.GONE
        }
        val redDot = View(activity).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.RED) }
            visibility = View.GONE
        }
        val view = FrameLayout(activity).apply {
            val column = LinearLayout(activity).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
                addView(iconView, LayoutParams(dip(24), dip(24)))
                addView(textView)
            }
            addView(column, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(badgeView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dip(16), Gravity.CENTER_HORIZONTAL).apply {
                leftMargin = dip(20); topMargin = dip(2)
            })
            addView(redDot, FrameLayout.LayoutParams(dip(8), dip(8), Gravity.CENTER_HORIZONTAL).apply {
                leftMargin = dip(16); topMargin = dip(4)
            })
        }
    }

    private val items = mutableListOf<Item>()
    private var color = Color.GRAY
    private var selectedColor = Color.BLACK
    private var selectedIndex = 0
    private var onItemClick: ((index: Int, pagePath: String) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        val tabBar = appConfig.getTabBar()
        setStyle(tabBar ?: JSONObject())
        val list = tabBar?.optJSONArray("list")
        if (list != null) {
            for (i in 0 until list.length()) {
                val item = Item(list.optJSONObject(i) ?: JSONObject())
                items.add(item)
                item.view.setOnClickListener { onItemClick?.invoke(i, item.pagePath) }
                addView(item.view, LayoutParams(0, dip(50), 1f))
                refreshItem(i)
            }
        }
    }

    val isEmpty: Boolean
        get() = items.isEmpty()

    fun setOnItemClickListener(listener: (index: Int, pagePath: String) -> Unit) {
        onItemClick = listener
    }

    /**
     * Marks the item of the page at pagePath as the current one; false when no item has it.
     */
    fun selectItem(pagePath: String): Boolean {
        val index = items.indexOfFirst { it.pagePath.removeSuffix(".html") == pagePath.removePrefix("/").removeSuffix(".html") }
        if (index < 0) return false
        selectedIndex = index
        items.indices.forEach { refreshItem(it) }
        return true
    }

    fun indexOf(pagePath: String): Int =
        items.indexOfFirst { it.pagePath.removeSuffix(".html") == pagePath.removePrefix("/").removeSuffix(".html") }

    /**
     * Runs a page's tab bar call; false when the call is not one of them. An index out of range is
     * an error.
     */
    fun handleEvent(event: String, params: JSONObject): Boolean {
        val item = { items.getOrNull(params.optInt("index", -1)) ?: throw IndexOutOfBoundsException("tabbar item not found") }
        when (event) {
            "setTabBarBadge" -> item().badgeView.apply {
                text = params.optString("text")
                visibility = View.VISIBLE
            }
            "removeTabBarBadge" -> item().badgeView.visibility = View.GONE
            "showTabBarRedDot" -> item().redDot.visibility = View.VISIBLE
            "hideTabBarRedDot" -> item().redDot.visibility = View.GONE
            "showTabBar" -> visibility = View.VISIBLE
            "hideTabBar" -> visibility = View.GONE
            "setTabBarItem" -> {
                val index = params.optInt("index", -1)
                item().apply {
                    if (params.has("text")) text = params.optString("text")
                    if (params.has("iconPath")) iconPath = params.optString("iconPath")
                    if (params.has("selectedIconPath")) selectedIconPath = params.optString("selectedIconPath")
                }
                refreshItem(index)
            }
            "setTabBarStyle" -> {
                setStyle(params)
                items.indices.forEach { refreshItem(it) }
            }
            else -> return false
        }
        return true
    }

    private fun setStyle(style: JSONObject) {
        AppPage.parseColor(style.optString("color"))?.let { color = it }
        AppPage.parseColor(style.optString("selectedColor"))?.let { selectedColor = it }
        setBackgroundColor(AppPage.parseColor(style.optString("backgroundColor")) ?: Color.WHITE)
    }

    private fun refreshItem(index: Int) {
        val item = items[index]
        val selected = index == selectedIndex
        item.textView.text = item.text
        item.textView.setTextColor(if (selected) selectedColor else color)
        val icon = if (selected) item.selectedIconPath else item.iconPath
        if (icon.isEmpty()) {
            item.iconView.visibility = View.GONE
        } else {
            val file = File(appConfig.getMiniAppSourcePath(activity), icon.removePrefix("/"))
            item.iconView.setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
            item.iconView.visibility = View.VISIBLE
        }
    }
}
