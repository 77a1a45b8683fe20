/*
 * Collects a feedback message, a contact email and an optional screenshot, then hands them with
 * the app version to FeedbackPresenter. The device model, OS release and app version are shown on
 * screen from Build and PackageManager. Tapping the image opens an AvatarMenu whose choices start
 * the camera (request 16), open the gallery (request 17) or clear the photo. onActivityResult
 * turns a successful result into photoUri and previews it. Submission happens only after
 * validateInput accepts both text fields.
 */
package net.alnetro.lexy.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.alnetro.lexy.R;
import net.alnetro.lexy.listener.IndexListener;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.presenter.FeedbackPresenter;
import net.alnetro.lexy.view.actionsheet.AvatarMenu;
import net.alnetro.linkus.helper.BitmapUtils;
import net.alnetro.linkus.helper.EmailValidator;
import net.alnetro.linkus.helper.FileUtils;
import net.alnetro.linkus.sdk.LinkusLogger;

/**
 * 页面：意见反馈
 */
public class FeedbackActivity extends BaseActivity implements BaseView{
    private static LinkusLogger logger = LinkusLogger.getLogger(FeedbackActivity.class.getSimpleName());

    private Button submitButton;
    private EditText feedbackEdit;
    private EditText emailEdit;
    private TextView clientInfoView;
    private TextView photoTextView;
    public AvatarMenu photoDialog;

    private ImageView photoView;


    /**
     * Image sent with the feedback, where null means none; only onActivityResult sets it and
     * clearPhoto clears it.
     */
    public Uri photoUri = null;

    /**
     * Where the camera writes its shot; it becomes photoUri only when a picture was taken.
     */
    private Uri cameraUri = null;


    /**
     * Keeps its initial value if the package lookup below fails.
     */
    private String appVersion = "";

    /**
     * Returns a new FeedbackPresenter; the submit handler casts the presenter field to that type.
     */
    @Override
    public BasePresenter createPresenter() {
        return initPresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        initViews();
    }

    public FeedbackPresenter initPresenter(){
        return new FeedbackPresenter();
    }

    /**
     * The activity is its own view, since it implements BaseView.
     */
    @Override
    protected BaseView getView() {
        return this;
    }

    private void initViews(){
        initToolbar();
		setTitleRes(R.string.feedback);

        feedbackEdit = (EditText) findViewById(R.id.edittext);
        emailEdit = (EditText) findViewById(R.id.your_email);
        photoTextView = (TextView) findViewById(R.id.photo_txt);


        photoView = (ImageView) findViewById(R.id.snapshot);
        photoView.setOnClickListener(clickListener);

        submitButton = (Button) findViewById(R.id.submit_feedback);
        submitButton.setOnClickListener(clickListener);

        clientInfoView = (TextView) findViewById(R.id.client_info_txt);
        PackageManager pm = getPackageManager();
        try {
            appVersion = pm.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Fills the client_info template with model, Android release and app version, in that
        // order.
        String clientInfoStr = String.format(getString(R.string.client_info), Build.MODEL, Build.VERSION.RELEASE, appVersion);
        clientInfoView.setText(clientInfoStr);

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.snapshot:
                    // Hide the keyboard first so it does not cover the photo menu.
                    hideKeyboard(v.getWindowToken());
                    showPhotoDialog();
                    break;
                case R.id.submit_feedback:
                    // The photo is optional, so photoUri may still be null here.
                    if (validateInput()) {
                        ((FeedbackPresenter) presenter).sendFeedback(getApplicationContext(), appVersion, feedbackEdit.getText().toString(), emailEdit.getText().toString(), photoUri);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns false with a toast at the first failing check, in this order: empty feedback, empty
     * email, then an address EmailValidator rejects. Empty and malformed email show the same
     * message.
     */
    private Boolean validateInput() {
        if (TextUtils.isEmpty(feedbackEdit.getText().toString())) {
            showToastRes(R.string.input_feedback);
            return false;
        }

        String emailAddress = emailEdit.getText().toString();
        if (emailAddress == null || emailAddress.length() <= 0) {
            showToastRes(R.string.wrong_email_format);
            return false;
        }
        if (!EmailValidator.isEmail(emailAddress)) {
            showToastRes(R.string.wrong_email_format);
            return false;
        }

        return true;
    }

    public void showPhotoDialog() {
        // The menu is built once and reused on later taps; its choices arrive as view ids, not as
        // positions.
        if (photoDialog == null) {
            photoDialog = new AvatarMenu(this, new IndexListener() {

                @Override
                public void onIndexSelected(int index) {
                    switch (index) {
                        case R.id.photograph:
                            openCamera();
                            break;
                        case R.id.from_photo_album:
                            openGallery();
                            break;
                        case R.id.del_btn:
                            clearPhoto();
                            break;
                    }
                }

            }, true);
        }
        photoDialog.show();
    }

    protected void openCamera() {
        String state = Environment.getExternalStorageState();
        // The camera path needs mounted external storage; otherwise only a toast is shown.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            intent.putExtra("orientation", 0);
            ContentValues values = new ContentValues();
            // Inserting empty values creates a new image entry in the media store for the camera
            // to write into.
            cameraUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // Fall back to a file in the app's temp directory when the media store insert fails
            if (cameraUri == null) {
                cameraUri = Uri.withAppendedPath(FileUtils.getTempDir(getApplicationContext()), System.currentTimeMillis() + ".jpg");
            }
            // The camera is told to write to cameraUri, so case 16 takes the image from cameraUri
            // rather than from the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            launchActivityForResult(intent, 16);

        } else {
            showToastRes(R.string.sdcard_noexist);
        }
    }

    protected void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Unlike the camera, this calls startActivityForResult directly; the picked content URI
        // comes back in the result intent.
        startActivityForResult(intent, 17);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results leave photoUri unchanged, so a cancelled camera shot keeps
        // the earlier photo (or none).
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 16:
                    photoUri = cameraUri;
                    showPhoto();
                    break;
                case 17:
                    photoUri = data.getData();
                    showPhoto();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes and previews photoUri. On a decode failure the old preview stays and an error toast
     * appears, while photoUri keeps the new value.
     */
    private void showPhoto() {
        if (photoUri != null) {
            try {
                photoView.setImageBitmap(BitmapUtils.decodeUri(this, photoUri));
                photoTextView.setText(R.string.change_photo);
            } catch (Exception e) {
                e.printStackTrace();
                showToastRes(R.string.photo_get_err);
            }
        }
    }

    /**
     * Drops the attachment and restores the placeholder image and the add-photo label.
     */
    private void clearPhoto() {
        photoUri = null;
        try {
            photoView.setImageResource(R.drawable.btn_photo_normal);
            photoTextView.setText(R.string.add_photo);
        } catch (Exception e) {
            e.printStackTrace();
            showToastRes(R.string.photo_get_err);
        }
    }


}
