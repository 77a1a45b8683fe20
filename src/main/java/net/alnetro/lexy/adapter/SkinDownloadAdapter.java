/*
 * Lists downloadable skins and hands each row to the SkinDownloadManager singleton, which binds
 * its views and handles downloading and deleting. getView builds or reuses a row, caching its
 * views in the manager's SkinViewHolder, then has the manager bind it and shows the preview marker
 * only for the default skin. bindDownload posts a view bind through the supplied Handler, and
 * resetDownload deletes the skin for a row.
 */
package net.alnetro.lexy.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.lexy.db.dao.SkinInfoDao;
import net.alnetro.lexy.download.manager.SkinDownloadManager;
import net.alnetro.lexy.download.manager.SkinDownloadManager.SkinViewHolder;

public class SkinDownloadAdapter extends BaseAdapter {
	private SkinDownloadManager helper;
	private Activity activity;
	/**
	 * Starts empty so getCount works when the constructor receives null; a non-null list replaces
	 * it, and getSkins returns that same list.
	 */
	private ArrayList<SkinInfo> skins = new ArrayList<SkinInfo>();
	/**
	 * Passed on to the manager by bindDownload.
	 */
	private Handler handler;

	public SkinDownloadAdapter(Activity context, ArrayList<SkinInfo> result, SkinInfoDao skinInfoDao, Handler handler) {
		activity = context;
		if (result != null) {
			skins = result;
		}
		this.handler = handler;

		helper = SkinDownloadManager.getInstance();
	}

	@Override
	public int getCount() {
		return skins.size();
	}

	@Override
	public Object getItem(int position) {
		// A position past the end gives null, and getView then leaves that row's views as they
		// were.
		return skins != null && skins.size() > position ? skins.get(position) : null;
	}

	public ArrayList<SkinInfo> getSkins() {
		return skins;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SkinViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_skin_download, parent, false);
			holder = new SkinViewHolder();
			// The holder keeps the activity together with every view the manager binds.
			holder.activity = activity;
			holder.rootView = convertView.findViewById(R.id.download_layout);
			holder.iconImage = (ImageView) convertView.findViewById(R.id.item_img);
			holder.actionButton = (Button) convertView.findViewById(R.id.download_btn);
			holder.nameText = (TextView) convertView.findViewById(R.id.skin_name);
			holder.updateText = (TextView) convertView.findViewById(R.id.new_text);
			holder.versionText = (TextView) convertView.findViewById(R.id.version_text);
			holder.statusLayout = convertView.findViewById(R.id.size_line);
			holder.statusText = (TextView) convertView.findViewById(R.id.size_text);
			holder.speedLayout = convertView.findViewById(R.id.speed_line);
			holder.speedText = (TextView) convertView.findViewById(R.id.speed_text);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);
			holder.previewImage = (ImageView) convertView.findViewById(R.id.online_icon);
			convertView.setTag(holder);

		} else {
			holder = (SkinViewHolder) convertView.getTag();
		}

		SkinInfo info = (SkinInfo) getItem(position);
		if (info != null) {
			helper.bindItem(holder, info);
			if (info.isDefault)
				holder.previewImage.setVisibility(View.VISIBLE);
			else
				holder.previewImage.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever the list order changes.
		return position;
	}

	public void bindDownload(SkinViewHolder holder, SkinInfo info) {
		helper.postBindView(handler, holder, info);

	}

	public void resetDownload(SkinViewHolder holder, SkinInfo info) {
		helper.deleteSkin(holder, info);
		// After the delete, the preview marker for that row is hidden.
		holder.previewImage.setVisibility(View.GONE);
	}

}
