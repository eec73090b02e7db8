package foodie.util

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

/**
 * For retryWhen: each error waits retryDelayMillis and then resubscribes. With maxRetries 3, the
 * first two errors are retried and the third is passed on.
 */
class RetryWithDelayObservable(
    private val maxRetries: Int,
    private val retryDelayMillis: Int
) : io.reactivex.functions.Function<Observable<out Throwable>, Observable<*>> {

    /**
     * Counted per instance and never reset.
     */
    private var retryCount: Int = 0

    override fun apply(attempts: Observable<out Throwable>): Observable<*> {
        return attempts
            .flatMap(io.reactivex.functions.Function<Throwable, Observable<*>> { throwable ->
                if (++retryCount < maxRetries) {
                    // When this Observable calls onNext, the original
                    // Observable will be retried (i.e. re-subscribed).
                    return@Function Observable.timer(
                        retryDelayMillis.toLong(),
                        TimeUnit.MILLISECONDS
                    )
                }

                // Max retries hit. Just pass the error along.
                Observable.error<Any>(throwable)
            })
    }
}
