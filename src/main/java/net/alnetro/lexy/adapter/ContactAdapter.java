/*
 * Lists roster friends so some can be added to one named group. Each row's checkbox is ticked when
 * the friend's groupNames already contains that group. The adapter also implements SectionIndexer
 * over the 27 index labels "#", A–Z, so a fast-scroll index can jump to the first friend under a
 * letter. Rows cache their views in a ViewHolder stored as the row's tag.
 */
package net.alnetro.lexy.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.store.StringUtils2;
import net.alnetro.lexy.view.avatar.AvatarLoader;

/**
 * 用于添加到朋友分组的adapter
 */
public class ContactAdapter extends BaseAdapter implements SectionIndexer{
	/**
	 * Index 0 is "#", the digit section; indexes 1 to 26 are the letters A to Z, and getSections
	 * exposes them in this order.
	 */
	private String indexLetters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private ArrayList<RosterItemDB> items;
	private AvatarLoader avatarLoader = AvatarLoader
			.getInstance();
	private LayoutInflater inflater;
	private String groupName;
	public ContactAdapter(Context context,String groupName,ArrayList<RosterItemDB> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.groupName=groupName;
	}
	@Override
	public int getPositionForSection(int section) {
		// Walks from the requested section back toward 0, so a letter with no friends falls back
		// to the nearest earlier one. For example, C (3) with no matches tries B, then A, then
		// "#". Within a section, the first matching position in list order wins. Items with an
		// empty compareSpell are skipped, and 0 is returned when nothing matches.
		for (int i = section; i >= 0; i--) {
			for (int j = 0; j < getCount(); j++) {
				if (getRosterItem(j).compareSpell.length() > 0) {
					if (i == 0) {
						// The "#" section matches an item when StringUtils2.isSubsequence pairs
						// its first compareSpell character with any digit 0 to 9.
						for (int k = 0; k <= 9; k++) {
							String letter = String.valueOf(getRosterItem(j).compareSpell.charAt(0));
							if (StringUtils2.isSubsequence(letter, String.valueOf(k))) {
								return j;
							}
						}
					} else {
						String letter = String.valueOf(getRosterItem(j).compareSpell.charAt(0));
						
						if (StringUtils2.isSubsequence(letter, String.valueOf(indexLetters.charAt(i)))) {
							return j;
						}
					}
				}
			}
		}
		return 0;
	}
	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
	@Override
	public Object[] getSections() {
		String[] sections = new String[indexLetters.length()];

		for (int i = 0; i < indexLetters.length(); i++) {
			sections[i] = String.valueOf(indexLetters.charAt(i));
		}

		return sections;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	public RosterItemDB getRosterItem(int position) {
		return items.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getRosterItem(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder=null;
		// Inflates and caches the three child views only for a new row; recycled rows reuse the
		// holder from the tag, so the checkbox state must be set on every bind.
		if (convertView==null){
			convertView=inflater.inflate(R.layout.add_favorite_item,parent,false);
			viewHolder=new ViewHolder();
			viewHolder.avatarView= (ImageView) convertView.findViewById(R.id.item_img);
			viewHolder.nameText= (TextView) convertView.findViewById(R.id.nickname);
			viewHolder.checkBox= (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		RosterItemDB rosterItemDB =getRosterItem(position);
		//检验好友是否已经选择了
		if(rosterItemDB.groupNames.contains(groupName)){
			//选中
			viewHolder.checkBox.setChecked(true);
		}else{
			viewHolder.checkBox.setChecked(false);
		}
		Log.d("contentadater","displayName:"+rosterItemDB.displayName+" name:"+rosterItemDB.name);
		viewHolder.nameText.setText(rosterItemDB.displayName);
		avatarLoader.loadAvatar(rosterItemDB, viewHolder.avatarView);
		return convertView;
	}

	public class ViewHolder{
		public ImageView avatarView;
		public TextView nameText;
		public CheckBox checkBox;
	}
}
