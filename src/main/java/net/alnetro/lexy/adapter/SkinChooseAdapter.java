/*
 * Lists skins with icon, name and installed version, and ticks the checkbox of the one whose
 * skin_id equals selectedSkinId. The selection lives only in that id: each bind derives the
 * checkbox from it, and onItemChecked updates the id when a row is checked and sets that row's
 * checkbox directly.
 */
package net.alnetro.lexy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.lexy.view.image.AvatarOptions;
import net.alnetro.linkus.helper.view.BaseListAdapter;

public class SkinChooseAdapter extends BaseListAdapter<SkinInfo> {
	/**
	 * Id of the one selected skin; replaced by the constructor's value.
	 */
	private long selectedSkinId = 0;

	public SkinChooseAdapter(Context context, List<SkinInfo> objects, long selectedSkinId) {
		super(context, objects);
		this.selectedSkinId = selectedSkinId;
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {

		SkinInfo skinInfo = dataList.get(position);
		SkinChooseHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_skin_choose, parent, false);
			holder = new SkinChooseHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.item_img);
			holder.name = (TextView) convertView.findViewById(R.id.skin_name);
			holder.version = (TextView) convertView.findViewById(R.id.version_text);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (SkinChooseHolder) convertView.getTag();
		}

		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(skinInfo.skin_icon, holder.icon, AvatarOptions.getOptions());
		holder.name.setText(skinInfo.skin_name);
		// The localised prefix and installedVersion are joined with no separator added.
		holder.version.setText(adapterContext.getResources().getString(R.string.version) + skinInfo.installedVersion);
		// Set in both directions, because a reused row may still hold the previous skin's checked
		// state.
		if (skinInfo.skin_id == selectedSkinId)
			holder.checkbox.setChecked(true);
		else
			holder.checkbox.setChecked(false);

		return convertView;
	}

	public long getSelectedSkinId() {
		return selectedSkinId;
	}

	public void setSelectedSkinId(long selectedSkinId) {
		this.selectedSkinId = selectedSkinId;
	}

	/**
	 * itemView must be a row built by getItemView, since its tag is read as a SkinChooseHolder.
	 * Unchecking leaves selectedSkinId unchanged, so later binds still tick that skin. Other
	 * visible rows follow a new id only when rebound.
	 */
	public void onItemChecked(boolean isChecked, View itemView, int pos) {
		if (isChecked) {
			setSelectedSkinId(dataList.get(pos).skin_id);
		}

		SkinChooseHolder holder = (SkinChooseHolder) itemView.getTag();
		holder.checkbox.setChecked(isChecked);
	}

	public class SkinChooseHolder {

		public ImageView icon;
		public TextView name;
		public TextView version;
		public CheckBox checkbox;
	}

}
