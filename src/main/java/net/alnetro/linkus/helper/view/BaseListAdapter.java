/*
 * Base for list adapters that show a caller-owned List. Counting and item lookup read the list
 * directly, ids are positions, and getView hands each row to the subclass's getItemView.
 */
package net.alnetro.linkus.helper.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a caller's list, kept as given (not copied), so changes made through getList()
 * show after notifyDataSetChanged. Subclasses build rows in getItemView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected List<T> dataList;
    protected Context context;
    /**
     * Same object as context; subclasses may read either.
     */
    protected Context adapterContext;
    protected LayoutInflater inflater;
    /**
     * Same object as inflater.
     */
    protected LayoutInflater layoutInflater;

    public BaseListAdapter(Context context, List<T> list) {
        this.context = context;
        this.adapterContext = context;
        this.dataList = list;
        this.inflater = LayoutInflater.from(context);
        this.layoutInflater = inflater;
    }

    public List<T> getList() {
        return dataList;
    }

    @Override
    public int getCount() {
        // A null list shows as empty instead of failing.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public T getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when it moves in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent);
}
