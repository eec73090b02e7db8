/*
 * Formats prices from API entries, cart items, delivery slots and order totals into display
 * strings, mostly with two decimals followed by a euro sign. Entry-level methods first copy
 * pricing fields from priceHash into the Entry itself. They then pick a private formatter by
 * productClass ("package", "measured", "picked"). Unknown classes are reported to Crashlytics and
 * give an empty string. Most formatters take number formatting from InternalConfig.locale, and
 * because the entry methods mutate the passed Entry, later reads of that Entry see the copied
 * values.
 */
package foodie.util

import android.content.Context
import android.os.Build

import com.google.firebase.crashlytics.FirebaseCrashlytics

import foodie.InternalConfig
import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.cart.ShoppingList
import foodie.apiresponses.checkout.OrderOrchestrationResponse
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.store.Slot

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

class PriceUtil {
    companion object {
        /**
         * Uses the JVM default locale, unlike the other formatters, so the decimal separator
         * follows the device: priceVat 12.5 gives "12.50€" or "12,50€".
         */
        fun getDisplayableOrderTotalPrice(orchestrationResponse: OrderOrchestrationResponse): String {
            return ("%.2f%s").format(orchestrationResponse.data.totalPrice.priceVat, "€")
        }

        fun getDisplayablePrice(price: Double): String {
            // A fixed Finnish locale keeps the separator independent of device and InternalConfig,
            // so 3.5 formats as "3,50€".
            val locale = Locale("fi", "FI")
            return ("%.2f%s").format(
                    locale,
                    price,
                    "€"
            )
        }

        fun getDisplayablePrice(value: Double, currency: String, context: Context): String {
            // Locale lists exist from API 24 (N) onward; older versions expose only the single,
            // now deprecated, configuration locale.
            val locale: Locale? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.resources.configuration.locales.get(0)
            } else {
                context.resources.configuration.locale
            }
            val format = NumberFormat.getCurrencyInstance(locale)
            // The currency must be an ISO 4217 code such as "EUR", otherwise Currency.getInstance
            // throws IllegalArgumentException; symbol placement and decimals come from the
            // locale's currency pattern.
            format.currency = Currency.getInstance(currency)
            return format.format(value)
        }

        fun getDisplayableEntryPrice(entry: Entry): String {
            // Must run before the branch formatters, which read price, compPrice and unit fields
            // that this call may overwrite.
            priceHashFix(entry)

            return when (entry.productClass) {
                "package" -> getDisplayablePackagePrice(entry)
                "measured" -> getDisplayableMeasuredPrice(entry)
                "picked" -> getDisplayablePickedPrice(entry)
                else -> {
                    // Unknown product class: log to Crashlytics and show no price
                    FirebaseCrashlytics.getInstance().recordException(IllegalArgumentException("Unexpected product class ${entry.productClass} for product ${entry.id}"))
                    ""
                }
            }
        }

        fun getDisplayableCartPrice(shoppingItem: ShoppingItem): String {
            // Unlike the entry methods, this reads the entry's fields without copying from
            // priceHash first, and each branch returns a line total scaled by amount.
            val price = shoppingItem.entry

            return when (price.productClass) {
                "package" -> getDisplayablePackageCartPrice(shoppingItem)
                "picked" -> getDisplayablePickedCartPrice(shoppingItem)
                "measured" -> getDisplayableMeasuredCartPrice(shoppingItem)
                else -> {
                    // Unknown product class: log to Crashlytics and show no price
                    FirebaseCrashlytics.getInstance().recordException(IllegalArgumentException("Unexpected product class ${price.productClass} for product ${price.id}"))
                    ""
                }
            }
        }

        fun getDisplayableCompPrice(entry: Entry): String {
            // Only "package" uses the comparison price; every other class, unknown ones included,
            // goes to the measured formatter (entry.price per unitOfMeasure), with no Crashlytics
            // report.
            priceHashFix(entry)

            return when (entry.productClass) {
                "package" -> getDisplayableCompPackagePrice(entry)
                else -> getDisplayableMeasuredPrice(entry)
            }
        }

        private fun getDisplayableCompPackagePrice(entry: Entry): String {
            // A zero comparison price yields an empty string; otherwise compPrice 4.2 with
            // compUnit "KG" becomes "4.20€ / kg", with the separator from InternalConfig.locale.
            if (entry.compPrice == 0.0) return ""
            val locale = InternalConfig.locale
            return ("%.2f%s / %s").format(
                    locale,
                    entry.compPrice,
                    "€",
                    entry.compUnit?.toLowerCase(locale)
            )
        }

        private fun getDisplayablePackagePrice(entry: Entry): String {
            if (entry.price == 0.0) return ""
            val locale = InternalConfig.locale
            return ("%.2f%s").format(
                    locale,
                    entry.price,
                    "€"
            )
        }

        private fun getDisplayablePackageCartPrice(shoppingItem: ShoppingItem): String {
            val price = shoppingItem.entry
            val locale = InternalConfig.locale
            // Worked example: price 2.5 × amount 3 = 7.5, shown as "7.50€"; there is no zero check
            // here, so an unpriced item shows 0.00€.
            val total = price.price * shoppingItem.amount
            return ("%.2f%s").format(
                    locale,
                    total,
                    "€"
            )
        }

        private fun getDisplayableMeasuredPrice(entry: Entry): String {
            // A zero price yields an empty string; the unit is lower-cased with the same locale
            // used for the number.
            if (entry.price == 0.0) return ""
            val locale = InternalConfig.locale
            return ("%.2f%s / %s").format(
                    locale,
                    entry.price,
                    "€",
                    entry.unitOfMeasure?.toLowerCase(locale)
            )
        }

        private fun getDisplayablePickedPrice(entry: Entry): String {
            if (entry.compPrice == 0.0) return ""
            val locale = InternalConfig.locale
            // Estimates the price of one average piece, hence the "~": avgQuantity 0.4 × compPrice
            // 10 gives "~4.00€".
            return ("~%.2f%s").format(
                    locale,
                    entry.avgQuantity * entry.compPrice,
                    "€",
                    entry.unitOfMeasure ?: ""
            )
        }

        private fun getDisplayableMeasuredCartPrice(shoppingItem: ShoppingItem): String {
            val locale = InternalConfig.locale
            val price = shoppingItem.entry
            // Measured items are priced as comparison price times amount, so compPrice 12.0 ×
            // amount 0.5 gives "6.00€".
            val compPrice = price.compPrice * shoppingItem.amount
            return ("%.2f%s").format(
                    locale,
                    compPrice,
                    "€"
            )
        }

        private fun getDisplayablePickedCartPrice(shoppingItem: ShoppingItem): String {
            val locale = InternalConfig.locale
            val price = shoppingItem.entry
            // amount 2 × avgQuantity 0.5 × compPrice 10 = 10.0, shown as "~10.00€" because the
            // piece weight is an average.
            val compPrice = shoppingItem.amount * price.avgQuantity * price.compPrice
            return ("~%.2f%s").format(
                    locale,
                    compPrice,
                    "€"
            )
        }

        // Copies the pricing fields from the entry's price hash, when present
        private fun priceHashFix(entry: Entry) {
            // Mutates the passed entry in place, so every later reader sees the copied values; a
            // null priceHash leaves the entry unchanged, and repeated calls give the same result.
            entry.priceHash?.let {
                entry.price = it.price
                entry.compPrice = it.compPrice
                entry.compUnit = it.compUnit
                entry.pricingUnit = it.pricingUnit
                entry.unitOfMeasure = it.unitOfMeasure
                entry.totalDeposit = it.totalDeposit
            }
        }

        fun getDisplayableDeliveryPrice(selectedSlot: Slot, deliveryType: Int): String {
            val locale = InternalConfig.locale
            // Type 0 charges delivery plus picking, e.g. 4.90 + 2.00 = "6.90€ "; any other value
            // charges picking only. The trailing space is part of the returned text.
            val totalPrice = when(deliveryType) {
                0 -> selectedSlot.deliveryPrice + selectedSlot.pickingPrice
                else -> selectedSlot.pickingPrice
            }
            return ("%.2f%s ").format(
                    locale,
                    totalPrice,
                    "€"
            )
        }

        fun getDisplayableTotalPrice(shoppingCart: ShoppingList): String {
            val locale = InternalConfig.locale
            // Shows the cart's own totalPrice as given, without summing the item lines.
            val totalPrice = shoppingCart.totalPrice
            return ("%.2f%s ").format(
                    locale,
                    totalPrice,
                    "€"
            )
        }

        fun getDisplayableTotalDeposit(entry: Entry): String {
            priceHashFix(entry)

            val locale = InternalConfig.locale
            return when {
                // Returns the bare number with no currency sign; a null or zero deposit gives an
                // empty string.
                entry.totalDeposit != null && entry.totalDeposit != 0.0 -> ("%.2f").format(
                        locale, entry.totalDeposit
                )
                else -> ""
            }
        }

        fun isProductAvailable(entry: Entry): Boolean {
            // Reads price as it stands, without copying from priceHash, so the result depends on
            // whether an earlier call already updated the entry; a zero or negative price counts
            // as unavailable.
            return entry.price > 0.0
        }
    }
}
