/*
 * Ties reservation storage in ReservationDataUtil to an exact alarm that broadcasts to
 * SlotReservationExpirationBroadcastReceiver. reserve and extend save first and then schedule the
 * alarm, while cancel clears storage and removes the alarm. Every alarm uses the same
 * PendingIntent, so each new schedule replaces the previous one.
 */
package foodie.util.reservation

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import foodie.extensions.getAlarmManager
import foodie.slots.reservation.places.SelectedPlace
import foodie.slots.reservation.slots.SlotReservation
import foodie.slots.reservation.slots.expiration.SlotReservationExpirationBroadcastReceiver

class ReservationUtil(private val context: Context, private val dataUtil: ReservationDataUtil = ReservationDataUtil(context)) {

  /**
   * 50 * 60 * 1000 = 3,000,000 ms, that is 50 minutes after reserve or extend is called.
   */
  companion object {
    // After what time does the expiration alert notification get triggered (millis)
    private const val EXPIRATION_ALERT_DELAY = 50 * 60 * 1000

    // Request code for the expiration alert pending intent
    private const val EXPIRATION_ALERT_REQUEST_CODE = 10000
  }

  /**
   * The same request code and intent always match the same PendingIntent, which lets setExact
   * replace an earlier alarm and lets cancel find it.
   */
  private val pendingIntent: PendingIntent by lazy {
    val intent = Intent(context, SlotReservationExpirationBroadcastReceiver::class.java)
    PendingIntent.getBroadcast(context, EXPIRATION_ALERT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }

  /**
   * Each access reads storage again, so it can also delete an expired reservation.
   */
  val reservation: SlotReservation? get() = dataUtil.getReservation()

  val hasReservation: Boolean
    get() = reservation != null

  fun getLastSelectedPlaces() = dataUtil.getLastSelectedPlaces()

  fun reserve(place: SelectedPlace, reservation: SlotReservation) {
    dataUtil.setReservation(reservation)
    dataUtil.addLastSelectedPlace(place)

    scheduleAlert()
  }

  fun extend(expirationTime: String, token: String) {
    // When there is no unexpired reservation, the method does nothing and schedules no alarm.
    val reservation = dataUtil.getReservation() ?: return
    reservation.expirationTime = expirationTime
    reservation.token = token
    dataUtil.setReservation(reservation)

    scheduleAlert()
  }

  fun cancel() {
    dataUtil.setReservation(null)
    context.getAlarmManager().cancel(pendingIntent)
  }

  private fun scheduleAlert() {
    // The delay is counted from now, not from expirationTime, on the boot clock, which ignores
    // wall-clock changes; the WAKEUP type wakes the device.
    val timestamp = SystemClock.elapsedRealtime() + EXPIRATION_ALERT_DELAY
    context.getAlarmManager().setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, timestamp, pendingIntent)
  }
}
