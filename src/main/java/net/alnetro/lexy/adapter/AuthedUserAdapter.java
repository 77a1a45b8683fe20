/*
 * Lists users who hold authorization, showing each one's uid, mobile number and access level in a
 * recycled item_authed_user row.
 */
package net.alnetro.lexy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.alnetro.lexy.R;
import net.alnetro.linkus.helper.view.BaseListAdapter;
import net.alnetro.linkus.helper.view.ViewHolderUtil;
import net.alnetro.linkus.sdk.bean.AuthedUser;

public class AuthedUserAdapter extends BaseListAdapter<AuthedUser> {

	public AuthedUserAdapter(Context context, List<AuthedUser> items) {
		super(context, items);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_authed_user,
					parent, false);
		}
		AuthedUser item = getItem(position);

		TextView uid = (TextView) ViewHolderUtil
				.get(convertView, R.id.authed_uid);
		// The uid is prefixed with the literal label, so uid 42 shows as "UID: 42".
		uid.setText("UID: " + item.uid);

		TextView mobile = (TextView) ViewHolderUtil.get(convertView,
				R.id.authed_mobile);
		mobile.setText(item.mobile);

		TextView auth = (TextView) ViewHolderUtil.get(convertView,
				R.id.authed_auth);
		// Only auth level 2 shows the write label; every other value, including 0 and unknown
		// levels, shows the read label.
		if (item.auth == 2) {
			auth.setText(R.string.auth_write);
		} else {
			auth.setText(R.string.auth_read);
		}
		
		return convertView;
	}

}
