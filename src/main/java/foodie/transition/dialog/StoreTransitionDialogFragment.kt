/*
 * Shows a dialog built from a TransitionConfig. newInstance puts the config and a link source into
 * the fragment arguments. onCreateView inflates store_transition_dialog, and onViewCreated reads
 * the config back to fill the title and set up two clicks: the link button calls
 * openGooglePlayWithSKaupatApp on the context, and the close icon dismisses the dialog.
 */
package foodie.transition.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment

import com.lordalio.Foodie.R

import foodie.apiresponses.store.TransitionConfig
import foodie.extensions.openGooglePlayWithSKaupatApp
import foodie.transition.StoreTransitionLinkSource

class StoreTransitionDialogFragment : DialogFragment() {

    companion object {

        private const val LINK_SOURCE_KEY = "link_source"
        private const val CONFIG_KEY = "transition_config"

        /**
         * The values go into arguments, not fields, so they are restored when the system
         * re-creates the fragment; putSerializable needs both types to be Serializable.
         */
        fun newInstance(config: TransitionConfig, linkSource: StoreTransitionLinkSource): StoreTransitionDialogFragment {
            val fragment = StoreTransitionDialogFragment()
            val args = Bundle().apply {
                putSerializable(CONFIG_KEY, config)
                putSerializable(LINK_SOURCE_KEY, linkSource)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.store_transition_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing argument, or one of another type, makes the safe cast yield null, so view
        // setup fails with IllegalArgumentException.
        val config = arguments?.getSerializable(CONFIG_KEY) as? TransitionConfig
                ?: throw IllegalArgumentException("Transition config argument should be non-null!")

        view.findViewById<TextView>(R.id.transition_title).text = config.title

        view.findViewById<AppCompatButton>(R.id.transition_link).setOnClickListener {
            // context is null once the fragment is detached, and the tap then does nothing.
            context?.let {
                it.openGooglePlayWithSKaupatApp()
            }

        }

        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            this@StoreTransitionDialogFragment.dismiss()
        }
    }
}
