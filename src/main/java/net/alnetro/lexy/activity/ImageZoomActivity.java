/*
 * Shows the image named by the intent's data URI in a zoomable view set to cut mode. The toolbar's
 * right button takes the cropped bitmap and, when there is one, returns it encoded under the extra
 * "head_protrait" with RESULT_OK and closes. If decoding or display throws, the error is logged, a
 * toast shown and the screen closed.
 */
package net.alnetro.lexy.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import net.alnetro.lexy.R;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.view.zoomimage.ImageViewTouch;
import net.alnetro.linkus.helper.BitmapUtils;
import net.alnetro.linkus.sdk.LinkusLogger;

/**
 * 图片查看
 */
public class ImageZoomActivity extends BaseActivity {

    private static LinkusLogger logger = LinkusLogger.getLogger(ImageZoomActivity.class.getSimpleName());

    private ImageViewTouch imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagezoom);

        initToolbar();
        super.setToolbarTitle(R.string.crop_iamge);
        super.setRightText(R.string.finish);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bitmap bitmap = null;
                if (imageView != null) {
                    // The listener is set before imageView is assigned, hence the null check; a
                    // null crop leaves the screen open with no result.
                    bitmap = imageView.getCroppedBitmap();
                }
                if (bitmap != null) {
                    Intent data = new Intent();
                    data.putExtra("head_protrait", BitmapUtils.encode(bitmap));
                    setResult(RESULT_OK, data);
                    close();
                }
            }
        });

        imageView = (ImageViewTouch) findViewById(R.id.zoom_view);
        imageView.setCutImageMode(true);
        try {
            Uri imageUri = getIntent().getData();
            Bitmap bitmap = BitmapUtils.decodeUri(ImageZoomActivity.this, imageUri);
            imageView.displayBitmap(bitmap, null, 0.1F, 8F);
        } catch (Exception e) {
            logger.e(e);
            showToastRes(R.string.photo_get_err);
            close();
        }
    }

    /**
     * No presenter or MVP view is used here, so both hooks return null.
     */
    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected BaseView getView() {
        return null;
    }


}
