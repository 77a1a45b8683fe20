package net.alnetro.lexy.mvp.base;

import android.content.Context;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Generic Presenter<V extends BaseView> with subscription support.
 * Holds CompositeSubscription for lifecycle, view reference, Context ref.
 */
public class BasePresenter<V extends BaseView> {

    /**
     * Set only when the attached view is itself a Context; otherwise stays null or keeps its
     * previous value.
     */
    protected Context context;
    /**
     * Created lazily by addSubscription, so it stays null until the first subscription is added.
     */
    protected CompositeSubscription subscriptions;
    protected V view;

    public BasePresenter() {
    }

    /**
     * Unsubscribe all subscriptions.
     */
    public void unsubscribe() {
        // Null when nothing was added since the last release, so there is nothing to release.
        if (subscriptions != null) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }
    }

    /**
     * Clear all tracked subscriptions.
     */
    public void clearSubscriptions() {
        if (subscriptions != null) {
            subscriptions.clear();
        }
    }

    /**
     * Add subscription to CompositeSubscription.
     * @param s Subscription to add.
     */
    public void addSubscription(Subscription s) {
        // Lazy creation lets subclasses add subscriptions without an explicit setup step.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        subscriptions.add(s);
    }

    /**
     * Attach view to presenter.
     * @param view BaseView instance.
     */
    public void attachView(V view) {
        this.view = view;
        // Views that are not a Context leave context unchanged, so subclasses that use context
        // need a Context view.
        if (view instanceof Context) {
            this.context = (Context) view;
        }
    }

    /**
     * Detach view and unsubscribe all subscriptions.
     * Sets view to null.
     */
    public void detachView() {
        // The view reference is cleared before subscriptions are released; main-thread tasks that
        // run later see a null view.
        this.view = null;
        unsubscribe();
    }

    /**
     * Get current view reference.
     */
    public V getView() {
        return view;
    }

    /**
     * Run task on the main thread using an Observable.
     * Skips the task if already unsubscribed; the subscription is tracked in CompositeSubscription.
     * @param task Runnable task to execute on main thread.
     */
    protected void runOnMainThread(Runnable task) {
        // The task is scheduled on the Android main thread and tracked, so unsubscribe or
        // detachView can drop it before it runs.
        addSubscription(Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object t) {
                runTask((Subscriber) t);
            }

            public void runTask(Subscriber<? super Object> o) {
                // Skips the task when the subscription was released between scheduling and
                // delivery.
                if (!o.isUnsubscribed()) {
                    task.run();
                }
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe());
    }

    /**
     * Subscribe observable on background thread.
     * @param task Observable.OnSubscribe<?> to subscribe in background
     */
    protected void subscribeInBackground(Observable.OnSubscribe<?> task) {
        // The work runs off the main thread and is tracked so that detachView releases it.
        addSubscription(Observable.create(task)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe());
    }
}
