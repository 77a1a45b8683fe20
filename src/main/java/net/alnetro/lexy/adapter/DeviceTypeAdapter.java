/*
 * Shows device types in a list with a logo, a name and a "new" badge. The logo is loaded from the
 * type's icon URL through Universal Image Loader, or a default drawable is used when there is
 * none. The badge appears when the type id is in the set of new type ids handed in by the caller
 * and readable through getNewTypeIds.
 */
package net.alnetro.lexy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashSet;
import java.util.List;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.DeviceType;
import net.alnetro.lexy.view.image.AvatarOptions;
import net.alnetro.linkus.helper.view.BaseListAdapter;
import net.alnetro.linkus.helper.view.ViewHolderUtil;

public class DeviceTypeAdapter extends BaseListAdapter<DeviceType> {

	/**
	 * The caller's set is stored as is, not copied, so changes made through getNewTypeIds show up
	 * when rows are next bound.
	 */
	private HashSet<Integer> newTypeIds;

	public DeviceTypeAdapter(Context context, List<DeviceType> items,
			HashSet<Integer> newTypeIds) {
		super(context, items);
		this.newTypeIds = newTypeIds;
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.device_type_item,
					parent, false);
		}
		DeviceType setting = getItem(position);
		// logo
		ImageView logo = (ImageView) ViewHolderUtil.get(convertView,
				R.id.item_img);
		if (setting.device_icon != null && !setting.device_icon.equals("")) {
			ImageLoader.getInstance().displayImage(setting.device_icon, logo,
					AvatarOptions.getDisplayOptions());
		} else {
			// 默认
			ImageLoader.getInstance().cancelDisplayTask(logo);
			logo.setImageResource(R.drawable.btn_default_normal);
		}

		// 设备名称
		TextView deviceName = (TextView) ViewHolderUtil.get(convertView,
				R.id.device_name);
		deviceName.setText(setting.device_type_name);
		// The badge is shown or hidden on every bind, because a recycled row may still show the
		// previous type's badge.
		if (newTypeIds.contains(setting.device_type)) {
			ViewHolderUtil.get(convertView, R.id.new_text)
					.setVisibility(View.VISIBLE);
		} else {
			ViewHolderUtil.get(convertView, R.id.new_text).setVisibility(
					View.GONE);
		}
		return convertView;
	}

	public HashSet<Integer> getNewTypeIds() {
		return newTypeIds;
	}

}
