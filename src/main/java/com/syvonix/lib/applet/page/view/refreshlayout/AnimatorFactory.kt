/*
 * Supplies fresh ValueAnimators, each wired to move the refresh layout. The update listener reads
 * the animated value as an Int and passes moveView the difference from the layout's current
 * offset. For example, an offset of 40 and a value of 100 move the view by 60, so the animator
 * drives an absolute target position.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.animation.ValueAnimator

internal class AnimatorFactory(val refreshLayout: FinRefreshLayout) : Function0<ValueAnimator> {
    override fun invoke(): ValueAnimator {
        return ValueAnimator().apply {
            addUpdateListener(UpdateListener(this, this@AnimatorFactory))
        }
    }

    private class UpdateListener(val animator: ValueAnimator, val factory: AnimatorFactory)
        : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val intValue = animator.animatedValue as Int
            factory.refreshLayout.apply {
                moveView(intValue - this.mCurrentOffset)
            }
        }
    }
}
