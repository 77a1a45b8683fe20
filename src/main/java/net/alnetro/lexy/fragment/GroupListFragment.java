/*
 * Lists groups in a pull-to-refresh list with an add-group footer, and adds, renames and deletes
 * groups through GroupListPresenter. onCreateView calls super first, so BaseFragment creates the
 * presenter and attaches this fragment as its view before the list is built. The initial build and
 * each pull call reloadGroups(true), and the list is filled through showGroupList, which ends a
 * running refresh and replaces the items. Adding and renaming share one dialog, told apart by
 * whether an old name is given.
 */
package net.alnetro.lexy.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import net.alnetro.lexy.R;
import net.alnetro.lexy.adapter.GroupListAdapter;
import net.alnetro.lexy.bean.GroupListItemBean;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.presenter.GroupListPresenter;
import net.alnetro.lexy.mvp.view.GroupListView;
import net.alnetro.linkus.helper.dialog.CustomDialog;
import net.alnetro.linkus.helper.view.ClearEditText;

public class GroupListFragment extends BaseFragment implements GroupListView {

    private PullToRefreshListView pullToRefreshList;
    private ListView listView;
    private GroupListAdapter adapter;

    /**
     * Other methods cast presenter to GroupListPresenter, so the factory it delegates to must
     * return that type.
     */
    @Override
    public BasePresenter createPresenter() {
        return createGroupListPresenter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Must come before initGroupList: it attaches the presenter, and refreshGroups at the end
        // of initGroupList does nothing while presenter is null. Its return value is not used.
        super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.activity_group, container, false);

        setTitle(parent, R.string.group);
        hideBackButton(parent);

        initGroupList(inflater, parent);

        return parent;
    }

    private void initGroupList(LayoutInflater inflater, ViewGroup parent) {
        pullToRefreshList = (PullToRefreshListView) parent.findViewById(R.id.group_list);
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshGroups();
            }
        });

        // The footer goes on the inner ListView before setAdapter, reusing the device footer
        // layout with its own text and listener.
        listView = pullToRefreshList.getRefreshableView();
        View footView = inflater.inflate(R.layout.device_list_foot, listView, false);
        TextView addBtn = (TextView) footView.findViewById(R.id.add_btn);
        addBtn.setText(R.string.add_group);
        addBtn.setOnClickListener(addGroupListener);
        listView.addFooterView(footView);

        adapter = new GroupListAdapter(getActivity());
        listView.setAdapter(adapter);
        adapter.setListener(new GroupListAdapter.GroupItemListener() {
            @Override
            public void onDelete(int position) {
                // Deletion goes to the presenter by group name, not by position.
                GroupListItemBean item = (GroupListItemBean) adapter.getItem(position);
                ((GroupListPresenter) presenter).removeGroup(item.groupName);
            }

            @Override
            public void onModify(int position) {
                GroupListItemBean item = (GroupListItemBean) adapter.getItem(position);
                showEditGroupDialog(item.groupName);
            }
        });

        refreshGroups();
    }

    /**
     * A null or empty oldGroupName means add and anything else means rename; the title follows the
     * same test.
     */
    private void showEditGroupDialog(final String oldGroupName) {
        String title = getString(R.string.add_group);
        if (!TextUtils.isEmpty(oldGroupName)) {
            title = getString(R.string.edit_name);
        }
        View editorView = LayoutInflater.from(getContext()).inflate(R.layout.edit_group_name, null);
        final CustomDialog dialog = new CustomDialog(getContext(), editorView, title, getString(R.string.confirm), true, true);
        final ClearEditText editText = (ClearEditText) editorView.findViewById(R.id.clearEditText1);
        // Input is capped at 16 characters while typing, so longer names never reach the
        // presenter.
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(16)
        });
        dialog.setOnSuccessListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String groupName = editText.getText().toString();
                // Empty input or the reserved ungrouped label shows a message and leaves the
                // dialog open; only an accepted name closes it.
                if (TextUtils.isEmpty(groupName)) {
                    showToastRes(R.string.plz_input_group_name);
                } else if (groupName.equals(getString(R.string.no_group))) {
                    showError(getString(R.string.ungrouped_name_not_allowed, getString(R.string.no_group)));
                } else {
                    if (TextUtils.isEmpty(oldGroupName)) {
                        ((GroupListPresenter) presenter).addGroup(groupName);
                    } else {
                        ((GroupListPresenter) presenter).renameGroup(oldGroupName, groupName);
                    }
                    dialog.cancel();
                }
            }
        });
        dialog.show();
    }

    public GroupListPresenter createGroupListPresenter() {
        return new GroupListPresenter();
    }

    @Override
    protected BaseView createView() {
        return this;
    }

    /**
     * Does nothing until the presenter exists; true is passed to reloadGroups unchanged.
     */
    public void refreshGroups() {
        if (presenter != null) {
            ((GroupListPresenter) presenter).reloadGroups(true);
        }
    }

    @Override
    public void showGroupList(List<GroupListItemBean> groups) {
        // Results that arrive before the list exists are dropped; otherwise the refresh spinner is
        // stopped and the items are replaced in place.
        if (pullToRefreshList != null) {
            if (pullToRefreshList.isRefreshing()) {
                pullToRefreshList.onRefreshComplete();
            }
            adapter.getList().clear();
            adapter.getList().addAll(groups);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A field initializer, so the listener already exists when initGroupList assigns it during
     * onCreateView.
     */
    private View.OnClickListener addGroupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_btn:
                    showEditGroupDialog(null);
                    break;
            }
        }
    };
}
