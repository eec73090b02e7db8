/*
 * Lets the user edit an order's note for either the picker or the driver, and sends the new text
 * through EditMessagesViewModel. newInstance puts the order, theme and collector flag into the
 * arguments bundle and keeps the refresh callback as a plain field. When the view is created, the
 * fragment themes its buttons, fills the title and text field from the order, then attaches itself
 * to a new view model. The view model answers through showLoadingIndicator, closeView or
 * showError, and the last two both dismiss the dialog.
 */
package foodie.orderediting.messages

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment

import com.lordalio.Foodie.R

import foodie.apiresponses.order.Order
import foodie.apiresponses.store.PlaceTheme
import foodie.util.FoodieApiUtil

class EditMessagesDialogFragment: DialogFragment(), EditMessagesInterface.View {
    companion object{
        private const val ARG_ORDER = "order"
        private const val ARG_PLACE_THEME = "place_theme"
        private const val ARG_IS_COLLECTOR = "is_collector"

        /**
         * Order and PlaceTheme must be Serializable to go into the bundle. refreshRequired is set
         * on the instance instead, so a fragment the system recreates from its arguments comes
         * back without it, which closeView checks.
         */
        fun newInstance(order: Order,
                        isCollector: Boolean,
                        placeTheme: PlaceTheme,
                        refreshRequired: () -> Unit): EditMessagesDialogFragment {
            val b = Bundle()
            b.putSerializable(ARG_ORDER, order)
            b.putSerializable(ARG_PLACE_THEME, placeTheme)
            b.putBoolean(ARG_IS_COLLECTOR, isCollector)
            val fragment = EditMessagesDialogFragment()
            fragment.arguments = b
            fragment.refreshRequired = refreshRequired
            return fragment
        }
    }
    lateinit var order: Order
    private lateinit var viewModel: EditMessagesInterface.ViewModel
    lateinit var placeTheme: PlaceTheme
    lateinit var refreshRequired: () -> Unit
    /**
     * The dialog window exists by this point, so setLayout makes it as wide as the screen while
     * its height follows the content.
     */
    override fun onStart() {
        super.onStart();

        val dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT
        val dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog?.window?.setLayout(dialogWidth, dialogHeight)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.edit_messages_layout, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must run after inflation because it looks views up with requireView; it also sets
        // placeTheme from the arguments.
        applyPlaceTheme()

        order = arguments?.getSerializable(ARG_ORDER) as Order
        // This flag picks both the title and which of the order's two messages is shown and later
        // saved.
        val isCollector = arguments?.getBoolean(ARG_IS_COLLECTOR)!!

        setText(isCollector)

        // A fresh view model is built each time the view is created, and attachView must run
        // before any save click because updateMessage uses the view at once.
        viewModel = EditMessagesViewModel(activity!!, FoodieApiUtil(activity!!))
        viewModel.attachView(this)
        requireView().findViewById<TextView>(R.id.cancelTv).setOnClickListener{
            dismiss()
        }

        requireView().findViewById<AppCompatButton>(R.id.saveBtn).setOnClickListener {
            // The field is read at click time, so the text the user typed is sent untrimmed, even
            // though the prefilled text was trimmed.
            viewModel.updateMessage(order, requireView().findViewById<EditText>(R.id.editMessageEt).text.toString(), isCollector)
        }
    }
    private fun setText(isCollector: Boolean){
        if (isCollector){
            requireView().findViewById<TextView>(R.id.editMessageTitleTv).text = getString(R.string.note_to_picker)
            requireView().findViewById<EditText>(R.id.editMessageEt).setText(order.collectorMessage!!.trim())
        } else{
            requireView().findViewById<TextView>(R.id.editMessageTitleTv).text = getString(R.string.note_to_driver)
            requireView().findViewById<EditText>(R.id.editMessageEt).setText(order.driverMessage!!.trim())
        }
    }
    private fun applyPlaceTheme(){
        placeTheme = arguments?.getSerializable(ARG_PLACE_THEME) as PlaceTheme
        // With useMainColorOnly set, mainColor tints both controls; otherwise secondaryColor does.
        // MULTIPLY multiplies the button background's own colours by the tint rather than
        // replacing them.
        if (!placeTheme.useMainColorOnly){
            requireView().findViewById<TextView>(R.id.cancelTv).setTextColor(placeTheme.secondaryColor)
            requireView().findViewById<AppCompatButton>(R.id.saveBtn).background.setColorFilter(placeTheme.secondaryColor,
                PorterDuff.Mode.MULTIPLY)
        } else{
            requireView().findViewById<TextView>(R.id.cancelTv).setTextColor(placeTheme.mainColor)
            requireView().findViewById<AppCompatButton>(R.id.saveBtn).background.setColorFilter(placeTheme.mainColor,
                    PorterDuff.Mode.MULTIPLY)
        }
    }
    override fun onDestroyView() {
        // A save still running is dropped, so its answer does not reach this destroyed view.
        viewModel.detachView()
        super.onDestroyView()
    }

    /**
     * Hiding the save button while a request runs stops a second save from starting; INVISIBLE
     * keeps their space, so the dialog does not resize.
     */
    override fun showLoadingIndicator() {
        requireView().findViewById<View>(R.id.progressLoader).visibility = View.VISIBLE
        requireView().findViewById<EditText>(R.id.editMessageEt).visibility = View.INVISIBLE
        requireView().findViewById<AppCompatButton>(R.id.saveBtn).visibility = View.INVISIBLE
    }

    override fun hideLoadingIndicator() {
        // GONE takes the loader out of the layout again, so the field and button get their space
        // back.
        requireView().findViewById<View>(R.id.progressLoader).visibility = View.GONE
        requireView().findViewById<EditText>(R.id.editMessageEt).visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.saveBtn).visibility = View.VISIBLE
    }

    override fun closeView() {
        // Runs after a successful save. The check skips the callback when the fragment was rebuilt
        // without it.
        if (::refreshRequired.isInitialized) refreshRequired()
        dismiss()
    }

    /**
     * Gets the server's error text or null. Either way the dialog closes, so the user must reopen
     * it to try again.
     */
    override fun showError(errorString: String?) {
        if (errorString != null){
            Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show()
        } else{
            Toast.makeText(context, getString(R.string.error_perform_action), Toast.LENGTH_SHORT).show()
        }
        dismiss()
    }
}
