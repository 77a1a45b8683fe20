/*
 * Collects a newly added device's nickname, serial number and avatar and hands them to
 * DeviceNamePresenter, for the device named by the "device_lid" extra. The serial can be typed or
 * scanned; a scan comes back through onActivityResult with request code 14 and is used only if
 * SerialValidator accepts it. Avatar changes arrive as AvatarEvents on the app EventBus and only
 * set a flag that the save check reads. When the presenter calls showStatusPending, the screen
 * opens the home tab and then the device detail and finishes; skip goes home without saving.
 */
package net.alnetro.lexy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.event.AvatarEvent;
import net.alnetro.lexy.event.EventBus;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.ControlStatusView;
import net.alnetro.lexy.mvp.presenter.DeviceNamePresenter;
import net.alnetro.lexy.store.SerialValidator;
import net.alnetro.linkus.sdk.LinkusLogger;

import rx.functions.Action1;

public class DeviceFillActivity extends VCardActivity implements ControlStatusView {

    private static LinkusLogger logger = LinkusLogger.getLogger(DeviceFillActivity.class.getSimpleName());
    public Button photoButton;
    private TextView explainView;
    private EditText nicknameInput;
    private TextView skipView;
    private TextView groupNameView;
    private EditText barcodeInput;
    private Button saveButton;
    private ImageView codeImage;
    /**
     * Set only by the AvatarEvent subscription; true alone is enough to allow saving with both
     * text fields empty.
     */
    private boolean avatarChanged = false;

    @Override
    public BasePresenter createPresenter() {
        return initPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_fill);
        super.initTitleBar();
        setTitleText(R.string.device_info);
        super.initViews();
        // With back hidden, the user leaves through save or skip.
        super.hideBackButton();
        setupViews();
        addSubscription(
                EventBus.getInstance()
                        .observe(AvatarEvent.class)
                        .subscribe(new Action1() {
                            @Override
                            public void call(Object o) {
                                onAvatarEvent((AvatarEvent) o);
                            }

                            public void onAvatarEvent(AvatarEvent event) {
                                // Copied from each event, so a later event with isChange false
                                // clears the flag again.
                                avatarChanged = event.isChange;
                            }
                        })
        );

    }

    public DeviceNamePresenter initPresenter() {
        // getStringExtra returns null when no "device_lid" extra is given.
        return new DeviceNamePresenter(getIntent().getStringExtra("device_lid"));
    }

    @Override
    protected BaseView getView() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan with request code 14 is handled. A cancelled or rejected scan
        // leaves the typed serial unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 14:
                    logger.i("zXing scan result: " + data.getStringExtra("result"));
                    String input = data.getStringExtra("result");
                    if (SerialValidator.isValidSerial(input)) {
                        barcodeInput.setText(input);
                    } else {
                        showToast(R.string.invalid_barcode);
                    }
                    break;
            }
        }
    }

    private void setupViews() {
        photoButton = (Button) findViewById(R.id.btn_photo);
        explainView = (TextView) findViewById(R.id.device_fill_explain);
        explainView.setText(getString(R.string.plz_complete_device_profile));
        nicknameInput = (EditText) findViewById(R.id.nickname);
        nicknameInput.setText(null);
        skipView = (TextView) findViewById(R.id.tv_skip);
        barcodeInput = (EditText) findViewById(R.id.barcode);
        barcodeInput.setOnClickListener(clickListener);
        skipView.setOnClickListener(clickListener);
        barcodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // For robot cleaners, focusing the serial field starts a scan at once; other
                // devices type it or tap the code icon.
                if (hasFocus && ((DeviceNamePresenter) presenter).getRosterItem().isRobotCleanerDevice()) {
                    scanBarCode(14);
                }
            }
        });
        codeImage = (ImageView) findViewById(R.id.ic_code);
        codeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanBarCode(14);
            }
        });
        groupNameView = (TextView) findViewById(R.id.group_name);
        saveButton = (Button) findViewById(R.id.btn_save);
        photoButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        // The nickname is capped at 16 characters; the filter truncates longer input.
        InputFilter input = new InputFilter.LengthFilter(16);
        nicknameInput.setFilters(new InputFilter[]{input});
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_photo:
                    showAvatarMenu();
                    break;
                case R.id.btn_save:
                    // A non-empty serial that fails validation aborts the save with a toast.
                    boolean nicknameValid = !nicknameInput.getText().toString().isEmpty();
                    boolean serialValid = false;
                    if (!barcodeInput.getText().toString().isEmpty()) {
                        serialValid = SerialValidator.isValidSerial(barcodeInput.getText().toString());
                        if (!serialValid) {
                            showToast(R.string.invalid_barcode);
                            break;
                        }
                    }
                    // Saving needs at least one change: a changed avatar, a nickname or a valid
                    // serial. For example, both fields empty with the avatar unchanged gives the
                    // invalid_roster_info toast.
                    if (avatarChanged || nicknameValid || serialValid) {
                        ((DeviceNamePresenter) presenter).saveDeviceInfo(barcodeInput.getText().toString(), nicknameInput.getText().toString());
                    } else {
                        showToast(R.string.invalid_roster_info);
                    }
                    break;
                case R.id.tv_skip:
                    // Skip goes to the home tab and finishes without saving anything.
                    Intent intent = new Intent(DeviceFillActivity.this, HomeTabActivity.class);
                    openActivity(intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    public void showStatusPending() {
        // Setting RESULT_OK before finishing lets the caller see success. The detail screen opens
        // after home so it sits on top, with HomeTabActivity given as its source.
        setResult(RESULT_OK);
        openActivity(new Intent(DeviceFillActivity.this, HomeTabActivity.class));
        openDeviceDetail(((DeviceNamePresenter) presenter).getRosterItem(), HomeTabActivity.class);
        finish();
    }
}
