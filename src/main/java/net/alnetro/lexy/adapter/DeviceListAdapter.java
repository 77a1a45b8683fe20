/*
 * Shows roster devices in a list that has one header row, binding each row's name, icon,
 * connection badge and working-state badge. getItemView builds or reuses a row, caches its child
 * views in a DeviceViewHolder stored as the row's tag, then runs bindData and bindStatus.
 * refreshItem and updateStatus rebind a single row in place: they find the item in dataList, add
 * one for the header, and touch the row only if it is on screen. Both return at once until
 * setListView has been called. updateStatus also writes pushed values into the listed
 * RosterItemDB, so later full binds show them too.
 */
package net.alnetro.lexy.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.BaseActivity;
import net.alnetro.lexy.activity.HomeTabActivity;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.store.DeviceKeys;
import net.alnetro.lexy.view.avatar.AvatarLoader;
import net.alnetro.linkus.helper.view.BaseListAdapter;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.manager.PresenceManager;

import rx.functions.Action1;

/**
 * 首页设备列表的适配器
 */
public class DeviceListAdapter extends BaseListAdapter<RosterItemDB> {

    private static LinkusLogger logger = LinkusLogger.getLogger(DeviceListAdapter.class.getName());
    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Shared loader from AvatarLoader.getInstance(); bindData uses its fallback variant for BLE
     * devices and the plain variant otherwise.
     */
    public AvatarLoader imageLoader;
    private Resources resources;

    /**
     * Stays null until setListView is called, and refreshItem and updateStatus do nothing while it
     * is null.
     */
    private ListView listView = null;

    public DeviceListAdapter(Context context) {
        this(context, new ArrayList<RosterItemDB>());
    }

    /**
     * Shows the given list itself, not a copy.
     */
    public DeviceListAdapter(Context context, List<RosterItemDB> list) {
        super(context, list);
        this.context = context;
        // Kept for the colour lookups in bindStatus.
        this.resources = context.getResources();
        //设置设备图标加载器
        imageLoader = AvatarLoader.getInstance();
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Must be the ListView this adapter backs, because the visible positions and child views used
     * by refreshItem and updateStatus come from it.
     */
    public void setListView(ListView listView) {
        this.listView = listView;
    }


    /**
     * 刷新某一个特定的Item，避免刷新整个列表。
     */
    public void refreshItem(RosterItemDB device) {
        if (listView == null || device == null)
            return;
        logger.d(device.displayName);
        // The position is found through RosterItemDB.equals on the adapter's list.
        int indexOf = dataList.indexOf(device);
// 列表有一个header，所以需要加1。
        indexOf = indexOf + 1;
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        if (firstVisiblePosition <= indexOf && indexOf <= lastVisiblePosition) {
            // Example: device at list index 4 becomes position 5 after the header shift; with
            // positions 3 to 9 on screen it is child 5 - 3 = 2, since getChildAt counts only the
            // children currently laid out.
            int childIndex = indexOf - firstVisiblePosition;
            View childAt = listView.getChildAt(childIndex);
            // Rows built by getItemView carry their DeviceViewHolder as the tag, which is what
            // this cast relies on.
            DeviceViewHolder holder = (DeviceViewHolder) childAt.getTag();
            // Only bindData runs here, so the status badge keeps whatever bindStatus last set.
            bindData(holder, device);
        }
    }

    /**
     * Applies one status push. values maps status keys to strings, and which keys are read depends
     * on the kind of device; keys absent from values leave the stored field unchanged.
     */
    public void updateStatus(String deviceLID, HashMap<String, String> values) {
        if (listView == null || deviceLID == null || values == null) {
            return;
        }

        // This item, built from deviceLID alone, serves only as a lookup key, so a match is found
        // only if RosterItemDB.equals treats it as equal to the listed device.
        RosterItemDB tempItem = new RosterItemDB(deviceLID);
        int indexOf = dataList.indexOf(tempItem);
        if (indexOf != -1) {
            RosterItemDB device = dataList.get(indexOf);
            Log.d("HomeDeviceListAdapter", "values:" + values.toString());
            // The second-generation cleaner check sits inside the general cleaner check, so the
            // *_KEY names are read only for devices passing both; other cleaners use the *_ATTR
            // names.
            if (device.isRobotCleanerDevice()) {
                if (device.isRobotCleaner2Device()) {
                    if (values.containsKey(DeviceKeys.ROBOT_RESERVE_KEY)) {
                        String reservationState = values.get(DeviceKeys.ROBOT_RESERVE_KEY);
                        device.reservationStart = reservationState;
                    }
                    if (values.containsKey(DeviceKeys.ROBOT_CHARGE_STATUS_KEY)) {
                        String chargingStatus = values.get(DeviceKeys.ROBOT_CHARGE_STATUS_KEY);
                        device.chargingStatus = chargingStatus;
                    }
                    if (values.containsKey(DeviceKeys.ROBOT_MODE_KEY)) {
                        String mode = values.get(DeviceKeys.ROBOT_MODE_KEY);
                        device.mode = mode;
                    }

                } else {
                    if (values.containsKey(DeviceKeys.ROBOT_RESERVATION_ATTR)) {
                        String reservationState = values.get(DeviceKeys.ROBOT_RESERVATION_ATTR);
                        device.reservationStart = reservationState;
                    }
                    if (values.containsKey(DeviceKeys.ROBOT_CHARGING_STATUS_ATTR)) {
                        String chargingStatus = values.get(DeviceKeys.ROBOT_CHARGING_STATUS_ATTR);
                        device.chargingStatus = chargingStatus;
                    }
                    if (values.containsKey(DeviceKeys.ROBOT_MODE_ATTR)) {
                        String mode = values.get(DeviceKeys.ROBOT_MODE_ATTR);
                        device.mode = mode;
                    }
                }

            } else if (device.isAirPurifierDevice()) {
                // This purifier kind stores power and mode exactly as received.
                if (values.containsKey(DeviceKeys.AIR_PURIFIER_POWER)) {
                    String power = values.get(DeviceKeys.AIR_PURIFIER_POWER);
                    device.power = power;
                }
                if (values.containsKey(DeviceKeys.AIR_PURIFIER_WORKING_MODE)) {
                    String mode = values.get(DeviceKeys.AIR_PURIFIER_WORKING_MODE);
                    device.mode = mode;
                }
            } else if (device.isAirPurifier2Device()) {
                if (values.containsKey(DeviceKeys.AIR_PURIFIER_POWER_KEY)) {
                    String power = values.get(DeviceKeys.AIR_PURIFIER_POWER_KEY);
                    // This kind reports power as a code: "1" is stored as "on" and any other value
                    // as "off", the two strings bindStatus recognises.
                    if (power.equals("1")) {
                        device.power = "on";
                    } else {
                        device.power = "off";
                    }
                }
                if (values.containsKey(DeviceKeys.AIR_PURIFIER_MODE_KEY)) {
                    String mode = values.get(DeviceKeys.AIR_PURIFIER_MODE_KEY);
                    device.mode = mode;
                }
            }

            // Same header shift and on-screen check as refreshItem; a row off screen shows the new
            // values when getItemView next binds it.
            indexOf = indexOf + 1;
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();
            if (firstVisiblePosition <= indexOf && indexOf <= lastVisiblePosition) {
                int childIndex = indexOf - firstVisiblePosition;
                View childAt = listView.getChildAt(childIndex);
                DeviceViewHolder holder = (DeviceViewHolder) childAt.getTag();
                // Only the status badge is redrawn; name, icon and connection badges stay as they
                // are.
                bindStatus(holder, device);
            }
        }
    }

    @Override
    public View getItemView(final int position, View view, final ViewGroup parent) {
        // With no items there is nothing to bind, so no row view is built.
        if (getCount() == 0)
            return null;

        DeviceViewHolder holder = null;

        // No recycled row is available: inflate one and cache its child views in a holder set as
        // the tag, which later binds, refreshItem and updateStatus read back.
        if (view == null) {
            view = inflater.inflate(R.layout.devices_list_item, parent, false);
            // 配置viewHolder
            holder = new DeviceViewHolder();

            holder.icon = (ImageView) view.findViewById(R.id.item_img);
            holder.name = (TextView) view.findViewById(R.id.item_name);
            holder.local = (TextView) view.findViewById(R.id.item_local);
            holder.online = (TextView) view.findViewById(R.id.item_online);
            holder.offline = (TextView) view.findViewById(R.id.item_offline);

            holder.http = (TextView) view.findViewById(R.id.item_http);
            holder.mask = (ImageView) view.findViewById(R.id.mask);

            holder.status = (TextView) view.findViewById(R.id.status_txt);

            view.setTag(holder);

        } else {
            holder = (DeviceViewHolder) view.getTag();
        }

        final RosterItemDB device = dataList.get(position);
        // A new click subscription is attached on every bind, including for recycled rows.
        // throttleFirst drops repeat taps within one second. The click reads position at tap time.
        RxView.clicks(view).throttleFirst(1L, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                ((BaseActivity) context).openDeviceDetail(dataList.get(position), HomeTabActivity.class);
            }
        });

        // Runs in this order each bind, so bindStatus decides the final state of the status badge.
        bindData(holder, device);
        bindStatus(holder, device);
        return view;
    }

    /**
     * Makes exactly one of online, local, http and offline visible. Availability from
     * PresenceManager wins; otherwise an HTTP device shows http, a device the device manager
     * reports as local shows local, and anything else shows offline.
     */
    private void bindData(DeviceViewHolder holder, RosterItemDB device) {
        if (holder == null || device == null) {
            return;
        }
        holder.name.setText(device.displayName);
        if (device.isBLEDevice()) {
            imageLoader.loadAvatarWithFallback(device, holder.icon);
        } else {
            imageLoader.loadAvatar(device, holder.icon);
        }
        if (PresenceManager.isAvailable(device)) {
            holder.online.setVisibility(View.VISIBLE);
            holder.offline.setVisibility(View.GONE);
            holder.local.setVisibility(View.GONE);
            holder.http.setVisibility(View.GONE);
        } else {
            if (device.isHTTPDevice()) {
                holder.online.setVisibility(View.GONE);
                holder.offline.setVisibility(View.GONE);
                holder.local.setVisibility(View.GONE);
                holder.http.setVisibility(View.VISIBLE);
            } else if (ManagerFactory.getDeviceManager().isLocalDevice(device.LID)) {
                holder.online.setVisibility(View.GONE);
                holder.offline.setVisibility(View.GONE);
                holder.local.setVisibility(View.VISIBLE);
                holder.http.setVisibility(View.GONE);

            } else {
                if (device.isBLEDevice()) {
                    holder.online.setVisibility(View.GONE);
                    holder.offline.setVisibility(View.VISIBLE);
                    holder.local.setVisibility(View.GONE);
                    holder.http.setVisibility(View.GONE);
                } else {
                    holder.online.setVisibility(View.GONE);
                    holder.offline.setVisibility(View.VISIBLE);
                    holder.local.setVisibility(View.GONE);
                    holder.http.setVisibility(View.GONE);
                    // This branch also hides the status badge; bindStatus hides it too for any
                    // device that is not available.
                    holder.status.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The status badge is shown only for available devices. mode, chargingStatus and power may
     * each be null; a null value matches none of the known states.
     */
    private void bindStatus(DeviceViewHolder holder, RosterItemDB device) {
        if (holder == null) {
            return;
        }

        // Hidden with GONE, so an unavailable device's badge takes no space whatever its stored
        // mode or power.
        if (!PresenceManager.isAvailable(device)) {
            holder.status.setVisibility(View.GONE);
            return;
        }
        if (holder.status != null) {
            if (device.isRobotCleanerDevice()) {
                // With nothing reported, the badge is INVISIBLE rather than GONE, so it still
                // keeps its space in the row.
                if (TextUtils.isEmpty(device.mode) && TextUtils.isEmpty(device.chargingStatus) && TextUtils.isEmpty(device.power)) {
                    holder.status.setVisibility(View.INVISIBLE);
                } else {
                    // A working mode takes priority over charging state. Example: mode "Auto" with
                    // chargingStatus "charging" shows the green working badge, because the
                    // comparison ignores case.
                    if ("auto".equalsIgnoreCase(device.mode) || "wall".equalsIgnoreCase(device.mode) || "spiral".equalsIgnoreCase(device.mode) || "home".equalsIgnoreCase(device.mode)) {
                        holder.status.setVisibility(View.VISIBLE);
                        holder.status.setText(R.string.working);
                        holder.status.setTextColor(Color.WHITE);
                        holder.status.setBackgroundResource(R.drawable.home_device_status_green_bg);
                    } else {
                        // Without a working mode, "charging" shows the charging label, "finish"
                        // the charge-complete text, and any other value, null included, shows
                        // standby; all three use the gray style.
                        if ("charging".equalsIgnoreCase(device.chargingStatus)) {
                            holder.status.setVisibility(View.VISIBLE);
                            holder.status.setText(R.string.charging);
                            holder.status.setTextColor(resources.getColor(R.color.home_device_status_gray_text));
                            holder.status.setBackgroundResource(R.drawable.home_device_status_gray_bg);

                        } else if ("finish".equalsIgnoreCase(device.chargingStatus)) {
                            holder.status.setVisibility(View.VISIBLE);
                            holder.status.setText("充电完成");
                            holder.status.setTextColor(resources.getColor(R.color.home_device_status_gray_text));
                            holder.status.setBackgroundResource(R.drawable.home_device_status_gray_bg);

                        } else {
                            holder.status.setVisibility(View.VISIBLE);
                            holder.status.setText(R.string.standby);
                            holder.status.setTextColor(resources.getColor(R.color.home_device_status_gray_text));
                            holder.status.setBackgroundResource(R.drawable.home_device_status_gray_bg);
                        }

                    }
                }

            } else if (device.isAirPurifierDevice() || device.isAirPurifier2Device()) {
                // Only "on" and "off" give a visible badge; null or any other value hides it.
                if ("off".equalsIgnoreCase(device.power)) { //关机
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setText(R.string.standby);
                    holder.status.setTextColor(resources.getColor(R.color.home_device_status_gray_text));
                    holder.status.setBackgroundResource(R.drawable.home_device_status_gray_bg);
                } else if ("on".equalsIgnoreCase(device.power)) { //开机
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setText(R.string.air_purifier_working);
                    holder.status.setTextColor(Color.WHITE);
                    holder.status.setBackgroundResource(R.drawable.home_device_status_green_bg);
                } else {
                    holder.status.setVisibility(View.INVISIBLE);
                }

            } else {
                // Devices that are neither cleaners nor purifiers keep an invisible badge.
                holder.status.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Per-row cache of child views, set as the row's tag by getItemView and read back by
     * refreshItem and updateStatus.
     */
    public class DeviceViewHolder {
        public ImageView mask;
        public ImageView icon;
        public TextView name;
        public TextView local;
        public TextView online;
        public TextView offline;
        public TextView http;
        public TextView status;//设备状态
    }
}
