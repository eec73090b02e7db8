/*
 * Extends or cancels the stored slot reservation through the API. Each request runs on the IO
 * scheduler, and its result is delivered on the main thread to the attached view. A non-200 status
 * or an error after retries leads to showError. A success updates or clears the reservation in
 * ReservationUtil and then notifies the view. Requests are held in one CompositeDisposable, which
 * detachView clears.
 */
package foodie.slots.reservation.actions

import foodie.slots.reservation.slots.SlotReservation
import foodie.util.FoodieApiUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.reservation.ReservationUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ActionsReservationViewModel(
    private val foodieApiUtil: FoodieApiUtil,
    private val reservationUtil: ReservationUtil
) : ActionsReservationInterface.ViewModel {

    private lateinit var view: ActionsReservationInterface.View
    /**
     * Clearing this in detachView disposes any request still running, so its result callbacks
     * never fire.
     */
    private val subscription = CompositeDisposable()

    /**
     * Throws if no reservation is stored. extend and cancel instead return quietly in that case.
     */
    override fun getReservation(): SlotReservation {
        return reservationUtil.reservation!!
    }

    override fun attachView(view: ActionsReservationInterface.View) {
        this.view = view
    }

    override fun detachView() {
        subscription.clear()
    }

    override fun extend() {
        val reservation = reservationUtil.reservation ?: return

        // Failures are first retried through RetryWithDelayObservable. Only an error that comes
        // out of it reaches the error handler.
        subscription.add(foodieApiUtil.extendSlotReservation(reservation.token)
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A non-200 status leaves the stored reservation unchanged.
                if (it.status != 200) {
                    view.showError()
                    return@subscribe
                }

                val res = it.message.reservation
                // Stores the expiration time and token returned by the server for this
                // reservation.
                reservationUtil.extend(res.expirationTime, res.token)
                view.onExtended()
            }, {
                view.showError()
            })
        )
    }

    override fun cancel() {
        val reservation = reservationUtil.reservation ?: return

        subscription.add(foodieApiUtil.cancelSlotReservation(reservation.token)
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.status != 200) {
                    view.showError()
                    return@subscribe
                }

                // The local reservation is cleared only after the server confirms the
                // cancellation.
                reservationUtil.cancel()
                view.onCancelled()
            }, {
                view.showError()
            })
        )
    }
}
