/*
 * Lists the users authorized on one device and leads to the invite and edit pages. onCreate reads
 * the device lid; initViews then asks the presenter for the authorized users and for the device's
 * roster item, whose display name fills the tips text. showAuthedUsers installs a fresh adapter;
 * tapping a row opens the edit page, and the AuthEvent that page posts updates or removes the
 * entry in place. The divider is shown only while the list has entries.
 */
package net.alnetro.lexy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.alnetro.lexy.R;
import net.alnetro.lexy.adapter.AuthedUserAdapter;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.event.AuthEvent;
import net.alnetro.lexy.event.EventBus;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.UserListView;
import net.alnetro.lexy.mvp.presenter.AuthedUsersPresenter;
import net.alnetro.linkus.sdk.bean.AuthedUser;

import rx.functions.Action1;

public class AuthMgrActivity extends BaseActivity implements View.OnClickListener, ListView.OnItemClickListener, UserListView {
	private String deviceLid;
	private Button authorizeButton;
	private TextView tipsText;
	private View dividerView;
	private ListView listView;
	private AuthedUserAdapter userAdapter;

	@Override
	public BasePresenter createPresenter() {
		return initPresenter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_mgr);

		deviceLid = getIntent().getStringExtra("device_lid");
		initViews();
		// Apply edits and cancellations made on the edit page to the list
		addSubscription(EventBus.getInstance().observe(AuthEvent.class).subscribe(new Action1<AuthEvent>() {
			@Override
			public void call(AuthEvent authEvent) {
				// The adapter is null until the first showAuthedUsers call, so events arriving
				// before the list loads are dropped.
				if (userAdapter == null || authEvent == null || authEvent.getAuthedUser() == null) {
					return;
				}

				int index = -1;
				List<AuthedUser> userList = userAdapter.getList();
				// The loop does not stop at the first match: every entry with the uid gets the new
				// level, and index ends at the last match. With the uid at positions 1 and 4, both
				// are updated and only position 4 is removed on cancel.
				for (int i = 0; i < userList.size(); i++) {
					if (authEvent.getAuthedUser().uid.equals(userList.get(i).uid)) {
						userList.get(i).auth = authEvent.getAuthedUser().auth;
						index = i;
					}
				}

				// Removal happens only for a cancellation whose user was found; an edit just
				// refreshes the level.
				if (authEvent.isResultCanceled() && index != -1) {
					userList.remove(index);
				}
				userAdapter.notifyDataSetChanged();

				if (userList.size() > 0) {
					dividerView.setVisibility(View.VISIBLE);
				} else {
					dividerView.setVisibility(View.GONE);
				}
			}
		}));
	}

	public AuthedUsersPresenter initPresenter() {
		return new AuthedUsersPresenter();
	}

	@Override
	protected BaseView getView() {
		return this;
	}

	private void initViews() {
		initTitleBar();
		setTitleRes(R.string.authorize_mgr);
		setFunButtonIcon(R.drawable.ic_refresh);
		funButton.setOnClickListener(this);

		tipsText = (TextView) findViewById(R.id.authorize_tips);
		dividerView = findViewById(R.id.divider_hor);
		authorizeButton = (Button) findViewById(R.id.authorize_btn);
		// Both views are null-checked, so a layout without them still loads the data.
		if (authorizeButton != null) {
			authorizeButton.setOnClickListener(this);
		}

		listView = (ListView) findViewById(R.id.listview);
		if (listView != null) {
			listView.setOnItemClickListener(this);
		}

		((AuthedUsersPresenter) presenter).loadAuthedUsers(deviceLid);
		((AuthedUsersPresenter) presenter).loadRosterItem(deviceLid);
	}

	private void openEditPage(AuthedUser authedUser) {
		Intent editPageIntent = new Intent(this, AuthEditActivity.class);
		editPageIntent.putExtra("device_lid", deviceLid);
		editPageIntent.putExtra("authed_user", authedUser);
		startPage(editPageIntent);
	}

	private void openInvitePage() {
		Intent invitePageIntent = new Intent(this, AuthInviteActivity.class);
		invitePageIntent.putExtra("device_lid", deviceLid);
		startPage(invitePageIntent);
	}

	@Override
	public void showAuthedUsers(ArrayList<AuthedUser> result) {
		// result must be non-null; an empty list hides the divider.
		if (result.size() > 0) {
			dividerView.setVisibility(View.VISIBLE);
		} else {
			dividerView.setVisibility(View.GONE);
		}

		// Each load replaces the adapter, so a refresh shows the presenter's list in place of any
		// in-place edits.
		userAdapter = new AuthedUserAdapter(getApplicationContext(), result);
		listView.setAdapter(userAdapter);
	}

	@Override
	public void showUserItem(RosterItemDB userItem) {
		tipsText.setText(String.format(getString(R.string.authorize_tips), userItem.displayName));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openEditPage(userAdapter.getItem(position));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Refresh reloads only the user list; the tips text keeps the roster name from the first
		// load.
		case R.id.fun_btn:
			((AuthedUsersPresenter) presenter).loadAuthedUsers(deviceLid);
			break;
		case R.id.authorize_btn:
			openInvitePage();
			break;
		}
	}
}
