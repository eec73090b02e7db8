/*
 * Handles broadcasts about a slot reservation that is about to expire, and picks a branch from an
 * action ordinal carried in the intent. A show-notification broadcast posts a high-priority
 * notification with the expiration time and two buttons, extend and cancel. Each button's
 * PendingIntent sends a broadcast back to this same receiver with its own action ordinal. Those
 * button broadcasts dismiss the notification and hand the server call to a one-time WorkManager
 * job, SlotReservationExtendWorker or SlotReservationCancelWorker. ReservationUtil is created
 * fresh for each broadcast in onReceive, before any handler reads it.
 */
package foodie.slots.reservation.slots.expiration

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.lordalio.Foodie.R

import foodie.extensions.getNotificationManager
import foodie.home.HomeActivity
import foodie.home.HomeActivityAction
import foodie.slots.reservation.slots.SlotReservation
import foodie.util.DateTimeUtil
import foodie.util.reservation.ReservationUtil

import java.text.SimpleDateFormat
import java.util.Locale

class SlotReservationExpirationBroadcastReceiver: BroadcastReceiver() {

    companion object {
        const val INTENT_ACTION_KEY = "slot_reservation_expiration_action"
        private const val CHANNEL_ID = "slot_reservation_expiration_channel"
        private const val NOTIFICATION_ID = 10000
        private const val NOTIFICATION_REQUEST_CODE = 10000
        private const val EXTEND_REQUEST_CODE = 10002
        private const val CANCEL_REQUEST_CODE = 10001
    }

    /**
     * Parses stored expiration strings that end in a numeric offset such as +0200 after the
     * seconds; parse throws ParseException when the text doesn't match.
     */
    private val expirationFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale("fi", "Fi"))
    /**
     * Assigned at the start of onReceive, so every handler called from there can read it.
     */
    private lateinit var reservationUtil: ReservationUtil

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return

        reservationUtil = ReservationUtil(context)
        // A missing extra defaults to 0, the ordinal of SHOW_NOTIFICATION; the ordinals sent must
        // follow the declaration order of the enum constants.
        val actionIndex = intent.getIntExtra(INTENT_ACTION_KEY, 0)
        when (SlotReservationExpirationAction.values()[actionIndex]) {
            SlotReservationExpirationAction.SHOW_NOTIFICATION -> handleNotificationAction(context)
            SlotReservationExpirationAction.CANCEL_RESERVATION -> handleCancelAction(context)
            SlotReservationExpirationAction.EXTEND_RESERVATION -> handleExtendAction(context)
        }
    }

    private fun handleNotificationAction(context: Context) {
        // Nothing is posted when no reservation is stored.
        val reservation = reservationUtil.reservation ?: return
        // On API 26+ the channel must exist before notify; creating a channel whose ID already
        // exists does not add a second one.
        createNotificationChannel(context)
        context.getNotificationManager().notify(NOTIFICATION_ID, buildNotification(context, reservation))
    }

    private fun handleCancelAction(context: Context) {
        handleButtonAction(context, SlotReservationCancelWorker::class.java)
    }

    private fun handleExtendAction(context: Context) {
        handleButtonAction(context, SlotReservationExtendWorker::class.java)
    }

    private fun handleButtonAction(context: Context, clazz: Class<out ListenableWorker>) {
        // Tapping an action button does not auto-cancel the notification the way a content tap
        // does, so it is removed here by its fixed ID.
        context.getNotificationManager().cancel(NOTIFICATION_ID)
        // The server call runs in WorkManager rather than here, because onReceive should return
        // quickly and the work has to outlive the receiver.
        val workRequest = OneTimeWorkRequest.Builder(clazz).build()
        WorkManager.getInstance(context).enqueue(workRequest)
    }

    private fun buildNotification(context: Context, reservation: SlotReservation): Notification {
        val expirationTime = expirationFormatter.parse(reservation.expirationTime)
        val formattedTime = DateTimeUtil.getFormattedTime(expirationTime)
        return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_adaptive)
                .setContentTitle(context.getString(R.string.reservation_expiration_notification_title))
                .setContentText(context.getString(R.string.reservation_expiration_notification_content_text, formattedTime))
                .setContentIntent(buildContentPendingIntent(context))
                .addAction(0, context.getString(R.string.reservation_extend), buildExtendPendingIntent(context))
                .addAction(0, context.getString(R.string.reservation_cancel), buildCancelPendingIntent(context))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true).build()
    }

    private fun buildContentPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, HomeActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(HomeActivity.INTENT_ACTION_KEY, HomeActivityAction.OPEN_SLOT_RESERVATION.ordinal)
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with this request
        // code; Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
        return PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun buildExtendPendingIntent(context: Context): PendingIntent {
        return buildActionPendingIntent(context, SlotReservationExpirationAction.EXTEND_RESERVATION, EXTEND_REQUEST_CODE)
    }

    private fun buildCancelPendingIntent(context: Context): PendingIntent {
        return buildActionPendingIntent(context, SlotReservationExpirationAction.CANCEL_RESERVATION, CANCEL_REQUEST_CODE)
    }

    private fun buildActionPendingIntent(context: Context, action: SlotReservationExpirationAction, requestCode: Int): PendingIntent {
        // The extend and cancel intents differ only in their extra, which PendingIntent matching
        // ignores, so their distinct request codes keep them as two PendingIntents rather than one
        // overwriting the other.
        val intent = Intent(context, SlotReservationExpirationBroadcastReceiver::class.java)
                .putExtra(INTENT_ACTION_KEY, action.ordinal)
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun createNotificationChannel(context: Context) {
        // Below API 26 there are no channels, and setPriority in buildNotification sets the
        // importance instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.reservation_expiration_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH)
            channel.description =
                    context.getString(R.string.reservation_expiration_notification_channel_description)
            context.getNotificationManager().createNotificationChannel(channel)
        }
    }
}
