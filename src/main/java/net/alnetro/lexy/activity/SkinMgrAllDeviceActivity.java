/*
 * Lists the device types that have skins and opens the skin list for the type the user taps.
 * onCreate wires the list, then asks the presenter to load the types. The presenter answers
 * through showDeviceTypes, which builds the adapter with the set of type ids flagged for skin
 * updates by the intent. Tapping a flagged type drops its flag in the adapter and opens
 * SkinMgrListActivity in update mode; other types open it normally.
 */
package net.alnetro.lexy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.jakewharton.rxbinding.widget.RxAdapterView;

import java.util.ArrayList;
import java.util.HashSet;

import net.alnetro.lexy.R;
import net.alnetro.lexy.adapter.DeviceTypeAdapter;
import net.alnetro.lexy.bean.DeviceType;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.DeviceTypeView;
import net.alnetro.lexy.mvp.presenter.DeviceTypePresenter;

import rx.functions.Action1;

/**
 * 在线皮肤
 */
public class SkinMgrAllDeviceActivity extends BaseActivity implements
        DeviceTypeView {
    private DeviceTypeAdapter deviceAdapter;
    private ListView listView;

    /**
     * Device type ids received in the device_types_have_skin_update extra.
     */
    private HashSet<Integer> skinUpdateTypes;

    @Override
    public BasePresenter createPresenter() {
        return initPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_mgr_all_device);
        // If the extra is absent, this is replaced with an empty set, so the adapter receives a
        // set in every case.
        skinUpdateTypes = (HashSet<Integer>) getIntent()
                .getSerializableExtra("device_types_have_skin_update");
        if (skinUpdateTypes == null)
            skinUpdateTypes = new HashSet<>();
        // 初始化界面
        initViews();
        ((DeviceTypePresenter) presenter).loadDeviceTypes();
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        initTitleBar();
        setTitleRes(R.string.skin_mgr);
        showLoadingView();
        listView = (ListView) findViewById(R.id.listview);
        // A flagged type's id is removed from the adapter's new-type set, and the list is redrawn
        // before opening, so that type no longer shows as new when the user comes back.
        addSubscription(RxAdapterView.itemClicks(listView).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer position) {
                DeviceType deviceType = (DeviceType) deviceAdapter.getItem(position);
                if (deviceAdapter.getNewTypeIds().contains(deviceType.device_type)) {
                    deviceAdapter.getNewTypeIds().remove(deviceType.device_type);
                    deviceAdapter.notifyDataSetChanged();
                    openSkinList(deviceType, true);
                } else {
                    openSkinList(deviceType, false);
                }
            }
        }));
    }

    /**
     * 打开皮肤列表
     */
    protected void openSkinList(DeviceType deviceType, boolean isUpdate) {
        // isUpdate travels as the update extra; no request_code is added, so
        // SkinMgrListActivity.finish leaves the result unset for this caller.
        Intent intent = new Intent(SkinMgrAllDeviceActivity.this, SkinMgrListActivity.class);
        intent.putExtra("device_type", deviceType);
        intent.putExtra("update", isUpdate);
        openActivity(intent);
    }

    public DeviceTypePresenter initPresenter() {
        return new DeviceTypePresenter();
    }

    @Override
    protected BaseView getView() {
        return this;
    }

    /**
     * 显示设备类目
     */
    @Override
    public void showDeviceTypes(ArrayList<DeviceType> deviceTypes) {
        // listView already exists here because onCreate runs initViews before it starts the load.
        deviceAdapter = new DeviceTypeAdapter(getApplicationContext(),
                deviceTypes, skinUpdateTypes);
        listView.setAdapter(deviceAdapter);
        // Replaces the loading view that initViews showed.
        showContentView();
    }

    /**
     * Starts a fresh loadDeviceTypes call instead of only hiding progress.
     */
    @Override
    public void hideProgress() {
        ((DeviceTypePresenter) presenter).loadDeviceTypes();
    }
}
