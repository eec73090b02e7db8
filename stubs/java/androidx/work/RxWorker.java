// Replaces androidx.work.RxWorker (work-rxjava2): the one served, 2.11.2, calls TaskExecutor members that the
// work-runtime 2.7.1 here does not have, so its workers fail when they start. This one runs the worker's
// createWork() on the worker's background executor and hands its one result (or its error) to WorkManager; a
// stopped worker drops its subscription.
package androidx.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public abstract class RxWorker extends ListenableWorker {
    private Disposable running;

    public RxWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /** The work: its single result tells WorkManager whether it succeeded. */
    @NonNull
    public abstract Single<Result> createWork();

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        SettableFuture<Result> result = SettableFuture.create();
        running = createWork()
                .subscribeOn(Schedulers.from(getBackgroundExecutor()))
                .subscribe(result::set, result::setException);
        return result;
    }

    @Override
    public void onStopped() {
        if (running != null) running.dispose();
    }
}
