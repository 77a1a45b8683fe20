/*
 * Shows the installed version name and offers two tap actions: a throttled tap on the "new" text
 * asks the presenter to check for an update, and taps on the subtitle flip a process-wide debug
 * flag. The presenter comes from createPresenter through initPresenter. When the presenter finds a
 * version, it calls back showApkVersion, which opens the update dialog. Both click streams are
 * registered with addSubscription.
 */
package net.alnetro.lexy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.ApkVersionInfo;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.ApkVersionView;
import net.alnetro.lexy.mvp.presenter.CheckUpdatePresenter;
import net.alnetro.lexy.view.dialog.LogoutDialogHelper;
import net.alnetro.linkus.helper.FileOpener;
import net.alnetro.linkus.sdk.LinkusLogger;

import rx.functions.Action1;

public class AboutUsActivity extends BaseActivity implements ApkVersionView {
	private static LinkusLogger logger2 = LinkusLogger.getLogger(AboutUsActivity.class.getName());
	private TextView versionText;
	private TextView newText;
	private int clickCount = 0;
	private View subtitleText;

	@Override
	public BasePresenter createPresenter() {
		return initPresenter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);

		initViews();
	}

	public CheckUpdatePresenter initPresenter() {
		return new CheckUpdatePresenter<>();
	}

	@Override
	protected BaseView getView() {
		return this;
	}

	private void initViews() {
		initTitleBar();
		setTitleRes(R.string.about_us);

		versionText = (TextView) findViewById(R.id.version_text);
		newText = (TextView) findViewById(R.id.new_text);
		// The version name is read from the installed package each time the page is created, so it
		// always matches the running build.
		versionText.setText(FileOpener.getVersionName(getApplicationContext(), getPackageName()));

		subtitleText = findViewById(R.id.textView2);

		// throttleFirst lets only the first tap in each one-second window through, so three taps
		// within half a second start one update check.
		addSubscription(RxView.clicks(newText).throttleFirst(1L, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
			@Override
			public void call(Void aVoid) {
				((CheckUpdatePresenter) presenter).checkUpdate(getApplicationContext(), true);
			}
		}));

		// Ten taps on the subtitle toggle debug mode
		addSubscription(RxView.clicks(subtitleText).buffer(10).subscribe(new Action1<List<Void>>() {
			// buffer(10) has no time window: taps can be spread over any interval, and the handler
			// runs once per full batch, so taps 1 to 10 toggle once and taps 11 to 20 toggle back.
			@Override
			public void call(List<Void> aVoid) {
				// The flag is a static field on the application class, so the toggle affects every
				// screen in the process; showError is used only to display the new state.
				if (LinkusApplication.debuggable) {
					LinkusApplication.debuggable = false;
					showError("debug模式关闭");
				} else {
					LinkusApplication.debuggable = true;
					showError("debug模式打开");
				}
			}
		}));

	}

	@Override
	public void showApkVersion(ApkVersionInfo apkVersionBean) {
		LogoutDialogHelper.showUpdateDialog(AboutUsActivity.this, apkVersionBean);
	}

}
