/*
 * Lets the user tick which contacts belong to a group and saves the result through
 * GroupRosterPresenter. Loaded contacts fill rosterItems, the list shared with ContactAdapter.
 * Ticking a row adds the group name to that item's groupNames and unticking removes it, while
 * maxNum counts the members and blocks ticks beyond ten. The finish button hands the whole edited
 * list to the presenter. When the presenter calls showEmptyRoster, a RosterMove is posted so
 * GroupItemActivity reloads, and this screen closes.
 */
package net.alnetro.lexy.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import net.alnetro.lexy.R;
import net.alnetro.lexy.adapter.ContactAdapter;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.event.RosterMove;
import net.alnetro.lexy.event.EventBus;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.RosterItemView;
import net.alnetro.lexy.mvp.presenter.GroupRosterPresenter;
import net.alnetro.lexy.view.IndexableListView;

public class GroupMoveActivity extends BaseActivity implements RosterItemView{


	private IndexableListView listView;

	private ArrayList<RosterItemDB> rosterItems = new ArrayList<>();

	private ContactAdapter adapter;

	private String groupName;
	/**
	 * Running count of contacts in the group; it starts from countGroupMembership and is then
	 * adjusted by each tick or untick.
	 */
	private int maxNum;

	@Override
	public BasePresenter createPresenter() {
		return newPresenter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_move_roster);
		initPresenter();
		setupList();
	}

	/**
	 * Despite its name, this only sets up the title bar and the list; the presenter itself comes
	 * from createPresenter.
	 */
	public void initPresenter(){
		initTitleBar();
		setRightText(	R.string.finish);
		setTitleText(R.string.manage_favorites);
		rightTextView.setTextColor(this.getResources().getColor(R.color.color_646464));
		rightButton.setOnClickListener(saveClickListener);
		listView = (IndexableListView)findViewById(R.id.listview);
		listView.setOnItemClickListener(itemClickListener);
	}

	private void setupList(){
		// The group name must be read before the adapter is built, because the adapter receives
		// it.
		if (this.getIntent().hasExtra("groupName")){
			groupName = this.getIntent().getStringExtra("groupName");
		}

		adapter = new ContactAdapter(this,groupName,rosterItems);
		listView.setAdapter(adapter);
		listView.setFastScrollEnabled(true);

		((GroupRosterPresenter) presenter).loadGroupRosters();
	}

	/**
	 * Counts contacts whose groupNames contain this group and stops once the count passes ten. For
	 * example, twelve members leave maxNum at 11.
	 */
	private void countGroupMembership(){
		for (RosterItemDB rosterItemDB:rosterItems){
			if (!rosterItemDB.groupNames.contains(groupName)){
				continue;
			}
			maxNum++;
			if (maxNum > 10){
				break;
			}
		}
		Log.d("GroupMoveActivity","mMaxNum:"+maxNum);
	}

	private View.OnClickListener saveClickListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (hasSelection()){
				((GroupRosterPresenter) presenter).updateRosters2(rosterItems);
			}
			Log.d("GroupMoveActivity","mMaxNum:"+maxNum);
		}

	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			ContactAdapter.ViewHolder holder = (ContactAdapter.ViewHolder) view.getTag();
			// The new state is the opposite of the row's current checkbox. A tick is refused with
			// a toast once maxNum reaches 10, and the box is then left unchanged.
			boolean isCheck = !holder.checkBox.isChecked();

			if (isCheck){
				if (maxNum >= 10){
					GroupMoveActivity.this.showToastRes(R.string.reach_max_favorite2);
					return;
				}
				maxNum++;
				rosterItems.get(position).addGroupName(groupName);
			} else {
				maxNum--;
				rosterItems.get(position).groupNames.remove(groupName);
			}

			holder.checkBox.setChecked(isCheck);
			Log.d("GroupMoveActivity","mMaxNum:"+maxNum);
		}

	};
	/**
	 * True whenever any contacts are loaded, whether or not any row was ticked.
	 */
	private boolean hasSelection(){
		return rosterItems.size() != 0 ? true : false;
	}


	public GroupRosterPresenter newPresenter(){
		return new GroupRosterPresenter();
	}

	@Override
	protected BaseView getView() {
		return this;
	}

	@Override
	public void showRosterItems(List<RosterItemDB> rosterItemDBs) {
		Log.d("GroupMoveActivity","size:"+rosterItemDBs.size());
		rosterItems.clear();
		rosterItems.addAll(rosterItemDBs);
		adapter.notifyDataSetChanged();
		countGroupMembership();
	}

	@Override
	public void showLoadingRoster() {

	}

	@Override
	public void showEmptyRoster() {
		// Tells GroupItemActivity, through the event bus, to reload its members before this screen
		// closes.
		EventBus.getInstance().post(new RosterMove());
		closeActivity();
	}
}
