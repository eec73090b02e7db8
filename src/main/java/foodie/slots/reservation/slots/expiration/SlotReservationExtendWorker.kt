/*
 * Extends the stored slot reservation on the server, then saves the new expiration time and token
 * from the response locally. The expiration receiver's extend button enqueues this job. With no
 * stored reservation, it succeeds without a call. An error that survives retryWhen fails the work
 * and leaves local state unchanged.
 */
package foodie.slots.reservation.slots.expiration

import android.content.Context

import androidx.work.RxWorker
import androidx.work.WorkerParameters

import foodie.util.FoodieApiUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.reservation.ReservationUtil

import io.reactivex.Single

class SlotReservationExtendWorker(context: Context, workerParams: WorkerParameters): RxWorker(context, workerParams) {

    private val foodieApiUtil = FoodieApiUtil(context)
    private val reservationUtil = ReservationUtil(context)

    override fun createWork(): Single<Result> {
        val reservation = reservationUtil.reservation ?: return Single.just(Result.success())
        return Single.fromObservable(foodieApiUtil.extendSlotReservation(reservation.token)
                .retryWhen(RetryWithDelayObservable(3, 3000)))
                .map {
                    // Both the new expiration time and the token from the response are stored, not
                    // just the time.
                    with(it.message.reservation) {
                        reservationUtil.extend(expirationTime, token)
                    }
                    Result.success()
                }
    }
}
