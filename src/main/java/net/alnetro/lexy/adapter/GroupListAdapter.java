/*
 * Lists groups with their names and online and total counts; each row is a swipe menu with delete
 * and modify buttons behind its content. Delete and modify taps go to the GroupItemListener by
 * position and then close the menu, and a tap on the content opens GroupItemActivity with the
 * group name as the "groupName" extra. Each click stream keeps only the first tap per second. The
 * context must be a BaseActivity, since the content click casts it to launch the activity.
 */
package net.alnetro.lexy.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.BaseActivity;
import net.alnetro.lexy.activity.GroupItemActivity;
import net.alnetro.lexy.bean.GroupListItemBean;
import net.alnetro.lexy.view.SwipeMenuView;
import net.alnetro.linkus.helper.view.BaseListAdapter;
import net.alnetro.linkus.helper.view.ViewHolderUtil;

import rx.functions.Action1;

/**
 * Project name:lexy.
 */

public class GroupListAdapter extends BaseListAdapter<GroupListItemBean> {
    private Context context;

    private final LayoutInflater inflater;
    /**
     * Optional; while it is null, delete and modify taps only close the menu.
     */
    private GroupItemListener listener;

    public GroupListAdapter(Context context) {
        super(context, new ArrayList<GroupListItemBean>());
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getItemView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_group_list, parent, false);
        }
        // Views are looked up through ViewHolderUtil on every bind rather than through a holder
        // class.
        final SwipeMenuView swipeMenuView = (SwipeMenuView) ViewHolderUtil.findView(convertView, R.id.swipe_menu_view);
        View swipeContentView = ViewHolderUtil.findView(convertView, R.id.swipe_content);


        TextView nameTv = (TextView) ViewHolderUtil.findView(convertView, R.id.group_name);
        TextView onlineNumTv = (TextView) ViewHolderUtil.findView(convertView, R.id.onlineNum);
        TextView allNumTv = (TextView) ViewHolderUtil.findView(convertView, R.id.allNum);
        GroupListItemBean item = dataList.get(position);
        nameTv.setText(item.groupName);

        onlineNumTv.setText(String.valueOf(item.onlineNum));
        allNumTv.setText(String.valueOf(item.allNum));

        Button deleteBtn = (Button) ViewHolderUtil.findView(convertView, R.id.delete_btn);
        Button modifyBtn = (Button) ViewHolderUtil.findView(convertView, R.id.modify_btn);


        // Each bind subscribes anew, and the handler reports the position captured for this bind.
        RxView.clicks(deleteBtn).throttleFirst(1L, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                if (listener != null)
                    listener.onDelete(position);
                // Closes the menu after the listener has run, whether or not a listener is set.
                swipeMenuView.closeMenu();
            }
        });

        RxView.clicks(modifyBtn).throttleFirst(1L, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                if (listener != null)
                    listener.onModify(position);
                swipeMenuView.closeMenu();
            }
        });


        RxView.clicks(swipeContentView).throttleFirst(1L, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                Intent intent = new Intent(context, GroupItemActivity.class);
                // getItem is read at tap time, so the name is taken from the item at that position
                // then.
                intent.putExtra("groupName", getItem(position).groupName);
                ((BaseActivity) context).launchActivity(intent);
            }
        });

        return convertView;
    }

    public void setListener(GroupItemListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the owning screen to act on a row; positions are indexes into this adapter's
     * list.
     */
    public interface GroupItemListener {
        void onDelete(int position);

        void onModify(int position);
    }
}
