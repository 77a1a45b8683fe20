/*
 * Renders the notification list. Each AlarmInfo row gets a date header when its day differs from
 * the row above, plus a time, its text, and a name, avatar and tap action chosen by the item's
 * type. Device alarms are looked up first in the friend roster, then among the device manager's
 * locally subscribed devices, and otherwise shown as a deleted device. Authorization invites open
 * AuthAcceptActivity on tap. Binding a row is what marks it read: the unread marker shows for that
 * draw, and the read flag is then saved through the alarm DAO and on the item.
 */
package net.alnetro.lexy.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.AuthAcceptActivity;
import net.alnetro.lexy.activity.BaseActivity;
import net.alnetro.lexy.activity.NotifiActivity;
import net.alnetro.lexy.bean.AlarmInfo;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.view.avatar.AvatarLoader;
import net.alnetro.linkus.helper.DateFormatHelper;
import net.alnetro.linkus.helper.view.BaseListAdapter;
import net.alnetro.linkus.helper.view.ViewHolderUtil;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.jivesoftware.smack.util.StringUtils;

public class AlarmAdapter extends BaseListAdapter<AlarmInfo> {

	public BaseActivity activity;
	public AvatarLoader avatarLoader;

	/**
	 * Friend roster that bindDeviceItem searches to turn an alarm's device jid into a display
	 * name, an avatar and a detail-screen target; setRosterItems replaces it.
	 */
	public ArrayList<RosterItemDB> rosterItems;

	public AlarmAdapter(BaseActivity activity,
			ArrayList<RosterItemDB> rosterItems, ArrayList<AlarmInfo> items) {
		super(activity, items);
		this.context = activity;
		this.activity = activity;
		avatarLoader = AvatarLoader.getInstance();
		this.rosterItems = rosterItems;
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {

		// A recycled convertView still carries the previous item's header visibility, texts and
		// click listener, so every branch below sets them again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_notifi,
					parent, false);
		}
		final AlarmInfo item = getItem(position);

		ImageView headView = (ImageView) ViewHolderUtil.get(convertView,
				R.id.item_img);
		View dateLayout = ViewHolderUtil.get(convertView, R.id.date_layout);
		// Assumes alarms of the same day sit next to each other. For example, if rows 0 and 1 have
		// equal getDay values, row 0 shows the date header and row 1 hides it. Row 0 always shows
		// it.
		if (position != 0 && DateFormatHelper.getDay(item.time) == DateFormatHelper
				.getDay(getItem(position - 1).time)) {
			dateLayout.setVisibility(View.GONE);
		} else {
			dateLayout.setVisibility(View.VISIBLE);
			TextView date = (TextView) ViewHolderUtil.get(convertView,
					R.id.message_date);
			date.setText(DateFormatHelper.formatDate(item.time));
		}
		((TextView) ViewHolderUtil.get(convertView, R.id.message_time))
				.setText(DateFormatHelper.formatTime(item.time));
		// 内容
		TextView content = (TextView) ViewHolderUtil.get(convertView,
				R.id.message_text);
		content.setText(item.text);
		// 名称
		TextView name = (TextView) ViewHolderUtil.get(convertView,
				R.id.message_name);

		// 已读未读标记
		final ImageView readIcon = (ImageView) ViewHolderUtil.get(convertView,
				R.id.readed_icon);

		// 根据不同类型的数据进行不同的处理
		if (item.type == AlarmInfo.Type.ALARM) {
			bindDeviceItem(item, name, headView, content, readIcon);
		} else if (item.type == AlarmInfo.Type.AUTH_INVITE) {
			bindAuthInvite(item, name, headView, content, readIcon);
		} else if (item.type == AlarmInfo.Type.AUTH_CANCEL) {
			bindAuthCancel(item, name, headView, content);
		} else {
			// 其他类型
			bindAlarm(item, name, headView, content);
		}

		// 已读未读图标
		if (item.read) {
			readIcon.setVisibility(View.INVISIBLE);
		} else {
			readIcon.setVisibility(View.VISIBLE);
		}

		// 标记为已读
		if (!item.read) {
			// The unread marker was made visible just above, so it appears on this draw. The item
			// is then stored as read and flagged in memory, so the next bind of this row hides the
			// marker.
			DaoFactory.getAlarmDao().markRead(item._id);
			item.read = true;
		}

		return convertView;
	}

	/**
	 * 隐藏副标
	 */
	private void hideIcon(AlarmInfo item, ImageView readIcon) {
		// Hides the marker at once after a tap. The item was already flagged read while binding,
		// but the row is not rebound on click, so the marker would otherwise stay until the next
		// redraw.
		readIcon.setVisibility(View.INVISIBLE);
	}

	/**
	 * 绑定授权撤销通知
	 */
	private void bindAuthCancel(final AlarmInfo item, TextView name,
			ImageView headView, TextView content) {
		// Sets the authorization icon and clears any listener left on a recycled row, so tapping a
		// cancellation notice does nothing.
		headView.setImageResource(R.drawable.ic_authorize);

		content.setOnClickListener(null);
		name.setText(item.invite_nickname);
		name.setText(item.invite_nickname);
	}

	/**
	 * 绑定其他类型通知
	 */
	private void bindAlarm(final AlarmInfo item, TextView name,
			ImageView headView, TextView content) {

		// A plain alarm has no tap action. Its content is disabled and its raw device jid is shown
		// as the name.
		content.setOnClickListener(null);
		content.setEnabled(false);
		name.setText(item.device_jid);

	}

	/**
	 * 绑定授权请求通知
	 */
	private void bindAuthInvite(final AlarmInfo item, TextView name,
			ImageView headView, TextView content, final ImageView tip) {
		headView.setImageResource(R.drawable.ic_authorize);
		name.setText(item.invite_nickname);

		content.setEnabled(true);
		// Enabled with a fresh listener on each bind; tapping opens the accept screen for this
		// invite and hides its unread marker.
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAuthAccept(item);
				hideIcon(item, tip);
			}
		});
	}

	protected void openAuthAccept(AlarmInfo item) {
		Intent intent = new Intent(activity, AuthAcceptActivity.class);
		// Only the alarm's database id travels in the intent, under the key "alarm_info_id", not
		// the AlarmInfo object itself.
		intent.putExtra("alarm_info_id", item._id);
		activity.launch(intent);
	}

	/**
	 * 绑定设备报警通知
	 */
	private void bindDeviceItem(final AlarmInfo item, TextView name,
			ImageView headView, TextView content, final ImageView tip) {

		// The key holds only the device jid, so indexOf finds the roster entry through
		// RosterItemDB's equals. A result of -1 sends the lookup on to the local-device and
		// deleted-device branches.
		final RosterItemDB key = new RosterItemDB(item.device_jid);
		final int index = rosterItems.indexOf(key);
		content.setEnabled(true);
		if (index != -1) {
			/* 好友设备 */
			final RosterItemDB rosterItem = rosterItems.get(index);
			name.setText(rosterItem.displayName);

			// 头像
			avatarLoader.loadAvatar(rosterItem, headView);

			// 列表点击进入控制页面
			content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.openDeviceDetail(rosterItem, NotifiActivity.class);
					hideIcon(item, tip);
				}
			});
		} else if (ManagerFactory.getDeviceManager().isLocalDeviceSubscribed(
				item.device_jid)) {
			/* 本地设备 */
			final RosterItemDB rosterItem = new RosterItemDB(
					ManagerFactory.getDeviceManager().getLocalDeviceRoster(
							item.device_jid));
			rosterItem.initForLocalDevice();
			// 头像
			avatarLoader.loadAvatar(rosterItem, headView);
			name.setText(rosterItem.displayName);

			// 列表点击进入控制页面
			content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.openDeviceDetail(rosterItem, NotifiActivity.class);
					hideIcon(item, tip);
				}
			});
		} else {
			// 无效设备
			RosterItemDB rosterItem = new RosterItemDB(item.device_jid);
			rosterItem.devicetype = -1;

			avatarLoader.loadAvatar(rosterItem, headView);
			// Smack's parseName keeps the part of the jid before '@', so "abc@host/res" is shown
			// as "abc".
			name.setText(StringUtils.parseName(item.device_jid));
			content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showToast(R.string.device_deleted);
					hideIcon(item, tip);
				}
			});
		}
	}

	/**
	 * Only swaps the list reference. Rows already on screen keep their earlier lookups until the
	 * list is redrawn.
	 */
	public void setRosterItems(ArrayList<RosterItemDB> rosterItems) {
		this.rosterItems = rosterItems;
	}

}
