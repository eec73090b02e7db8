/*
 * Checks an OrderPayload before it is submitted and collects localized error strings instead of
 * stopping at the first failure. validate runs the contact, delivery and payment checks in that
 * order, so their messages appear in that order. Each check returns a ValidationResult whose
 * message list is null when valid.
 */
package foodie.checkout

import android.content.Context
import android.util.Patterns
import com.lordalio.Foodie.R
import foodie.apiresponses.checkout.OrderPayload
import foodie.apiresponses.checkout.OrderPayloadPart
import foodie.apiresponses.checkout.PaymentMethod

class OrderPayloadValidator {

    companion object {

        fun validate(context: Context, orderPayload: OrderPayload): ValidationResult {

            val errorMessages = arrayListOf<String>()
            var isValid = true

            if (!validateCustomer(context, orderPayload).isValid) {
                // A failing check always returns a non-null list, so `!!` holds here.
                errorMessages.addAll(validateCustomer(context, orderPayload).errorMessages!!)
                isValid = false
            }
            if (!validateDeliveryMethod(context, orderPayload).isValid) {
                errorMessages.addAll(validateDeliveryMethod(context, orderPayload).errorMessages!!)
                isValid = false
            }
            if (!validatePayment(context, orderPayload).isValid) {
                errorMessages.addAll(validatePayment(context, orderPayload).errorMessages!!)
                isValid = false
            }

            return ValidationResult(isValid, errorMessages)
        }

        private fun validateCustomer(context: Context, orderPayload: OrderPayload): ValidationResult {
            // Only presence is checked here, not the format of the email or phone.
            if (orderPayload.customerAddress.name.isNullOrEmpty() || orderPayload.customerAddress.email.isNullOrEmpty() || orderPayload.customerAddress.phone.isNullOrEmpty()) {
                return ValidationResult(false, arrayListOf(context.getString(R.string.check_contact_info)))
            }

            return ValidationResult(true, null)
        }

        fun isPhoneValid(phone: String?) : Boolean {
            // Both null and "" give false. Otherwise the whole string must match Android's phone
            // pattern.
            return !phone.isNullOrEmpty() && Patterns.PHONE.matcher(phone).matches()
        }

        fun isEmailValid(email: String?) : Boolean {
            return !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        private fun validateAddress(context: Context, orderPayload: OrderPayload): ValidationResult {
            // Street, city and postcode must all be non-empty.
            if (orderPayload.customerAddress.street.isNullOrEmpty() || orderPayload.customerAddress.city.isNullOrEmpty() || orderPayload.customerAddress.postcode.isNullOrEmpty()) {
                return ValidationResult(false, arrayListOf(context.getString(R.string.add_address)))
            }

            return ValidationResult(true, null)
        }

        private fun validateDeliveryMethod(context: Context, orderPayload: OrderPayload): ValidationResult {
            var isDeliveryMethodSelected = false
            // One part with a delivery method is enough. A null or empty parts list leaves the
            // flag false and fails.
            orderPayload.parts?.forEach { part ->
                if (part.deliveryMethod != null) {
                    isDeliveryMethodSelected = true
                }
            }

            if (!isDeliveryMethodSelected) {
                return ValidationResult(false, arrayListOf(context.getString(R.string.select_delivery_method)))
            }

            return ValidationResult(true, null)
        }

        private fun validatePayment(context: Context, orderPayload: OrderPayload): ValidationResult {
            // Exactly one service is required, which matches the single-service method built by
            // getPaymentMethodByService.
            if (orderPayload.paymentMethod == null || orderPayload.paymentMethod!!.services.size != 1) {
                return ValidationResult(false, arrayListOf(context.getString(R.string.select_payment_method)))
            }

            return ValidationResult(true, null)
        }


    }
}
