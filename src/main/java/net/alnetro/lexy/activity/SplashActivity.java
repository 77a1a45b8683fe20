/*
 * Entry screen that restores the saved HTTP server base URL, starts the core service and, half a
 * second later, opens the home or the login screen and finishes itself. Back is blocked both
 * through setBackEnabled and by swallowing the back key.
 */
package net.alnetro.lexy.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.api.BaseApi;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.store.DeviceKeys;
import net.alnetro.linkus.sdk.LinkusLogger;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;

public class SplashActivity extends BaseActivity {
    private static LinkusLogger log = LinkusLogger.getLogger(SplashActivity.class.getName());
    private ImageView splashBg;

    @Override
    protected BaseView getView() {
        return null;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Captured as final so the delayed action routes by the login state seen at creation, even
        // if that state changes during the 500 ms wait.
        final boolean isLogined = LinkusApplication.isLogined();
        if (isLogined)
            LinkusApplication.getInstance().getViewHelper().setCurrentUid(LinkusApplication.getCurrentUser().uid);

        // The value saved by SwitchEnvironmentActivity overrides the static BaseApi.baseUrl; with
        // none saved, the current value is kept.
        BaseApi.baseUrl = PreferenceManager.getDefaultSharedPreferences(this).getString(DeviceKeys.HTTP_SERVER_KEY, BaseApi.baseUrl);

        startCoreService();
        splashBg = (ImageView) findViewById(R.id.splash_bg);
        // Runs once on the main thread after 500 ms and is handed to addSubscription; each branch
        // finishes the splash so it does not stay under the next screen.
        addSubscription(AndroidSchedulers.mainThread().createWorker().schedule(new Action0() {
            @Override
            public void call() {
                if (isLogined) {
                    goHome();
                    finish();
                } else {
                    goLogin();
                    finish();
                }
            }
        }, 500, TimeUnit.MILLISECONDS));

        super.setBackEnabled(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is ignored while the splash screen is shown
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
