/*
 * Wraps another expandable-list adapter and forwards every data, view, id, type and observer call
 * to it, so the list sees the wrapped adapter's content unchanged. Along the way it keeps its own
 * map of expanded groups, fed by getGroupView, onGroupExpanded and onGroupCollapsed, which other
 * code reads through isGroupExpanded. When the wrapped adapter also implements SectionIndexer, it
 * exposes that adapter as the section indexer. getGroupView also makes a recycled group view
 * visible again when its view tag asks for it.
 */
package net.alnetro.lexy.view;

import android.database.DataSetObserver;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.SectionIndexer;

import net.alnetro.lexy.R;

/**
 * Adapter wrapper that delegates to the wrapped adapter and records
 * which groups are expanded.
 */
public class ExpandableAdapterWrapper extends BaseExpandableListAdapter{

	/**
	 * Set only when the wrapped adapter implements SectionIndexer; otherwise it stays null, so
	 * callers of getSectionIndexer must check for null.
	 */
	private SectionIndexer sectionIndexer = null;

	public SectionIndexer getSectionIndexer() {
		return sectionIndexer;
	}

	private BaseExpandableListAdapter adapter;
	
	/**
	 * Keyed by group position, not group id. Entries are only overwritten and never removed, so
	 * after the data changes a position can still hold the state of whatever group used to sit
	 * there.
	 */
	private SparseBooleanArray groupExpanded;
	public ExpandableAdapterWrapper(BaseExpandableListAdapter adapter) {
		this.adapter = adapter;
		if (adapter instanceof SectionIndexer) {
			this.sectionIndexer = (SectionIndexer) adapter;
		}
		groupExpanded = new SparseBooleanArray();
	}
	
	/**
	 * Observers are registered on the wrapped adapter itself, so the notify calls below, and any
	 * the wrapped adapter makes by itself, reach the list directly.
	 */
	@Override
 	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public void notifyDataSetInvalidated() {
		adapter.notifyDataSetInvalidated();
	}

	@Override
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}
	@Override
	public int getGroupCount() {
		return adapter.getGroupCount();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return adapter.getChildrenCount(groupPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return adapter.getGroup(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return adapter.getChild(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return adapter.getGroupId(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return adapter.getChildId(groupPosition, childPosition);
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A recycled group view whose changed-visibility tag holds Boolean true is set back to
		// VISIBLE before it is reused. The tag is then cleared in every case, so the reset happens
		// at most once per marking.
		if(convertView!=null){
			Object tag = convertView.getTag(R.id.fgelv_tag_changed_visibility);
			if(tag!=null && tag instanceof Boolean && ((boolean)(Boolean)tag)){
				convertView.setVisibility(View.VISIBLE);		
			}
			convertView.setTag(R.id.fgelv_tag_changed_visibility, null);
		}
		
		// Recorded on every group draw, so the map follows the isExpanded flag the list passes in,
		// even for groups that never went through onGroupExpanded or onGroupCollapsed.
		groupExpanded.put(groupPosition, isExpanded);
		return adapter.getGroupView(groupPosition, isExpanded, convertView, parent);
	}
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		return adapter.getChildView(groupPosition, childPosition, isLastChild, convertView,
				parent);
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return adapter.isChildSelectable(groupPosition, childPosition);
	}
	@Override
	public boolean areAllItemsEnabled() {
		return adapter.areAllItemsEnabled();
	}
	@Override
	public boolean isEmpty() {
		return adapter.isEmpty();
	}
	@Override
	public void onGroupExpanded(int groupPosition) {
		groupExpanded.put(groupPosition, true);
		adapter.onGroupExpanded(groupPosition);
	}
	@Override
	public void onGroupCollapsed(int groupPosition) {
		groupExpanded.put(groupPosition, false);
		adapter.onGroupCollapsed(groupPosition);
	}
	@Override
	public long getCombinedGroupId(long groupId) {
		return adapter.getCombinedGroupId(groupId);
	}
	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return adapter.getCombinedChildId(groupId, childId);
	}
	@Override
	public int getGroupType(int groupPosition) {
		return adapter.getGroupType(groupPosition);
	}
	@Override
	public int getGroupTypeCount() {
		return adapter.getGroupTypeCount();
	}
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return adapter.getChildType(groupPosition, childPosition);
	}
	@Override
	public int getChildTypeCount() {
		return adapter.getChildTypeCount();
	}

	/**
	 * Reads false for any position that was never drawn, expanded or collapsed, because that is
	 * the array's default.
	 */
	public boolean isGroupExpanded(int groupPosition){
		Boolean isExpanded = groupExpanded.get(groupPosition);
		return isExpanded !=null && isExpanded;
	}
	
}
