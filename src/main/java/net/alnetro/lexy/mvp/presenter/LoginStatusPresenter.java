/*
 * Watches the XMPP connection and the login state for a ResetView. When the connection closes,
 * normally or on error, the presenter calls onResetConfirm; when a login succeeds, it calls
 * onResetCancel. Each call is posted to the main thread. attachView registers the connection and
 * login listeners, and detachView removes them before detaching the view. Reconnection callbacks
 * are only logged.
 */
package net.alnetro.lexy.mvp.presenter;

import net.alnetro.lexy.mvp.view.ViewContracts;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.listener.SuccessListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.jivesoftware.smack.ConnectionListener;

/**
 * 网络连接状态
 */
public class LoginStatusPresenter<V extends ViewContracts.ResetView> extends BasePresenter<V> implements ConnectionListener {
    private LinkusLogger logger = LinkusLogger.getLogger(LoginStatusPresenter.class.getSimpleName());

    @Override
    public void attachView(V view) {
        super.attachView(view);
        // Two separate registrations are made, one for connection events and one for login
        // success, and detachView undoes both.
        ManagerFactory.getConnectionManager().addConnectionListener(this);
        ManagerFactory.getConnectionManager().addLoginSuccessListener(loginSuccessListener);
    }

    @Override
    public void detachView() {
        ManagerFactory.getConnectionManager().removeConnectionListener(this);
        ManagerFactory.getConnectionManager().removeLoginSuccessListener(loginSuccessListener);
        super.detachView();
    }

    /**
     * 监听登录连接
     */
    private SuccessListener<String> loginSuccessListener = new SuccessListener<String>() {

        @Override
        public void onSuccess(String jid) {
            onLoginSuccess(jid);
        }

        // This is a plain method of the anonymous listener, reached only through onSuccess; the
        // jid is not used.
        public void onLoginSuccess(String jid) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    view.onResetCancel();
                }
            });
        }
    };

    @Override
    public void connectionClosed() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                logger.d("connectionClosed");
                view.onResetConfirm();
            }
        });
    }

    @Override
    public void connectionClosedOnError(Exception e) {

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                logger.d("connectionClosedOnError");
                // An error close is handled the same way as a normal close.
                view.onResetConfirm();
            }
        });
    }

    @Override
    public void reconnectingIn(int seconds) {
        // Reconnection progress, success and failure are only logged and do not reach the view.
        logger.d("reconnectingIn");
    }

    @Override
    public void reconnectionSuccessful() {
        logger.d("reconnectionSuccessful");
    }

    @Override
    public void reconnectionFailed(Exception exception) {
        logger.d("reconnectionFailed");
    }

}
