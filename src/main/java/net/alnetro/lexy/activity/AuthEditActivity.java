/*
 * Edits one authorized user's access level on a device, or revokes it. The device lid and the
 * AuthedUser come from the intent. The pending level is kept in authLevel and changed by the read
 * and write rows. Confirm sends an update only when that level differs from the user's stored
 * level; cancel asks for confirmation, then revokes. Both presenter callbacks post an AuthEvent on
 * the EventBus so the list page can update in place, then close this page.
 */
package net.alnetro.lexy.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.event.AuthEvent;
import net.alnetro.lexy.event.EventBus;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.PairingView;
import net.alnetro.lexy.mvp.presenter.AuthPresenter;
import net.alnetro.linkus.helper.dialog.MessageDialog;
import net.alnetro.linkus.sdk.bean.AuthedUser;

public class AuthEditActivity extends BaseActivity implements PairingView {
	private ImageView writeImage;
	private ImageView readImage;
	private View writeLayout;
	private View readLayout;
	private Button cancelButton;
	private int authLevel;
	private AuthedUser authedUser;
	private String deviceLid;
	private MessageDialog cancelDialog = null;

	@Override
	public BasePresenter createPresenter() {
		return initPresenter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorize_edit);

		deviceLid = getIntent().getStringExtra("device_lid");
		// The extra is required: its auth field is read on the next line, so a missing user fails
		// here.
		authedUser = (AuthedUser) getIntent().getSerializableExtra("authed_user");
		// authLevel is the pending selection; authedUser.auth keeps the original level until
		// showPairingDone copies the new one in.
		authLevel = authedUser.auth;
		initViews();
	}

	public AuthPresenter initPresenter() {
		return new AuthPresenter();
	}

	@Override
	protected BaseView getView() {
		return this;
	}

	private void initViews() {
		initTitleBar();
		setTitleText(authedUser.uid);
		setFunButtonText(R.string.confirm);
		funButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing changed: finish as if the update succeeded
				if (authLevel == authedUser.auth) {
					// Reusing the success path posts an event and closes the page without
					// contacting the presenter.
					showPairingDone();
				} else {
					((AuthPresenter) presenter).updateAuthorization(authedUser.uid, deviceLid, authLevel);
				}
			}
		});

		readLayout = findViewById(R.id.read_layout);
		writeLayout = findViewById(R.id.write_layout);
		readImage = (ImageView) findViewById(R.id.read_img);
		writeImage = (ImageView) findViewById(R.id.write_img);

		// Any stored level other than 2 selects read, which sets authLevel to 3. For example, a
		// user stored with level 1 shows read, and confirm then sends an update even if nothing
		// was tapped.
		if (authedUser.auth == 2) {
			setAccessMode(true);
		} else {
			setAccessMode(false);
		}

		readLayout.setOnClickListener(clickListener);
		writeLayout.setOnClickListener(clickListener);

		cancelButton = (Button) findViewById(R.id.cancel_authorize_btn);
		cancelButton.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.read_layout:
				setAccessMode(false);
				break;
			case R.id.write_layout:
				setAccessMode(true);
				break;
			case R.id.cancel_authorize_btn:
				// A new dialog is built on each tap; it is kept in a field so the success listener
				// can dismiss it before the presenter call.
				cancelDialog = new MessageDialog(AuthEditActivity.this, getString(R.string.cancel_authorize),
						String.format(getString(R.string.plz_confirm_cancel_auth), authedUser.uid, deviceLid),
						getString(R.string.confirm), true, true);
				cancelDialog.setOnSuccessListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (cancelDialog != null) {
							cancelDialog.dismiss();
						}
						((AuthPresenter) presenter).cancelAuthorization(authedUser.uid, deviceLid);
					}
				});
				cancelDialog.show();
				break;
			}
		}
	};

	/**
	 * @param writeSetting true selects write access (2), false read access (3)
	 */
	private void setAccessMode(boolean writeSetting) {
		if (writeSetting) {
			readImage.setVisibility(View.INVISIBLE);
			writeImage.setVisibility(View.VISIBLE);
			authLevel = 2;
		} else {
			readImage.setVisibility(View.VISIBLE);
			writeImage.setVisibility(View.INVISIBLE);
			authLevel = 3;
		}
	}

	@Override
	public void showPairingStart() {
		// Called when revocation succeeds. The event's true flag marks a cancellation, which makes
		// the list page remove this user.
		showToastRes(R.string.cancel_auth_success);
		EventBus.getInstance().post(new AuthEvent(true, authedUser));
		closePage();
	}

	@Override
	public void showPairingDone() {
		showToastRes(R.string.auth_set_success);
		// The pending level is written into the user object before posting, so the list receives
		// the new level; false marks an edit, not a cancellation.
		authedUser.auth = authLevel;
		EventBus.getInstance().post(new AuthEvent(false, authedUser));
		closePage();
	}
}
