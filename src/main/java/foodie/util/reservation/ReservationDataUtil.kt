/*
 * Keeps the current slot reservation and a short list of recently reserved places in shared
 * preferences as Gson JSON. Reading the reservation parses its expiration time and deletes the
 * stored entry once it has passed, so an expired reservation reads as null. Adding a place reads
 * the stored list, puts the new place first and trims the list to three.
 */
package foodie.util.reservation

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import foodie.slots.reservation.places.SelectedPlace
import foodie.slots.reservation.slots.SlotReservation
import foodie.util.SharedPrefsUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReservationDataUtil(context: Context, private val sharedPrefsUtil: SharedPrefsUtil = SharedPrefsUtil(context)) {

  /**
   * The trailing Z pattern expects a numeric zone offset such as +0200 in the stored expiration
   * string.
   */
  private val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale("fi", "Fi"))
  private val gson = Gson()

  fun getReservation(): SlotReservation? {
    return sharedPrefsUtil.getReservation()?.let {
      val reservation = gson.fromJson(it, SlotReservation::class.java)
      val expirationTime = formatter.parse(reservation.expirationTime).time
      // An expiration equal to the current time already counts as expired, and the read itself
      // clears storage as a side effect.
      if (expirationTime <= Date().time) {
        sharedPrefsUtil.setReservation(null)
        null
      } else {
        reservation
      }
    }
  }

  fun setReservation(reservation: SlotReservation?) {
    // Passing null clears the stored reservation instead of writing JSON.
    sharedPrefsUtil.setReservation(reservation?.let { gson.toJson(reservation) })
  }

  fun getLastSelectedPlaces(): List<SelectedPlace> {
    val reservationString = sharedPrefsUtil.getLastReservedSlotPlaces() ?: return emptyList()
    // The TypeToken keeps the generic element type, so Gson builds SelectedPlace objects rather
    // than plain maps.
    return gson.fromJson<List<SelectedPlace>>(reservationString, object : TypeToken<List<SelectedPlace>>() {}.type)
  }

  fun setLastSelectedPlaces(lastPlaces: List<SelectedPlace>) {
    sharedPrefsUtil.setLastReservedSlotPlaces(gson.toJson(lastPlaces))
  }

  fun addLastSelectedPlace(place: SelectedPlace) {
    val lastPlaces = getLastSelectedPlaces().toMutableList()
    // Equality decides duplicates, and a place already in the list keeps its old position.
    if (!lastPlaces.contains(place)) {
      lastPlaces.add(0, place)
      // For example, stored [A, B, C] plus D becomes [D, A, B, C], and [D, A, B] is saved.
      setLastSelectedPlaces(lastPlaces.subList(0, minOf(lastPlaces.size, 3)))
    }
  }
}
