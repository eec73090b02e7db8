/*
 * Cancels the stored slot reservation on the server, then clears it locally. The expiration
 * receiver's cancel button enqueues this job. With no stored reservation, it succeeds without any
 * network call.
 */
package foodie.slots.reservation.slots.expiration

import android.content.Context

import androidx.work.RxWorker
import androidx.work.WorkerParameters

import foodie.util.FoodieApiUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.reservation.ReservationUtil

import io.reactivex.Single

class SlotReservationCancelWorker(context: Context, workerParams: WorkerParameters): RxWorker(context, workerParams) {

    private val foodieApiUtil = FoodieApiUtil(context)
    private val reservationUtil = ReservationUtil(context)

    override fun createWork(): Single<Result> {
        val reservation = reservationUtil.reservation ?: return Single.just(Result.success())
        // map runs only after the API emits, so the local reservation is cleared only once the
        // server call has succeeded; an error that survives retryWhen fails the work instead.
        return Single.fromObservable(foodieApiUtil.cancelSlotReservation(reservation.token)
                .retryWhen(RetryWithDelayObservable(3, 3000)))
                .map {
                    reservationUtil.cancel()
                    Result.success()
                }
    }
}
