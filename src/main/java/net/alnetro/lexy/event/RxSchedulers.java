/*
 * Builds compose() transformers that subscribe an observable on a chosen scheduler and hand its
 * emissions to the main thread, so subscribers can touch views directly.
 */
package net.alnetro.lexy.event;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Transformers that move a chain's work to a thread and deliver its results on the main thread.
 */
public class RxSchedulers {

    /**
     * The work runs on an io thread, the results arrive on the main thread.
     */
    public static <T> Observable.Transformer<T, T> ioToMainTransformer() {
        return transformer(Schedulers.io());
    }

    /**
     * The work and the results both run on the main thread.
     */
    public static <T> Observable.Transformer<T, T> mainThreadTransformer() {
        return transformer(AndroidSchedulers.mainThread());
    }

    private static <T> Observable.Transformer<T, T> transformer(final Scheduler workScheduler) {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                // subscribeOn picks where the upstream work starts; observeOn then moves every
                // onNext, onError and onCompleted to the main thread.
                return observable.subscribeOn(workScheduler).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
