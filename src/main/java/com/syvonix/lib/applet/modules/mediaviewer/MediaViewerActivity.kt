/*
 * onCreate parses EXTRA_SOURCES into a list of Media and hands it to a ViewPager through
 * MediaPagerAdapter. It keeps the index label in step with the selected page. Pages are built when
 * the pager asks for them: a video page is a FrameLayout around a VideoView with playback
 * controls, and an image page is an ImageView that the image loader fills. destroyItem stops a
 * video's playback before removing its page.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.net.Uri
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.imageloader.loadImage
import org.json.JSONArray

/**
 * Full-screen viewer for the images and videos of previewImage / previewMedia, swiped one by one
 * and opened on the item at EXTRA_CURRENT. EXTRA_SOURCES is a JSON array of {url, type} with type
 * "image" (the default) or "video". A tap on an image closes the viewer.
 */
class MediaViewerActivity : BaseActivity() {

    private class Media(val url: String, val isVideo: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_media_viewer)
        /**
         * A missing extra reads as an empty array; malformed JSON throws JSONException here.
         */
        val sources = JSONArray(intent.getStringExtra(EXTRA_SOURCES) ?: "[]")
        /**
         * Entries that are not objects are skipped. A missing url becomes an empty string, and any
         * type other than "video" makes the entry an image.
         */
        val mediaList = (0 until sources.length()).mapNotNull { i ->
            sources.optJSONObject(i)?.let { Media(it.optString("url"), it.optString("type") == "video") }
        }
        val indexView = findViewById<TextView>(R.id.finTvMediaIndex)
        val viewPager = findViewById<ViewPager>(R.id.finVpMedia)
        viewPager.adapter = MediaPagerAdapter(mediaList)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                indexView.text = getString(R.string.fin_applet_media_viewer_index, position + 1, mediaList.size)
            }
        })
        /**
         * The index is clamped into the list: with 3 items, a requested 7 opens item 2. With no
         * items, maxOf keeps the range at 0..0 so coerceIn does not throw.
         */
        val current = intent.getIntExtra(EXTRA_CURRENT, 0).coerceIn(0, maxOf(mediaList.size - 1, 0))
        viewPager.currentItem = current
        /**
         * The listener only fires on a page change, so the label for the opening page is set here;
         * for item 0 of 3 the resource is formatted with 1 and 3.
         */
        indexView.text = getString(R.string.fin_applet_media_viewer_index, current + 1, mediaList.size)
    }

    private inner class MediaPagerAdapter(private val mediaList: List<Media>) : PagerAdapter() {

        override fun getCount(): Int = mediaList.size

        /**
         * Each page's key object is the View itself, as returned from instantiateItem.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val media = mediaList[position]
            val page: View = if (media.isVideo) {
                FrameLayout(container.context).also { frame ->
                    val videoView = VideoView(container.context)
                    videoView.setMediaController(MediaController(container.context))
                    videoView.setVideoURI(Uri.parse(media.url))
                    frame.addView(
                        videoView,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            android.view.Gravity.CENTER
                        )
                    )
                }
            } else {
                ImageView(container.context).also { imageView ->
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    imageView.setOnClickListener { finish() }
                    loadImage(container.context, imageView, media.url)
                }
            }
            container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            ((obj as? FrameLayout)?.getChildAt(0) as? VideoView)?.stopPlayback()
            container.removeView(obj as View)
        }
    }

    companion object {
        const val EXTRA_SOURCES = "sources"
        const val EXTRA_CURRENT = "current"
    }
}
