/*
 * Tests cover views driven by page calls, each answered on the page as name:ok or name:fail.
 * onPage supplies the screen, the page and a call function that returns that answer. Each cover is
 * found under pageCore by its viewId, which serves as the view's tag. pageAnswer reads the latest
 * event the page received, such as a tap or an image load.
 */
package com.syvonix.lib.applet.cover

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.testing.onPage
import com.syvonix.lib.applet.testing.pageAnswer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cover views through the page dispatcher: insert, update, remove, a tap, and a bad call. */
@RunWith(RobolectricTestRunner::class)
class CoverApiTest {

    /**
     * Builds insert and update parameters for text cover cv1: a 100 by 40 box at (10, 20) and a
     * red label of font size 14 with the given content.
     */
    private fun textCover(text: String) = JSONObject()
        .put("viewId", "cv1")
        .put("position", JSONObject().put("left", 10).put("top", 20).put("width", 100).put("height", 40))
        .put("label", JSONObject().put("content", text).put("fontSize", 14).put("color", "#ff0000"))

    private fun textOf(cover: View): String? {
        // Depth-first search for the first TextView, which is either the cover itself or the first
        // one nested inside it, so the label can be read whatever view wraps it.
        fun find(v: View): TextView? = when (v) {
            is TextView -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(cover)?.text?.toString()
    }

    @Test
    fun textCoverIsInsertedUpdatedTappedAndRemoved() = onPage { screen, page, call ->
        assertTrue(call("insertTextView", textCover("Hello"))!!.contains("insertTextView:ok"))
        val cover = page.pageCore.findViewWithTag<View>("cv1")
        assertNotNull(cover)
        assertEquals("Hello", textOf(cover))

        assertTrue(call("updateTextView", textCover("World"))!!.contains("updateTextView:ok"))
        assertEquals("World", textOf(page.pageCore.findViewWithTag("cv1")))

        // A down and an up 50 ms apart at (5, 5), inside the 100 by 40 cover, make a tap. After
        // idling, the page hears it as custom_event_onCoverViewTapEvent naming cv1.
        val t = SystemClock.uptimeMillis()
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        screen.idle()
        val tap = pageAnswer(page)!!
        assertTrue(tap, tap.contains("custom_event_onCoverViewTapEvent") && tap.contains("cv1"))

        assertTrue(call("removeTextView", JSONObject().put("viewId", "cv1"))!!.contains("removeTextView:ok"))
        assertNull(page.pageCore.findViewWithTag<View>("cv1"))
    }

    @Test
    fun missingCoverOrParentFails() = onPage { _, _, call ->
        assertTrue(call("removeTextView", JSONObject().put("viewId", "nope"))!!.contains("removeTextView:fail"))
        // A parentId that names no cover makes the insert fail, just as removing an unknown viewId
        // does.
        val orphan = textCover("x").put("parentId", "nope")
        assertTrue(call("insertTextView", orphan)!!.contains("insertTextView:fail"))
    }

    @Test
    fun localImageCoverLoadsTellsThePageAndAnimates() = onPage { screen, page, call ->
        val host = screen.activity.getHost()
        val dir = com.syvonix.lib.applet.appletdir.AppletTempDirProvider.createByAppConfig(screen.activity, host.appConfig).getDirForWrite()
        val png = java.io.File(dir, "tmp_cover.png")
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png)
        val image = JSONObject().put("viewId", "img1").put("url", "finfile://tmp_cover.png")
            .put("position", JSONObject().put("left", 0).put("top", 0).put("width", 30).put("height", 20))
        // The page hears the load after the insert's answer.
        call("insertImageView", image)
        // Two idles let the image load after the insert's answer, so the latest page event is the
        // load.
        screen.idle(2)
        assertNotNull(page.pageCore.findViewWithTag<View>("img1"))
        val load = pageAnswer(page)!!
        assertTrue(load, load.contains("custom_event_onCoverImageViewLoad") && load.contains("img1"))

        // A duration of 0 means the final style holds after a single idle: alpha 0.5 and rotation
        // 90.
        val animate = JSONObject().put("viewId", "img1").put("duration", 0)
            .put("finalStyle", JSONObject().put("opacity", 0.5).put("rotate", 90))
        assertTrue(call("animateCoverView", animate)!!.contains("animateCoverView:ok"))
        screen.idle()
        val cover = page.pageCore.findViewWithTag<View>("img1")
        assertEquals(0.5f, cover.alpha, 0.01f)
        assertEquals(90f, cover.rotation, 0.01f)
    }

    @Test
    fun textCoverGoesInsideItsScrollCover() = onPage { _, page, call ->
        val scroll = JSONObject().put("viewId", "sc1")
            .put("position", JSONObject().put("left", 0).put("top", 0).put("width", 200).put("height", 100))
        assertTrue(call("insertScrollView", scroll)!!.contains("insertScrollView:ok"))
        // The text cover is placed inside sc1 and found there by its tag; removing sc1 also
        // removes cv1.
        assertTrue(call("insertTextView", textCover("Inside").put("parentId", "sc1"))!!.contains("insertTextView:ok"))
        val parent = page.pageCore.findViewWithTag<View>("sc1") as android.view.ViewGroup
        assertEquals("Inside", textOf(parent.findViewWithTag("cv1")))
        assertTrue(call("removeScrollView", JSONObject().put("viewId", "sc1"))!!.contains("removeScrollView:ok"))
        assertNull(page.pageCore.findViewWithTag<View>("cv1"))
    }
}
