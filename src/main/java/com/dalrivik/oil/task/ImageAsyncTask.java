/*
 * Loads one image from the first execute argument in the background, can round its corners, and
 * hands the Bitmap or null to a Callback on the main thread. Setters configure the task before it
 * runs: the PointF is passed to LoadImage, setRounded turns on corner rounding, and setPreExecute
 * supplies a Runnable that runs in onPreExecute.
 */
package com.dalrivik.oil.task;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.text.TextUtils;

import com.dalrivik.oil.R;
import com.dalrivik.oil.image.LoadImage;
import com.dalrivik.oil.util.AzkHelper;

/**
 * <p/>
 * 加载图片，可选圆角处理，结果通过回调返回
 */
public class ImageAsyncTask extends
        BaseAsyncTask<String, Double, Bitmap> {
    private Activity activity;
    private Callback callback;
    private Runnable before;
    private boolean isRounded;
    /**
     * Corner radius; 0 means use the image_loader_round dimension, which is read on first use and
     * stored back here.
     */
    private float rounded;

    private PointF pointF;

    public ImageAsyncTask(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void setPointF(PointF pointF) {
        this.pointF = pointF;
    }

    public void setPreExecute(Runnable run) {
        this.before = run;
    }

    /**
     * 设置是否圆角
     */
    public void setRounded() {
        isRounded = true;
    }

    /**
     * 设置圆角
     *
     * @param r 圆角程度
     */
    public void setRounded(float r) {
        isRounded = true;
        rounded = r;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap;
        try {
            AzkHelper.showLog("ImageAsyncTask doInBackground");
            // Only the first argument is read; an empty or null value yields a null bitmap without
            // any loading.
            String imageThumb = params[0];

            if (TextUtils.isEmpty(imageThumb)) {
                bitmap = null;
            } else {
                Resources resources = activity.getResources();
                LoadImage oLoadImage = new LoadImage(activity, pointF);

                AzkHelper.showLog("isCancelled：" + isCancelled());
                // Checked once before the load, so a task cancelled during getBitmap still
                // finishes the load and the rounding.
                if (isCancelled()) {
                    bitmap = null;
                } else {
                    bitmap = oLoadImage.getBitmap(imageThumb);
                    if (bitmap == null) {
                        bitmap = null;
                    } else {
                        if (isRounded) {
                            if (rounded == 0) {
                                rounded = resources
                                        .getDimension(R.dimen.image_loader_round);
                            }
                            bitmap = oLoadImage
                                    .getRoundedCornerBitmap(bitmap, rounded);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from loading or rounding is logged and turned into a null result, so
            // the callback never receives the exception.
            AzkHelper.showErrorLog(e);
            bitmap = null;
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        AzkHelper.showLog("ImageAsyncTask onPostExecute");
        // The callback gets null for an empty argument, a cancellation before loading, a failed
        // load or an exception.
        callback.handleResult(bitmap);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (before != null) {
            before.run();
        }
    }

    /**
     * 回调函数。
     *
     *
     */
    public static interface Callback {
        public void handleResult(Bitmap bitmap);
    }
}
