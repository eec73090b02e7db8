/*
 * Bottom-sheet form of the store transition dialog. newInstance stores a TransitionConfig in the
 * arguments, and onCreateView inflates store_transition_reservation_dialog. onViewCreated sets up
 * only clicks: the link button calls openGooglePlayWithSKaupatApp on the context, and the close
 * icon dismisses the sheet.
 */
package foodie.transition.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatButton

import com.lordalio.Foodie.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import foodie.apiresponses.store.TransitionConfig
import foodie.extensions.openGooglePlayWithSKaupatApp

class StoreTransitionReservationDialogFragment : BottomSheetDialogFragment() {

    companion object {

        private const val CONFIG_KEY = "transition_config"

        /**
         * The config travels in the arguments Bundle, so it must be Serializable, and it is
         * restored together with the fragment.
         */
        fun newInstance(config: TransitionConfig): StoreTransitionReservationDialogFragment {
            val fragment = StoreTransitionReservationDialogFragment()
            val args = Bundle().apply {
                putSerializable(CONFIG_KEY, config)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.store_transition_reservation_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<AppCompatButton>(R.id.transition_link).setOnClickListener {
            // With the fragment detached, context is null and the tap is ignored.
            context?.let {
                it.openGooglePlayWithSKaupatApp()
            }

        }

        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            this@StoreTransitionReservationDialogFragment.dismiss()
        }
    }
}
