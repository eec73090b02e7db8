/*
 * Picks the dialog that matches the subtype of a StoreTransitionAction and shows it with no tag:
 * Regular gets its config and the link source, Wordpress only its HTML content.
 */
package foodie.transition.dialog

import androidx.fragment.app.FragmentManager

import foodie.transition.StoreTransitionAction
import foodie.transition.StoreTransitionLinkSource

fun StoreTransitionAction.show(linkSource: StoreTransitionLinkSource, fragmentManager: FragmentManager) {
    // show commits a fragment transaction, which throws IllegalStateException after the host's
    // state is saved; in that case the dialog is skipped and no error reaches the caller.
    try {
        when (this) {
            is StoreTransitionAction.Regular -> {
                StoreTransitionDialogFragment.newInstance(config, linkSource).show(fragmentManager, null)
            }

            is StoreTransitionAction.Wordpress -> {
                WordpressStoreTransitionDialogFragment.newInstance(content).show(fragmentManager, null)
            }
        }

    } catch (e: IllegalStateException) {
        // It's ok if we can't show a dialog
    }
}
