/*
 * Provides a matching pair of horizontal show and hide animations that scale a view along x around
 * its left edge over 200 ms, using the view's property animator.
 */
package foodie.animation

import android.view.View

/**
 * Small view animations shared by the product lists.
 */
object FoodieAnimation {

    private const val DURATION_MS = 200L

    /**
     * Shows the view, growing it from its left edge to full width.
     */
    fun horizontalLeftToRightExpandAnimation(view: View) {
        // A pivot of 0 keeps the left edge fixed, so the view appears to grow to the right.
        view.pivotX = 0f
        view.scaleX = 0f
        view.visibility = View.VISIBLE
        view.animate().scaleX(1f).setDuration(DURATION_MS).start()
    }

    /**
     * Shrinks the view towards its left edge and leaves it INVISIBLE at full scale.
     */
    fun horizontalRightToLeftCollapseAnimation(view: View) {
        view.pivotX = 0f
        view.animate().scaleX(0f).setDuration(DURATION_MS).withEndAction {
            view.visibility = View.INVISIBLE
            // Scale is restored after hiding, so a later plain setVisibility(VISIBLE) shows the
            // view at full width rather than collapsed.
            view.scaleX = 1f
        }.start()
    }
}
