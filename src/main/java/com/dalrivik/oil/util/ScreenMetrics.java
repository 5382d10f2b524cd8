/*
 * Caches screen size and density in static fields for use across the app, and derives zoom and
 * status bar estimates from the density. setMetrics must run with an activity before the size and
 * density getters are useful, because they return 0 until then. getDipToPx only needs the
 * DisplayMetrics object, which init creates and fills once on first use.
 */
package com.dalrivik.oil.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.webkit.WebSettings;

/**
 * 该类专门做移动设备的屏幕信息的统一类。
 *
 */
public class ScreenMetrics {
    /**
     * Shared by all callers; filled once by init and refreshed on each setMetrics call.
     */
    private static DisplayMetrics metrics;
    /**
     * 判断当前是否已经初始化
     */
    public static boolean inited = false;
    /**
     * 屏幕（PX）
     */
    private static int screenWidthPX = 0, screenHeightPX = 0;
    /**
     * DPI。
     */
    private static int densityDpi = 0;
    /**
     * dip值乘以该值得到px值。
     */
    private static float density = 0.0f;

    public static void setMetrics(Activity activity) {
        ScreenMetrics.init(activity);
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidthPX = metrics.widthPixels;
        screenHeightPX = metrics.heightPixels;
        densityDpi = metrics.densityDpi;
        density = metrics.density;
    }

    private static void init(Activity activity) {
        if (metrics == null) {
            metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            AzkHelper.showLog("metrics:" + metrics);
        }
    }

    public static int getScreenWidthPX() {
        return screenWidthPX;
    }

    public static int getScreenHeightPX() {
        return screenHeightPX;
    }

    public static int getDensityDpi() {
        return densityDpi;
    }

    public static float getDensity() {
        return density;
    }

    public static DisplayMetrics getMetrics() {
        return metrics;
    }

    /**
     * 根据当前的DPI获得设定该样式的值
     *
     * @return
     */
    public static WebSettings.ZoomDensity getZoomDensity() {
        // Below 140 dpi gives CLOSE, 140 to 209 gives MEDIUM, and 210 and above gives FAR; 160 dpi
        // is MEDIUM.
        return densityDpi < 140 ? WebSettings.ZoomDensity.CLOSE : (densityDpi < 210) ? WebSettings.ZoomDensity.MEDIUM : WebSettings.ZoomDensity.FAR;
    }

    /**
     * 根据当前的DPI估算statusBar的高度
     *
     * @return
     */
    public static int getStatusBarHeight() {
        WebSettings.ZoomDensity zoomDensity = getZoomDensity();
        // The three fixed values follow the zoom bucket, so 160 dpi gives 25 and 320 dpi gives 38;
        // before setMetrics, densityDpi is 0, which gives 19.
        return zoomDensity == WebSettings.ZoomDensity.CLOSE ? 19 : (zoomDensity == WebSettings.ZoomDensity.MEDIUM ? 25 : 38);
    }

    /**
     * 根据当前设备的屏幕信息，将Dip转换为Px。
     *
     * @param dipValue dip值。
     * @param activity 用于获取屏幕信息的activity
     * @return
     */
    public static float getDipToPx(final float dipValue, Activity activity) {
        init(activity);

        // Multiplies by the cached density, e.g. 10 dip at density 2.0 gives 20.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }


}
