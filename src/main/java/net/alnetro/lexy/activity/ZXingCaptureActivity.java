/*
 * QR scanner screen built on the CaptureActivity base. It adds a title bar with a back button and
 * a button that decodes a QR code from a gallery image. Gallery results and any result passing
 * through handleScanResult have their spaces stripped before the base class handles them. When
 * camera permission is denied, a dialog that is reused across denials offers to open the app's
 * settings, and it is dismissed in onDestroy.
 */
package net.alnetro.lexy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.alnetro.lexy.R;
import net.alnetro.linkus.helper.FileOpener;
import net.alnetro.linkus.helper.UriUtils;
import net.alnetro.linkus.helper.dialog.MessageDialog;
import net.alnetro.linkus.zxing.CaptureActivity;
import net.alnetro.linkus.zxing.QrCodeEncoder;

public class ZXingCaptureActivity extends CaptureActivity {

    public View backButton;
    public TextView titleText;
    public View funButton;
    public TextView funText;
    public ImageView funImage;

    private MessageDialog permissionDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated title bar is given to the base class first; bindViews then looks up its
        // views.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.navigate, null);
        super.setTitleBar(layout);
        bindViews(layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (permissionDialog != null)
            permissionDialog.dismiss();
    }

    protected void bindViews(View root) {
        funButton = root.findViewById(R.id.fun_btn);
        titleText = (TextView) root.findViewById(R.id.title);
        funText = (TextView) root.findViewById(R.id.fun_tv);
        funImage = (ImageView) root.findViewById(R.id.fun_img);
        // Unlike the other views, the back button is looked up in the activity's whole view tree
        // rather than in root.
        backButton = this.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText.setText(R.string.scan_device);
        funText.setText(R.string.from_local_image);
        funText.setVisibility(View.VISIBLE);
        funButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openGallery();
            }
        });
    }

    protected void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 17);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the gallery result on request 17 is handled; other codes and cancelled picks do
        // nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 17:
                    // Decode a QR code from the picked image
                    Uri uri = data.getData();
                    String result = null;
                    // Any failure in resolving the path or in decoding leaves result null, which
                    // shows the read-failed toast.
                    try {
                        String filePath = UriUtils.getRealPathFromUri(this, uri);
                        result = QrCodeEncoder.decode(filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (result == null) {
                        Toast.makeText(this, R.string.read_qrcode_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        handleScanResult(result);
                    }
                    break;
            }
        }
    }

    @Override
    public void handleScanResult(String result) {
        // Every space is removed, so "AB 12 CD" reaches the base class as "AB12CD".
        super.handleScanResult(result.replaceAll(" ", ""));
    }

    @Override
    public void onCameraPermissionDenied() {
        super.onCameraPermissionDenied();
        // The dialog is created once, and its confirm button opens this app's settings screen; the
        // isShowing check prevents a second show on repeated denials.
        if (permissionDialog == null) {
            permissionDialog = new MessageDialog(this, getString(R.string.plz_grant_camera_permission), getString(R.string.grant_camera_permission_tips), getString(R.string.grant_permission));
            permissionDialog.setOnSuccessListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FileOpener.openAppSettings(getApplicationContext());
                }
            });
        }

        if (!permissionDialog.isShowing())
            permissionDialog.show();
    }
}
