/*
 * Passing the group as parent gives the inflated root its layout params. With attachToRoot true,
 * the group itself is returned, as LayoutInflater does.
 */
package foodie.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes

/**
 * Inflates a layout with this group as parent; by default the view is not attached to it.
 */
fun ViewGroup.inflate(@LayoutRes layout: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layout, this, attachToRoot)
}
