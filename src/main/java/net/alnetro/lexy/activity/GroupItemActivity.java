/*
 * Shows the members of one device group, named by the "groupName" intent extra, in a three-column
 * grid, and sends power, mode and wind-speed commands to every member at once. Loading and
 * commands go through GroupItemPresenter, which answers through the RosterView and CwmprpcView
 * callbacks. Those callbacks fill rosterItems, the list shared by the adapter, the grid click
 * handler and every popup command. Event-bus subscriptions reload the group after members are
 * moved and rename a tile when a nickname changes. Each bottom-menu button highlights itself,
 * opens a popup that is built once and reused, and returns to its idle look when that popup is
 * dismissed.
 */
package net.alnetro.lexy.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.alnetro.lexy.R;
import net.alnetro.lexy.adapter.GroupRosterAdapter;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.event.NicknameEvent;
import net.alnetro.lexy.bean.event.RosterMove;
import net.alnetro.lexy.event.EventBus;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.RosterView;
import net.alnetro.lexy.mvp.view.ViewContracts;
import net.alnetro.lexy.mvp.presenter.GroupItemPresenter;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.Inform;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.jivesoftware.smack.util.StringUtils;

public class GroupItemActivity extends BaseActivity implements RosterView, ViewContracts.CwmprpcView {

    private SwipeRefreshLayout refreshLayout;
    private SwipeMenuRecyclerView recyclerView;
    private GroupRosterAdapter adapter;
    private View emptyView;
    private TextView deviceTypeView;
    private RadioGroup bottomMenuGroup;
    private RadioButton switchButton, modeButton, windSpeedButton;
    /**
     * The same list instance is handed to the adapter in initViews and passed to each presenter
     * command. showRosterList refills it in place rather than replacing it, so those references
     * always see the current members.
     */
    private List<RosterItemDB> rosterItems = new ArrayList<>();
    /**
     * Each popup is created on its first use and then kept, so its height is measured only once.
     */
    private net.alnetro.lexy.view.popup.CustomPopupWindow speedPopup, switchPopup, modePopup;

    private String groupName;

    @Override
    public BasePresenter createPresenter() {
        return initPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_item);
        // The views, the first load and both subscriptions all depend on the group name, so none
        // of them are set up when the extra is absent.
        if (getIntent().hasExtra("groupName")) {
            groupName = getIntent().getStringExtra("groupName");
            initViews();
            // GroupMoveActivity posts a RosterMove after its save, so the member list is fetched
            // again for this group.
            addSubscription(EventBus.getInstance().observe(RosterMove.class).subscribe(new LinkusSubscriber<RosterMove>() {
                @Override
                public void onValue(RosterMove s) {
                    ((GroupItemPresenter) presenter).loadGroupMembers(groupName);
                }
            }));
            addSubscription(EventBus.getInstance().observe(NicknameEvent.class).subscribe(new LinkusSubscriber<NicknameEvent>() {
                @Override
                public void onValue(NicknameEvent event) {
                    // Only the adapter's shown name for the matching LID changes; the RosterItemDB
                    // objects in rosterItems are not touched.
                    adapter.setDisplayName(event.LID, event.nickname);
                }
            }));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ManagerFactory.getConnectionManager().isLogin()) {
            onLoggedIn();
        } else {
            onLoggedOut();
        }

    }

    private void onLoggedOut() {
    }

    private void onLoggedIn() {
    }

    public GroupItemPresenter initPresenter() {
        return new GroupItemPresenter(this);
    }

    @Override
    protected BaseView getView() {
        return this;
    }

    /**
     * Ends by asking the presenter for the group's members, whose answer arrives in
     * showRosterList. The right-hand "edit" text in the title bar opens GroupMoveActivity through
     * moveClickListener.
     */
    private void initViews() {
        initTitleBar();
        enableTitleBack();
        setTitleString(groupName);
        setTitleBarColor(this.getResources().getColor(R.color.color_FEFEFE));
        setRightText(R.string.edit);
        rightTextView.setTextColor(this.getResources().getColor(R.color.color_646464));
        rightButton.setOnClickListener(moveClickListener);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // The swipe gesture is turned off; the layout only serves as the grid's container, whose
        // visibility is toggled against emptyView.
        refreshLayout.setEnabled(false);

        recyclerView = (SwipeMenuRecyclerView) findViewById(R.id.recycler_view);
        // Three tiles per row; the adapter position still indexes rosterItems directly, as
        // itemClickListener relies on.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setSwipeItemClickListener(itemClickListener);
        adapter = new GroupRosterAdapter(this);
        adapter.setRosterItems(rosterItems);
        recyclerView.setAdapter(adapter);

        bottomMenuGroup = (RadioGroup) findViewById(R.id.rg_bottom_menu);
        switchButton = (RadioButton) findViewById(R.id.rb_switch);
        modeButton = (RadioButton) findViewById(R.id.rb_model);
        windSpeedButton = (RadioButton) findViewById(R.id.rb_windSpeed);
        switchButton.setOnClickListener(menuClickListener);
        modeButton.setOnClickListener(menuClickListener);
        windSpeedButton.setOnClickListener(menuClickListener);

        emptyView = findViewById(R.id.empty_view);
        deviceTypeView = (TextView) findViewById(R.id.tv_deviceType);

        ((GroupItemPresenter) presenter).loadGroupMembers(groupName);
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no members loaded, the menu buttons do nothing, so no popup opens and no
            // command is sent to an empty list.
            if (rosterItems.size() == 0) {
                return;
            }
            switch (v.getId()) {
                case R.id.rb_switch:
                    showSwitchPopup();
                    break;
                case R.id.rb_model:
                    showModePopup();
                    break;
                case R.id.rb_windSpeed:
                    showSpeedPopup();
                    break;
                default:
                    break;
            }
        }
    };

    // Space between the title bar and the bottom menu
    private int computePopupHeight() {
        // Uses the window's visible frame, which excludes the status bar. For example, a 1800 px
        // frame with a 150 px title bar and a 160 px menu gives a 1490 px popup. It is only called
        // from a click, when both bars have already been laid out and have real heights.
        Rect outRect1 = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect1);
        int heightDiff = outRect1.height()
                - titleBar.getHeight()
                - bottomMenuGroup.getHeight();
        return heightDiff;
    }

    private void showSpeedPopup() {
        highlightSpeedButton();
        if (speedPopup == null) {
            // The height is fixed when the popup is created; it is not recomputed on later
            // openings.
            speedPopup = new net.alnetro.lexy.view.popup.CustomPopupWindow(GroupItemActivity.this, ViewGroup.LayoutParams.MATCH_PARENT, computePopupHeight());
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.dialog_speed, null);
            final SeekBar bar = (SeekBar) view.findViewById(R.id.seekBar_speed);
            bar.setProgress(0);
            bar.setMax(100);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Snaps the released thumb to one of three stops and picks the matching speed
                    // value. 0–24 snaps to 0 (value 2), 25–74 to 50 (value 3), and 75–100 to 100
                    // (value 4). For example, a release at 60 moves the bar to 50 and sends 3. The
                    // max of 100 keeps every position inside one of these ranges.
                    int windMode = 2;
                    int progresss = bar.getProgress();
                    if (0 <= progresss && progresss < 25) {
                        bar.setProgress(0);
                        windMode = 2;
                    } else if (25 <= progresss && progresss < 75) {
                        bar.setProgress(50);
                        windMode = 3;
                    } else if (75 <= progresss && progresss <= 100) {
                        bar.setProgress(100);
                        windMode = 4;
                    }

                    // Dismissing triggers the dismiss listener below, which restores the speed
                    // button's idle look before the command is sent.
                    if (speedPopup != null) {
                        speedPopup.dismiss();
                    }
                    Log.d("Progress", bar.getProgress() + " stop");
                    ((GroupItemPresenter) presenter).setWindSpeed(windMode,rosterItems);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progresssed, boolean arg2) {
                    Log.d("Progress:", progresssed + " change");
                }
            });
            // Resets the button on every dismissal, whether it follows a choice or not.
            speedPopup.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    resetSpeedButton();
                }
            });
            speedPopup.setContentView(view);
        }
        speedPopup.showBelow(titleBar);
    }

    /**
     * setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to its
     * minimum size first. The drawable goes in the top slot, above the text.
     */
    private void highlightSpeedButton() {
        windSpeedButton.setTextColor(getResources().getColor(R.color.blue));
        Drawable drawable = getResources().getDrawable(
                R.drawable.btn_speed_pressed);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        windSpeedButton.setCompoundDrawables(null, drawable, null, null);
    }

    private void resetSpeedButton() {
        windSpeedButton.setTextColor(getResources().getColor(
                R.color.color_53594E));
        Drawable drawable = getResources().getDrawable(
                R.drawable.btn_speed);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        windSpeedButton.setCompoundDrawables(null, drawable, null, null);
    }

    private void showSwitchPopup() {
        highlightSwitchButton();
        if (switchPopup == null) {
            switchPopup = new net.alnetro.lexy.view.popup.CustomPopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, computePopupHeight());
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.switch_actionsheet, null);
            // Power value 1 is sent for the "on" button and 0 for the "off" button, each to every
            // member in rosterItems.
            view.findViewById(R.id.bt_turn_on).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (switchPopup != null) {
                        switchPopup.dismiss();
                    }
                    ((GroupItemPresenter) presenter).setPower(1,rosterItems);
                }
            });

            view.findViewById(R.id.bt_turn_off).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (switchPopup != null) {
                        switchPopup.dismiss();
                    }
                    ((GroupItemPresenter) presenter).setPower(0,rosterItems);
                }
            });
            // Puts the switch button back to its power-off icon and grey text however the popup
            // closes.
            switchPopup.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    Log.d("setOnDismissListener", "initSwitchGroupUI()");
                    resetSwitchButton();
                }

            });
            switchPopup.setContentView(view);
        }
        switchPopup.showBelow(titleBar);
    }

    private void highlightSwitchButton() {
        switchButton.setTextColor(getResources().getColor(R.color.blue));
        Drawable drawable = getResources().getDrawable(R.drawable.btn_poweron);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        switchButton.setCompoundDrawables(null, drawable, null, null);
    }

    private void resetSwitchButton() {
        switchButton.setTextColor(getResources().getColor(
                R.color.color_53594E));
        Drawable drawable = getResources().getDrawable(
                R.drawable.btn_poweroff);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        switchButton.setCompoundDrawables(null, drawable, null, null);
    }

    private void showModePopup() {
        highlightModeButton();
        if (modePopup == null) {
            modePopup = new net.alnetro.lexy.view.popup.CustomPopupWindow(GroupItemActivity.this, ViewGroup.LayoutParams.MATCH_PARENT, computePopupHeight());
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.modle_actionsheet, null);
            // The three mode buttons send mode values 1, 2 and 3 respectively, each to all
            // members.
            view.findViewById(R.id.bt_zhiNeng).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (modePopup != null) {
                        modePopup.dismiss();
                    }
                    ((GroupItemPresenter) presenter).setMode(1,rosterItems);
                }
            });

            view.findViewById(R.id.bt_jisu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (modePopup != null) {
                        modePopup.dismiss();
                    }
                    ((GroupItemPresenter) presenter).setMode(2,rosterItems);
                }
            });

            view.findViewById(R.id.bt_jingYin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (modePopup != null) {
                        modePopup.dismiss();
                    }
                    ((GroupItemPresenter) presenter).setMode(3,rosterItems);
                }
            });
            // Restores the mode button whenever the mode popup closes.
            modePopup.getPopupWindow()
                    .setOnDismissListener(
                            new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    resetModeButton();
                                }

                            });
            modePopup.setContentView(view);
        }
        modePopup.showBelow(titleBar);
    }

    private void highlightModeButton() {
        modeButton.setTextColor(getResources().getColor(R.color.blue));
        Drawable drawable = getResources().getDrawable(
                R.drawable.btn_mode_pressed);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        modeButton.setCompoundDrawables(null, drawable, null, null);
    }

    private void resetModeButton() {
        modeButton.setTextColor(getResources().getColor(
                R.color.color_53594E));
        Drawable drawable = getResources().getDrawable(
                R.drawable.btn_mode);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        modeButton.setCompoundDrawables(null, drawable, null, null);
    }

    private View.OnClickListener moveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the same group name on, so the next screen edits this group's membership.
            Intent moveRosterIntent = new Intent(GroupItemActivity.this, GroupMoveActivity.class);
            moveRosterIntent.putExtra("groupName", groupName);
            launchActivity(moveRosterIntent);
        }
    };

    /**
     * Shows the grid and refills the shared list, then asks the presenter to request the state of
     * every member. Status replies come back through showRosterDetail and onCwmprpcResult.
     */
    @Override
    public void showRosterList(List<RosterItemDB> items) {
        deviceTypeView.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        rosterItems.clear();
        rosterItems.addAll(items);
        adapter.setRosterItems(rosterItems);
        ((GroupItemPresenter) presenter).sendStatusToAll(rosterItems);
        // The status request is sent before this check, so an empty group passes an empty list to
        // sendStatusToAll. The screen then switches to the empty view through showLoading.
        if (rosterItems.size() == 0) {
            showLoading();
        }
    }

    @Override
    public void showLoading() {
        // Hides the grid and its device-type header and shows the empty view instead;
        // showRosterList is what makes the grid visible again.
        deviceTypeView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * The list passed in is not used; the fresh load ends in showRosterList.
     */
    @Override
    public void showRosterPage(List<RosterItemDB> rosterItems) {
        // The group's members changed on the server, so the group is loaded again.
        ((GroupItemPresenter) presenter).loadGroupMembers(groupName);
    }

    @Override
    public void showRosterSearch(List<RosterItemDB> result) {

    }

    @Override
    public void showRosterFiltered(List<RosterItemDB> items) {

    }

    @Override
    public void updateRosterName(String jid, String name) {
        // The given name is shown through the adapter's message for that jid.
        adapter.setErrorMsg(jid, name);
    }

    @Override
    public void showRosterItem(RosterItemDB rosterItemDB) {
        // Marks the member's tile with the offline text.
        adapter.setErrorMsg(rosterItemDB.LID, getResources().getString(R.string.device_outline));
    }

    @Override
    public void showRosterDetail(String bareJid,HashMap<String,String> detailMap) {
        adapter.applyStatus(bareJid, detailMap);
    }

    /**
     * Only reacts to items that belong to this group, matched through RosterItemDB equality. An
     * offline member gets the offline text and the method returns before logging. An online member
     * has its state queried, and the answer arrives later through the status callbacks.
     */
    @Override
    public void showRosterEntry(final RosterItemDB item) {
        if (rosterItems.contains(item)) {
            if (!item.isOnline()) {
                // Adapter changes must happen on the main thread, so the update is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setErrorMsg(item.LID, getResources().getString(R.string.device_outline));
                    }
                });
                return;
            } else {
                ((GroupItemPresenter) presenter).queryItemState(item);
            }
        }
        Log.d("item", "presenceChange:" + item.displayName);
    }

    private SwipeItemClickListener itemClickListener = new SwipeItemClickListener() {
        @Override
        public void onItemClick(View itemView, int position) {
            // The position indexes rosterItems directly because the adapter holds the same list.
            openDevice(rosterItems.get(position), HomeTabActivity.class);
        }
    };

    @Override
    public void onCwmprpcResult(CwmprpcIQ cwmprpcIQ) {
        handleInformData(cwmprpcIQ);
    }

    private void handleInformData(final CwmprpcIQ cwmprpcIQ) {
        // Only inform reports whose reason is RealDataChanged update the grid; a null IQ, a
        // missing inform or any other reason is ignored.
        if (cwmprpcIQ == null || cwmprpcIQ.inform == null || cwmprpcIQ.inform.reason != Inform.Reason.RealDataChanged)
            return;

        //find roster
        String bareJid = StringUtils.parseBareAddress(cwmprpcIQ.getFrom());
        // The sender's bare address (the JID without its resource part) is wrapped in a new
        // RosterItemDB. Its position is then found through that class's equality against the
        // stored members.
        int index = rosterItems.indexOf(new RosterItemDB(bareJid));
        if (index < 0 || index > rosterItems.size())
            return;

        final RosterItemDB item = rosterItems.get(index);
        // The item is fetched before posting, and the tile update runs on the main thread. Offline
        // members show the offline text, and online members get the reported data list applied.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!item.isOnline()) {
                    adapter.setErrorMsg(item.LID, getResources().getString(R.string.device_outline));
                } else {
                    adapter.applyStatus(StringUtils.parseBareAddress(cwmprpcIQ.getFrom()), cwmprpcIQ.inform.dataList);
                }
            }
        });
    }
}
