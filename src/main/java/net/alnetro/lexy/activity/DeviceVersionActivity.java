/*
 * Shows a device's identity details and firmware versions, and drives firmware upgrades of three
 * kinds: the wifi module, a BLE device whose file is downloaded and then sent over BLE, and an
 * optional slave device. initViews fills the views from presenter data and wires the row clicks. A
 * click either opens an upgrade dialog when an update list is already held, or asks the presenter
 * for one; the list comes back through showFirmwareList or showFirmwareUpdates. Progress and
 * results arrive through onDownloadResponse, the task callbacks or the FileDownloader listener.
 * Each of these ends in the show/finish methods, which toggle the update icons and progress
 * layouts. A visible progress layout is the shared state that stops a second upgrade from being
 * started; the same screen also scans and checks a device barcode.
 */
package net.alnetro.lexy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.DeviceType;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.DeviceNameView;
import net.alnetro.lexy.mvp.view.DeviceTaskView;
import net.alnetro.lexy.mvp.view.FirmwareView;
import net.alnetro.lexy.mvp.view.ViewContracts;
import net.alnetro.lexy.mvp.presenter.DeviceVersionPresenter;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.lexy.store.SerialValidator;
import net.alnetro.lexy.store.TextUtil;
import net.alnetro.linkus.helper.dialog.MessageDialog;
import net.alnetro.linkus.helper.download.FileDownloader;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.bean.DeviceInfo;
import net.alnetro.linkus.sdk.bean.FirmwareUpdateInfo;
import net.alnetro.linkus.sdk.cwmprpc.DownloadResponse;

/**
 * Serves as the view for several presenter contracts at once, so device details, version reports,
 * firmware lists, task progress and download responses all arrive here and are routed to the same
 * wifi and slave progress views.
 */
public class DeviceVersionActivity extends BaseActivity implements DeviceNameView, DeviceTaskView, FirmwareView,
        ViewContracts.DownloadResponseView {

    private static LinkusLogger sLogger = LinkusLogger.getLogger(DeviceVersionActivity.class.getSimpleName());

    /**
     * Wifi or BLE update list, seeded from the "wifiFirmwareUpdateInfo" extra and replaced by
     * showFirmwareList. A non-empty list means an update is on offer, and only element 0 is ever
     * read; it is cleared after a finished wifi upgrade that had a saved version.
     */
    private ArrayList<FirmwareUpdateInfo> wifiFirmwareInfo = null;
    /**
     * Slave update list, seeded from the "slaveFirmwareUpdateInfo" extra and replaced by
     * showFirmwareUpdates; element 0 supplies both the dialog text and the version shown once the
     * upgrade finishes.
     */
    private ArrayList<FirmwareUpdateInfo> slaveFirmwareInfo = null;
    private View slaveFirmwareLayout, slaveProgressLayout, connectWifiLayout, wifiProgressLayout, wifiVersionLayout;
    private MessageDialog wifiUpgradeDialog = null;
    private MessageDialog slaveUpgradeDialog = null;
    private ProgressBar slaveProgressBar, wifiProgressBar;
    private TextView wifiUpdateIcon, slaveUpdateIcon, slaveVersionText, slaveProgressText, manufacturerText,
            deviceTypeText, serialNumberText, wifiVersionText, barcodeText, modelNumberText, macAddressText,
            connectWifiText, wifiProgressText;
    private int slaveUpgradeStatus;
    /**
     * The same tag is passed both to start the BLE firmware download and to look up the downloaded
     * file afterwards, so the two calls must keep using one value.
     */
    private String  downloadTag = "download";
    /**
     * Last version reported through updateDeviceName; it stays null until then, and while it is
     * null a click on the version row of a BLE device does nothing.
     */
    private String pendingVersion = null;
    /**
     * Set when a slave upgrade is confirmed and cleared when it succeeds or fails; while it is
     * true, showWifiProgress ignores every call.
     */
    private boolean isUpgrading = false;
    private View barcodeLayout, noBarcodeImage;

    /**
     * Every later cast to DeviceVersionPresenter relies on this returning the instance built by
     * initPresenter.
     */
    @Override
    public BasePresenter createPresenter() {
        return initPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_version);
        // The intent extras must be read before initViews, because initViews decides from these
        // lists whether the update icons start out visible.
        wifiFirmwareInfo = (ArrayList<FirmwareUpdateInfo>) getIntent().getSerializableExtra("wifiFirmwareUpdateInfo");
        slaveFirmwareInfo = (ArrayList<FirmwareUpdateInfo>) getIntent().getSerializableExtra("slaveFirmwareUpdateInfo");
        // Views are bound before the presenter is asked for device info, and before the BLE
        // request is sent for this roster item's LID.
        initViews();
        ((DeviceVersionPresenter) presenter).loadDeviceInfo();
        ((DeviceVersionPresenter) presenter).sendBleData(((DeviceVersionPresenter) presenter).getRosterItem().LID);
    }

    private void initViews() {
        initTitleBar();
        showBackButton();
        setTitleText(R.string.version_info);
        manufacturerText = (TextView) findViewById(R.id.manufacturer_txt);
        // Picks the manufacturer string from the roster item's isJingShuiJiDevice flag; every
        // other device gets the default string.
        if (((DeviceVersionPresenter) presenter).getRosterItem().isJingShuiJiDevice()) {
            manufacturerText.setText(R.string.lexy_lvneng_manufacturer);
        } else {
            manufacturerText.setText(R.string.lexy_manufacturer);
        }
        deviceTypeText = (TextView) findViewById(R.id.device_type_name);
        modelNumberText = (TextView) findViewById(R.id.model_number_txt);
        serialNumberText = (TextView) findViewById(R.id.serial_number_txt);
        wifiVersionText = (TextView) findViewById(R.id.wifi_software_version_txt);
        macAddressText = (TextView) findViewById(R.id.mac_address_txt);
        connectWifiText = (TextView) findViewById(R.id.connect_wifi_txt);
        wifiVersionLayout = findViewById(R.id.wifi_software_version);
        wifiUpdateIcon = (TextView) findViewById(R.id.wifi_update_firmware_icon);
        wifiProgressLayout = findViewById(R.id.wifi_update_firmware_progress_layout);
        wifiProgressBar = (ProgressBar) findViewById(R.id.wifi_update_firmware_progress);
        wifiProgressText = (TextView) findViewById(R.id.wifi_update_firmware_progress_text);
        connectWifiLayout = findViewById(R.id.connect_wifi_layout);
        // The connect-wifi row is hidden for BLE devices and shown for all others.
        if (((DeviceVersionPresenter) presenter).getRosterItem().isBLEDevice()) {
            connectWifiLayout.setVisibility(View.GONE);
        } else {
            connectWifiLayout.setVisibility(View.VISIBLE);
        }

        wifiVersionLayout = findViewById(R.id.wifi_software_version);
        wifiVersionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every upgrade action is gated here; a blocked click only shows a toast.
                if (!checkAuthorized()) {
                    return;
                }
                // BLE devices do not use a held update list: they ask the presenter to check the
                // version last reported through updateDeviceName.
                if (((DeviceVersionPresenter) presenter).getRosterItem().isBLEDevice()) {
                    if (pendingVersion != null) {
                        ((DeviceVersionPresenter) presenter).checkFirmwareVersion(pendingVersion);
                    }
                } else {
                    // An upgrade is already running when either progress layout is visible, and
                    // the click is then ignored, so only one wifi or slave upgrade can be in
                    // flight at a time.
                    if (wifiProgressLayout.getVisibility() != View.VISIBLE &&
                            slaveProgressLayout.getVisibility() != View.VISIBLE) {
                        // If an update list is held, the dialog opens at once. Otherwise a fresh
                        // check is requested, but only once a current version is displayed, so an
                        // empty version text means no check.
                        if (wifiFirmwareInfo != null && wifiFirmwareInfo.size() > 0) {
                            showWifiUpgradeDialog();
                        } else if (!TextUtils.isEmpty(wifiVersionText.getText())) {
                            ((DeviceVersionPresenter) presenter).loadFirmwareUpdates();
                        }
                    }
                }
            }
        });
        // Must run after the wifi views above have been found, since it writes to them, and before
        // the slave views are bound; it touches no slave view.
        showDeviceDetail(((DeviceVersionPresenter) presenter).getDeviceInfo2());
        slaveVersionText = (TextView) findViewById(R.id.slave_firmware_version_txt);
        slaveFirmwareLayout = findViewById(R.id.slave_frimware_version);
        slaveUpdateIcon = (TextView) findViewById(R.id.slave_firmware_update_icon);
        slaveProgressLayout = findViewById(R.id.slave_update_firmware_progress_layout);
        slaveProgressBar = (ProgressBar) findViewById(R.id.slave_update_firmware_progress);
        slaveProgressText = (TextView) findViewById(R.id.slave_update_firmware_progress_text);
        // The slave row stays hidden unless the roster item reports a slave, but its text and icon
        // are still set below whenever slave info exists.
        if (((DeviceVersionPresenter) presenter).getRosterItem().isContainSlave()) {
            slaveFirmwareLayout.setVisibility(View.VISIBLE);
        }
        // The slave update icon is shown only if the presenter has slave info and the slave update
        // list is non-empty.
        if (((DeviceVersionPresenter) presenter).getSlaveDeviceInfo() != null) {
            slaveVersionText.setText(((DeviceVersionPresenter) presenter).getSlaveDeviceInfo().Version);
            if (slaveFirmwareInfo != null && slaveFirmwareInfo.size() > 0) {
                slaveUpdateIcon.setVisibility(View.VISIBLE);
            }
        }
        if (wifiFirmwareInfo != null && wifiFirmwareInfo.size() > 0) {
            wifiUpdateIcon.setVisibility(View.VISIBLE);
        }
        // The slave row follows the same busy check as the wifi row. A visible slave icon means an
        // update list is held, so the dialog opens; otherwise a check is requested only when slave
        // info exists.
        slaveFirmwareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkAuthorized()) {
                    return;
                }
                if (wifiProgressLayout.getVisibility() != View.VISIBLE &&
                        slaveProgressLayout.getVisibility() != View.VISIBLE) {
                    if (slaveUpdateIcon.getVisibility() == View.VISIBLE) {
                        showSlaveUpgradeDialog();
                    } else {
                        if (((DeviceVersionPresenter) presenter).getSlaveDeviceInfo() != null &&
                                19802 != slaveUpgradeStatus &&
                                19801 != slaveUpgradeStatus) {
                            ((DeviceVersionPresenter) presenter).checkSlaveFirmwareUpdates(getApplicationContext());
                        }
                    }
                }
            }
        });

        barcodeLayout = findViewById(R.id.barcode_layout);
        barcodeText = (TextView) findViewById(R.id.barcode);
        noBarcodeImage = findViewById(R.id.no_barcode_img);
        // A barcode already stored in the device record is shown at once; otherwise the presenter
        // is asked to load one.
        if (((DeviceVersionPresenter) presenter).getDeviceInfoDB() != null &&
                ((DeviceVersionPresenter) presenter).getDeviceInfoDB().barcode != null) {
            barcodeText.setText(((DeviceVersionPresenter) presenter).getDeviceInfoDB().barcode);
        } else {
            ((DeviceVersionPresenter) presenter).loadBarcode();
        }

        // Request code 14 is the value onActivityResult matches to pick up the scan result.
        barcodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanBarCode(14);
            }
        });
    }

    /**
     * Only successful results are handled; any other request code falls through to the default
     * branch and is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 14:
                    sLogger.e("zXing scan result: " + data.getStringExtra("result"));
                    String barcode = data.getStringExtra("result");
                    if (null != barcode) {
                        // A scanned value must pass SerialValidator before it is displayed and
                        // handed to the presenter; a failing value only shows a toast, and a null
                        // value is silently dropped.
                        if (SerialValidator.isValidSerial(barcode)) {
                            if (null != barcodeText) {
                                barcodeText.setText(barcode);
                                noBarcodeImage.setVisibility(View.GONE);
                            }
                            ((DeviceVersionPresenter) presenter).setBarcode(barcode);
                        } else {
                            showToast(R.string.invalid_barcode);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns false and shows the unauthorized toast when the roster item's isAuthRead is true;
     * every upgrade click checks this first.
     */
    private boolean checkAuthorized() {
        if (((DeviceVersionPresenter) presenter).getRosterItem().isAuthRead()) {
            showToast(R.string.device_control_unautherized);
            return false;
        }
        return true;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either one shows the no-barcode image and
     * leaves the old barcode text as it was.
     */
    @Override
    public void showFirmwareMessage(String barcode) {
        if (TextUtils.isEmpty(barcode)) {
            noBarcodeImage.setVisibility(View.VISIBLE);
        } else {
            noBarcodeImage.setVisibility(View.GONE);
            barcodeText.setText(barcode);
        }

    }

    /**
     * Fills the text fields from the presenter's stored device record rather than from the
     * DeviceInfo argument.
     */
    @Override
    public void showDeviceDetail(DeviceInfo deviceInfo) {
        //wifi设备显示：
        if (((DeviceVersionPresenter) presenter).getDeviceInfoDB() != null) {
            modelNumberText.setText(((DeviceVersionPresenter) presenter).getDeviceInfoDB().modelname);
            serialNumberText.setText(((DeviceVersionPresenter) presenter).getDeviceInfoDB().serialnumber);
            wifiVersionText.setText(((DeviceVersionPresenter) presenter).getDeviceInfoDB().firmwareversion);
            macAddressText.setText(((DeviceVersionPresenter) presenter).getDeviceInfoDB().mac_address);
            connectWifiText.setText(((DeviceVersionPresenter) presenter).getDeviceInfoDB().connect_wifi_ssid);

            // Restores an upgrade state that was saved in the record. Stored 9801 and 9802 redraw
            // the progress bar at the saved percentage, 9800 shows the failure toast, and any
            // other value leaves the views alone.
            if (((DeviceVersionPresenter) presenter).getDeviceInfoDB().upgradeStatus == 9801) {
                showWifiProgress(9801, ((DeviceVersionPresenter) presenter).getDeviceInfoDB().upgradeProgress);
            } else if (((DeviceVersionPresenter) presenter).getDeviceInfoDB().upgradeStatus == 9802) {
                showWifiProgress(9802, ((DeviceVersionPresenter) presenter).getDeviceInfoDB().upgradeProgress);
            } else if (((DeviceVersionPresenter) presenter).getDeviceInfoDB().upgradeStatus == 9800) {
                showWifiUpgradeFailed();
            }

        }
        DeviceType deviceType = AppDataManager.getInstance().getDeviceType(((DeviceVersionPresenter) presenter).getRosterItem().devicetype);
        if (null != deviceType) {
            deviceTypeText.setText(deviceType.device_type_name);
        }
        // The wifi icon is shown only when the first update entry has an ftp_url and no wifi
        // progress is visible; the null check is needed because wifiProgressLayout may not be
        // bound yet.
        if (wifiFirmwareInfo != null && wifiFirmwareInfo.size() > 0 && null != wifiFirmwareInfo.get(0).ftp_url &&
                (null == wifiProgressLayout || wifiProgressLayout.getVisibility() != View.VISIBLE)) {
            wifiUpdateIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the new list as the wifi list. BLE devices then get the download-and-send dialog and
     * others the presenter-driven dialog; an empty list would throw at the get(0) log call.
     */
    @Override
    public void showFirmwareList(ArrayList<FirmwareUpdateInfo> firmwareUpdateInfos) {
        wifiFirmwareInfo = firmwareUpdateInfos;
        sLogger.d("updateVersion:" + wifiFirmwareInfo.get(0).version);
        if (((DeviceVersionPresenter) presenter).getRosterItem().isBLEDevice()) {
            showBleUpgradeDialog();
        } else {
            showWifiUpgradeDialog();
        }
    }

    /**
     * Replaces the slave list and opens the slave dialog straight away.
     */
    @Override
    public void showFirmwareUpdates(ArrayList<FirmwareUpdateInfo> firmwareUpdateInfos) {
        slaveFirmwareInfo = firmwareUpdateInfos;
        showSlaveUpgradeDialog();
    }

    /**
     * Builds the presenter around the device LID passed in the "device_lid" extra.
     */
    public DeviceVersionPresenter initPresenter() {
        return new DeviceVersionPresenter(this, getIntent().getStringExtra("device_lid"));
    }

    @Override
    protected BaseView getView() {
        return this;
    }

    /**
     * The success toast is optional, but the icon and progress views are reset either way.
     */
    private void finishWifiUpgrade(boolean succeeded) {
        if (succeeded) {
            showToast(R.string.upgrade_success);
        }
        if (null != wifiProgressLayout) {
            wifiUpdateIcon.setVisibility(View.GONE);
            wifiProgressLayout.setVisibility(View.GONE);
            //update new version to db
            String version = AppDataManager.getInstance().getSoftwareVersion(((DeviceVersionPresenter) presenter).getRosterItem().LID);
            // The version written to the device DAO and shown on screen is the one saved in
            // AppDataManager when the upgrade was confirmed. If nothing was saved, the version
            // text stays as it was and the update list is kept.
            if (!TextUtils.isEmpty(version)) {
                DaoFactory.getDeviceDao().updateFirmwareVersion(((DeviceVersionPresenter) presenter).getRosterItem().LID, version);
                if (null != wifiVersionText) {
                    wifiVersionText.setText(version);
                    // Clearing the list means a later click on the version row asks for fresh
                    // updates instead of reopening the old dialog.
                    wifiFirmwareInfo = null;
                }
            }
        }
    }

    /**
     * The icon comes back so the user can retry from the same held list.
     */
    @Override
    public void showWifiUpgradeFailed() {
        showToast(R.string.upgrade_firmware_failed);
        if (null != wifiProgressLayout) {
            wifiUpdateIcon.setVisibility(View.VISIBLE);
            wifiProgressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Status 9801 labels the text as downloading and 9802 as upgrading; any other status shows
     * only the number, e.g. status 9802 with progress 40 shows the upgrading string followed by
     * "40%".
     */
    private void showWifiProgress(int status, int progress) {
        // While a slave upgrade is flagged, every wifi progress update is dropped.
        if (!isUpgrading && null != wifiProgressLayout) {
            wifiUpdateIcon.setVisibility(View.GONE);
            wifiProgressLayout.setVisibility(View.VISIBLE);
            wifiProgressBar.setProgress(progress);
            String progressMessage = "";
            if (status == 9801) {
                progressMessage = getString(R.string.downloading_firmware);
            } else if (status == 9802) {
                progressMessage = getString(R.string.upgrading_firmware);
            }
            wifiProgressText.setText(progressMessage + progress + "%");
        }
    }

    /**
     * Clears the slave flag first, so wifi progress can be shown again even if the slave views are
     * not bound.
     */
    private void finishSlaveUpgrade(boolean succeeded) {
        isUpgrading = false;
        if (succeeded) {
            showToast(R.string.upgrade_success);
        }
        if (null != slaveProgressLayout) {
            slaveUpdateIcon.setVisibility(View.GONE);
            slaveProgressLayout.setVisibility(View.GONE);
            // The new slave version is taken from the first entry of the update list that was
            // installed, and it is written both to the label and to the presenter's slave info.
            if (slaveFirmwareInfo != null && slaveFirmwareInfo.size() > 0) {
                //更新从设备版本
                String version = slaveFirmwareInfo.get(0).version;
                if (!TextUtils.isEmpty(version) && null != slaveVersionText) {
                    slaveVersionText.setText(version);
                    ((DeviceVersionPresenter) presenter).getSlaveDeviceInfo().Version = version;
                }
            }
        }
    }

    /**
     * Clears the slave flag and brings the slave icon back for a retry.
     */
    @Override
    public void showSlaveUpgradeFailed() {
        isUpgrading = false;
        showToast(R.string.upgrade_firmware_failed);
        if (null != slaveProgressLayout) {
            slaveUpdateIcon.setVisibility(View.VISIBLE);
            slaveProgressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the wifi version, this has no isUpgrading guard; 19801 is labelled downloading and
     * 19802 upgrading.
     */
    private void showSlaveProgress(int status, int progress) {
        if (null != slaveProgressLayout) {
            slaveUpdateIcon.setVisibility(View.GONE);
            slaveProgressLayout.setVisibility(View.VISIBLE);
            slaveProgressBar.setProgress(progress);
            String progressMessage = "";
            if (status == 19801) {
                progressMessage = getString(R.string.downloading_firmware);
            } else if (status == 19802) {
                progressMessage = getString(R.string.upgrading_firmware);
            }
            slaveProgressText.setText(progressMessage + progress + "%");
        }
    }

    /**
     * The dialog is built once, with the title and description of the list held at that moment,
     * and later calls only show it again if it is hidden; confirming marks a slave upgrade as
     * running before the presenter starts it.
     */
    public void showSlaveUpgradeDialog() {
        if (null == slaveUpgradeDialog) {
            slaveUpgradeDialog = new MessageDialog(this, getString(R.string.firmware_upgrade) + slaveFirmwareInfo
                    .get(0).version, slaveFirmwareInfo.get(0).descript, getString(R.string.update), true, true);
            slaveUpgradeDialog.setOnSuccessListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    slaveUpdateIcon.setVisibility(View.GONE);
                    isUpgrading = true;
                    showToastMessage("设备固件开始更新。");
                    ((DeviceVersionPresenter) presenter).startSlaveFirmwareUpdate(slaveFirmwareInfo);
                }
            });
        }
        if (!slaveUpgradeDialog.isShowing()) {
            slaveUpgradeDialog.show();
        }
    }

    /**
     * Shares wifiUpgradeDialog with showWifiUpgradeDialog, so whichever method builds it first
     * decides its text and confirm action for the rest of the activity's life.
     */
    public void showBleUpgradeDialog() {
        if (null == wifiUpgradeDialog) {
            wifiUpgradeDialog = new MessageDialog(this, getString(R.string.firmware_upgrade) + wifiFirmwareInfo
                    .get(0).version, wifiFirmwareInfo.get(0).descript, getString(R.string.update), true, true);
            wifiUpgradeDialog.setOnSuccessListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    wifiUpdateIcon.setVisibility(View.GONE);
                    String version = wifiFirmwareInfo.get(0).version;
                    // Takes the text after the last dot as the BLE version number, e.g. "1.2.15"
                    // gives "15". A version with no dot is used whole, since lastIndexOf returns
                    // -1.
                    String newVersion = version.substring(version.lastIndexOf(".") + 1, version.length());
                    // A non-numeric tail stops the upgrade before any download starts, which keeps
                    // the later Integer.valueOf from throwing.
                    if (!TextUtil.isNumeric(newVersion)) {
                        sLogger.d("version is not number " + newVersion);
                        return;
                    }
                    sLogger.d("newVersion:" + newVersion);
                    sLogger.d("ftp_url:" + wifiFirmwareInfo.get(0).ftp_url);
                    //从服务器指定的路径上下载文件。
                    FileDownloader.getInstance().download(wifiFirmwareInfo.get(0).ftp_url, downloadTag,
                            new FileDownloader.DownloadListener() {
                                @Override
                                public void onComplete() {
                                    // called on the download's thread, as onProgress: the views
                                    // are touched on the main thread
                                    DeviceVersionActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                    // Looks the file up with the same tag and URL used to start
                                    // the download.
                                    File file = FileDownloader.getInstance().getDownloadFile(downloadTag,
                                            wifiFirmwareInfo.get(0).ftp_url);
                                    //发送升级文件
                                    if (file != null && file.exists()) {
                                        // After a successful download the bar switches to the
                                        // upgrading stage at 0% while the file is sent over BLE,
                                        // and the dialog closes only in this case.
                                        showWifiProgress(9802, 0);
                                        ((DeviceVersionPresenter) presenter).sendBleFile(
                                                ((DeviceVersionPresenter) presenter).getRosterItem().LID,
                                                file, Integer.valueOf(newVersion));
                                        wifiUpgradeDialog.dismiss();
                                    } else {
                                        showToastMessage("升级文件无效");
                                    }
                                        }
                                    });
                                }

                                // Download progress is shown as the downloading stage.
                                @Override
                                public void onProgress(final int progress) {
                                    DeviceVersionActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showWifiProgress(9801, progress);
                                        }
                                    });
                                }

                                // A failed download closes the dialog and leaves the wifi icon
                                // hidden.
                                @Override
                                public void onError() {
                                    DeviceVersionActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            wifiUpgradeDialog.dismiss();
                                            showToastMessage("下载失败");
                                        }
                                    });
                                }
                            });
                }
            });
        }
        if (!wifiUpgradeDialog.isShowing()) {
            wifiUpgradeDialog.show();
        }
    }

    /**
     * Used for non-BLE devices; confirming hands the whole list to the presenter.
     */
    public void showWifiUpgradeDialog() {
        if (null == wifiUpgradeDialog) {
            wifiUpgradeDialog = new MessageDialog(this, getString(R.string.firmware_upgrade) + wifiFirmwareInfo
                    .get(0).version, wifiFirmwareInfo.get(0).descript, getString(R.string.update), true, true);
            wifiUpgradeDialog.setOnSuccessListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The target version is saved before the device reports the result, because
                    // finishWifiUpgrade reads it back from AppDataManager to update the DAO and
                    // the label.
                    wifiUpdateIcon.setVisibility(View.GONE);
                    ((DeviceVersionPresenter) presenter).startFirmwareUpdate2(wifiFirmwareInfo);
                    //更新本地数据
                    AppDataManager.getInstance().saveSoftwareVersion(((DeviceVersionPresenter) presenter).getRosterItem()
                            .LID, wifiFirmwareInfo.get(0).version);
                    // Shows the downloading stage at 0% straight away, before any progress report
                    // arrives.
                    showWifiProgress(9801, 0);
                }
            });
        }
        if (!wifiUpgradeDialog.isShowing()) {
            wifiUpgradeDialog.show();
        }
    }

    /**
     * Responses for any other device LID are ignored.
     */
    @Override
    public void onDownloadResponse(String deviceLid, DownloadResponse downloadResponse) {
        if (((DeviceVersionPresenter) presenter).getRosterItem().LID.equals(deviceLid)) {
            // 98xx codes belong to the wifi module, 198xx codes to the slave device
            switch (downloadResponse.status) {
                // Status 0 ends a wifi upgrade with success and 10000 ends a slave upgrade with
                // success; statuses not listed here change nothing.
                case 0:
                    finishWifiUpgrade(true);
                    break;
                case 9800:
                    showWifiUpgradeFailed();
                    break;
                case 9801:
                case 9802:
                    showWifiProgress(downloadResponse.status, downloadResponse.progress);
                    break;
                case 10000:
                    finishSlaveUpgrade(true);
                    break;
                case 19800:
                    showSlaveUpgradeFailed();
                    break;
                case 19801:
                case 19802:
                    showSlaveProgress(downloadResponse.status, downloadResponse.progress);
                    break;
            }
        }
    }

    /**
     * Shows a version on the wifi row; updateDeviceName uses it for versions reported by the
     * device.
     */
    private void setWifiVersion(String version) {
        wifiVersionText.setText(version);
    }

    /**
     * A null version is ignored. Otherwise the version becomes pendingVersion, which enables the
     * BLE click branch, and it is shown and saved through the presenter.
     */
    @Override
    public void updateDeviceName(String device_lid, String version) {
        if (version != null) {
            //设置当前蓝牙设备版本
            pendingVersion = version;
            sLogger.d("version:" + pendingVersion);
            setWifiVersion(pendingVersion);
            //更新数据库
            ((DeviceVersionPresenter) presenter).saveFirmwareVersion(device_lid, pendingVersion);
        }
    }

    /**
     * The task id is ignored; every task progress is shown as the wifi upgrading stage.
     */
    @Override
    public void showTaskProgress(String taskId, int progress) {
        showWifiProgress(9802, progress);
    }

    /**
     * Any task result counts as a successful wifi upgrade.
     */
    @Override
    public void showTaskResult(String s) {
        finishWifiUpgrade(true);
    }

    /**
     * Shows the generic failure toast, then the exception's own message.
     */
    @Override
    public void showTaskError(String s, LinkusException e) {
        showWifiUpgradeFailed();
        showToastMessage(e.getMessage());
    }
}
