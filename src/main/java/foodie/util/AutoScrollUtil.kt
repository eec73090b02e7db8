/*
 * Smoothly scrolls a ScrollView so that a nested view's top edge comes to the top of the viewport.
 * It finds the view's position by adding up its left/top offsets through each ancestor until the
 * ScrollView is reached. setOnExpansionListener repeats that scroll on every expansion update of
 * an ExpandableLayout, so the target stays in view while the layout animates.
 */
package foodie.util

import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ScrollView
import net.cachapa.expandablelayout.ExpandableLayout

class AutoScrollUtil {
    companion object {
        fun scrollToView(scrollViewParent: ScrollView, view: View) {
            // Get deepChild Offset
            val childOffset = Point()
            getDeepChildOffset(scrollViewParent, view.parent, view, childOffset)
            // Scroll to child.
            scrollViewParent.smoothScrollTo(0, childOffset.y)
        }

        /**
         * Recurses upward, adding each view's position inside its direct parent. Every ancestor up
         * to mainParent must be a ViewGroup. Example: a view at top 40 inside a group at top 300
         * of the ScrollView's content gives y = 340.
         */
        fun getDeepChildOffset(mainParent: ViewGroup, parent: ViewParent, child: View, accumulatedOffset: Point) {
            val parentGroup = parent as ViewGroup
            accumulatedOffset.x += child.left
            accumulatedOffset.y += child.top
            if (parentGroup == mainParent)
                return
            getDeepChildOffset(mainParent, parentGroup.parent, parentGroup, accumulatedOffset)
        }

        fun setOnExpansionListener(parentScrollView: ScrollView, expandableView: ExpandableLayout, targetView: View) {
            expandableView.setOnExpansionUpdateListener { _, _ ->
                scrollToView(parentScrollView, targetView)
            }
        }
    }
}
