/*
 * Sends user feedback, with an optional attached file, to the feedback API and reports the outcome
 * to the view. sendFeedback wraps the request with RxSchedulers.ioToMainTransformer. It shows an
 * empty tip from the start of the subscription until either outcome, then shows a toast or the
 * error.
 */
package net.alnetro.lexy.mvp.presenter;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.File;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.linkus.helper.FileUtils;
import net.alnetro.linkus.sdk.LinkusException;

import rx.Observable;
import rx.Subscriber;

public class FeedbackPresenter extends BasePresenter {

    /**
     * Sends one feedback entry. The uri may be null, and then no file is attached.
     */
    public void sendFeedback(final Context context, final String content, final String email,
                             final String phone, final Uri uri) {
        addSubscription(Observable.create(new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber<? super Void> o) {
                        try {
                            File feedbackFile = null;
                            if (uri != null) {
                                // The content uri is resolved to a file path before the File is
                                // built from it.
                                String filePath = FileUtils.getPath(context, uri);
                                feedbackFile = new File(filePath);
                            }
                            // Sends the app name, the device model and an OS string along with the
                            // text; release 13, for example, gives "Android13" with no space. The
                            // current user's name and the contact fields are added as given.
                            ApiFactory.getFeedbackApi().submitFeedback(context.getString(R.string.app_name),
                                    content, Build.MODEL, "Android" + Build.VERSION.RELEASE,
                                    LinkusApplication.getCurrentUser().username, email, phone, feedbackFile);
                            o.onNext(null);
                        } catch (LinkusException e) {
                            o.onError(e);
                        }
                    }
                }).compose(RxSchedulers.<Void>ioToMainTransformer())
                        .subscribe(new LinkusSubscriber<Void>() {
                            @Override
                            public void onStart() {
                                super.onStart();
                                view.showEmptyTip();
                            }

                            // Success clears the tip, shows the confirmation toast and hides the
                            // loading indicator.
                            @Override
                            public void onValue(Void value) {
                                view.showEmpty();
                                view.showToastRes(R.string.feedback_success);
                                view.hideLoading();
                            }

                            @Override
                            public void onLinkusError(LinkusException e) {
                                view.showEmpty();
                                view.onError(e);
                            }
                        }));
    }

}
