/*
 * Shows one device-control request, looked up by the alarm id in the launching intent, and lets
 * the user accept or refuse it. onCreate asks the presenter to load the alarm. The presenter then
 * calls showAlarm, which stores the record and builds the screen. If the request is already
 * refused, accepted or canceled, only a status text is shown; otherwise the two buttons are wired
 * to the presenter's invite calls. The presenter reports completion through onAlarmRefresh, which
 * closes the page, and failures through showAlarmError.
 */
package net.alnetro.lexy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.AlarmInfo;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.AlarmView;
import net.alnetro.lexy.mvp.presenter.AlarmInvitePresenter;
import net.alnetro.linkus.sdk.LinkusException;

public class AuthAcceptActivity extends BaseActivity implements AlarmView {
	private AlarmInfo alarmInfo;
	private TextView authMsgText;
	private TextView disposedText;
	private Button refuseButton;
	private Button acceptButton;

	@Override
	public BasePresenter createPresenter() {
		return initPresenter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_accept);

		// A missing extra gives -1, which is passed to loadAlarm unchanged.
		long alarmId = getIntent().getLongExtra("alarm_info_id", -1L);
		((AlarmInvitePresenter) presenter).loadAlarm(alarmId);
	}

	public AlarmInvitePresenter initPresenter() {
		return new AlarmInvitePresenter<>();
	}

	@Override
	protected BaseView getView() {
		return this;
	}

	/**
	 * Views are looked up here rather than in onCreate, so every view field stays null until the
	 * presenter delivers the alarm.
	 */
	private void showAlarm2(AlarmInfo info) {
		initTitleBar();
		setTitleRes(R.string.apply_for_device_control);
		funButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePage();
			}
		});

		authMsgText = (TextView) findViewById(R.id.auth_msg);
		disposedText = (TextView) findViewById(R.id.disposed_text);
		refuseButton = (Button) findViewById(R.id.refuse_auth);
		acceptButton = (Button) findViewById(R.id.accept_auth);

		authMsgText.setText(info.text);

		// Any dispose type other than these three leaves both buttons active, because only then
		// are the click listeners attached.
		if (AlarmInfo.DisposeType.REFUSED == info.disposeType) {
			showRejected();
		} else if (AlarmInfo.DisposeType.ACCEPTED == info.disposeType) {
			showAccepted();
		} else if (AlarmInfo.DisposeType.CANCELED == info.disposeType) {
			showCanceled();
		} else {
			refuseButton.setOnClickListener(clickListener);
			acceptButton.setOnClickListener(clickListener);
		}
	}

	/**
	 * showCanceled, showAccepted and showRejected do the same thing: they hide both buttons and
	 * show the status text, and differ only in the string resource.
	 */
	private void showCanceled() {
		refuseButton.setVisibility(View.GONE);
		acceptButton.setVisibility(View.GONE);
		disposedText.setVisibility(View.VISIBLE);
		disposedText.setText(R.string.canceled);
	}

	private void showAccepted() {
		refuseButton.setVisibility(View.GONE);
		acceptButton.setVisibility(View.GONE);
		disposedText.setVisibility(View.VISIBLE);
		disposedText.setText(R.string.accepted);
	}

	private void showRejected() {
		refuseButton.setVisibility(View.GONE);
		acceptButton.setVisibility(View.GONE);
		disposedText.setVisibility(View.VISIBLE);
		disposedText.setText(R.string.rejected);
	}

	/**
	 * One listener serves both buttons and dispatches on view id. It reads the alarmInfo field,
	 * which showAlarm assigns before the buttons are wired, so the field is set whenever a click
	 * can arrive.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.accept_auth:
				((AlarmInvitePresenter) presenter).acceptInvite(alarmInfo._id, alarmInfo.device_jid, alarmInfo.invite_uid);
				break;
			case R.id.refuse_auth:
				((AlarmInvitePresenter) presenter).rejectInvite(alarmInfo._id, alarmInfo.device_jid, alarmInfo.invite_uid);
				break;
			}
		}
	};

	@Override
	public void showAlarm(AlarmInfo info) {
		// The record is stored before the UI is built, so the click listener never sees a null
		// alarm.
		alarmInfo = info;
		showAlarm2(info);
	}

	@Override
	public void onAlarmCleared() {
		// The page stays open; only a toast is shown.
		showToastRes(R.string.wrong_qrcode_format);
	}

	@Override
	public void showAlarmError(LinkusException e) {
		onError(e);
	}

	@Override
	public void onAlarmRefresh() {
		// Called after an accept or refuse completes, so the page closes once the request is
		// settled.
		closePage();
	}
}
