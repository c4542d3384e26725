/*
 * Shows feedback image entries in a RecyclerView and sends taps back to the two lambdas given to
 * the constructor. An entry with isImg set loads its imgPath and shows a delete control. Any other
 * entry acts as an add slot: it shows a fixed drawable and hides the delete control. Taps go
 * through small listener classes. Each one disables the tapped view, calls the adapter's lambda
 * for the bound item, and makes the view clickable again 500 ms later, so quick repeat taps are
 * ignored.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.base.adapter.BaseAdapter
import com.syvonix.lib.applet.modules.imageloader.loadImage

class FeedbackImageAdapter(
        private val context: Context,
        private val itemClick: (FeedbackQuestionImg) -> Unit,
        private val deleteClick: (FeedbackQuestionImg) -> Unit
) : BaseAdapter<FeedbackQuestionImg, FeedbackImageAdapter.ImageViewHolder>() {
    override fun onBindViewHolder(holder: ImageViewHolder, item: FeedbackQuestionImg) {
        // run has no receiver here, so this still means the adapter, and the listeners below get
        // the adapter to reach its lambdas.
        run {
            if (item.isImg) {
                context.loadImage(holder.image, item.imgPath)
                holder.deleteView.visibility = View.VISIBLE
                // A new listener is set on every bind, so a recycled holder always deletes the
                // item it shows now, not the one it showed before.
                holder.deleteView.setOnClickListener(DeleteClickListener(holder.deleteView, 500, this, item))
            } else {
                // Both the image and the delete control's visibility are reset here, because a
                // recycled holder may still show a real image and a visible delete control.
                holder.image.setImageResource(R.drawable.fin_applet_fdbk_sdk_group_detail_addmember)
                holder.deleteView.visibility = View.GONE
            }
            // This runs in both branches, so tapping the add slot also calls itemClick, with the
            // placeholder item.
            holder.image.setOnClickListener(ItemClickListener(holder.image, 500, this, item))
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ImageViewHolder {
        val view = inflater.inflate(R.layout.fin_applet_activity_feedback_img_item, parent, false)
        return ImageViewHolder(view)
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.tv_img)
        val deleteView: View = itemView.findViewById(R.id.ll_delete)
    }

    /**
     * The view is disabled before the callback runs and re-enabled through postDelayed on that
     * same view, so repeat taps within delayMillis do nothing.
     */
    private class ItemClickListener(private val view: View, private val delayMillis: Int,
                                    private val adapter: FeedbackImageAdapter, private val item: FeedbackQuestionImg) : View.OnClickListener {
        override fun onClick(v: View?) {
            view.isClickable = false
            adapter.itemClick(item)
            view.postDelayed({ view.isClickable = true }, delayMillis.toLong())
        }
    }

    /**
     * Same 500 ms tap guard as ItemClickListener, but it calls deleteClick.
     */
    private class DeleteClickListener(private val view: View, private val delayMillis: Int,
                                      private val adapter: FeedbackImageAdapter, private val item: FeedbackQuestionImg) : View.OnClickListener {
        override fun onClick(v: View?) {
            view.isClickable = false
            adapter.deleteClick(item)
            view.postDelayed({ view.isClickable = true }, delayMillis.toLong())
        }
    }
}
