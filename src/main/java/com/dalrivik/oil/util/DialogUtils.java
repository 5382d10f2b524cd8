/*
 * Builds the loading dialog from the rabbit layout and style. A dialog is dismissed only while it
 * is showing.
 */
package com.dalrivik.oil.util;

import android.app.Activity;
import android.app.Dialog;

import com.dalrivik.oil.R;

/**
 * 加载中对话框（小兔子）。
 */
public class DialogUtils {

    /**
     * 创建加载对话框，布局rabbit，样式rabbit_dialog；由调用者show。
     */
    public static Dialog initAZKDialog(Activity activity) {
        Dialog dialog = new Dialog(activity, R.style.rabbit_dialog);
        dialog.setContentView(R.layout.rabbit);
        return dialog;
    }

    /**
     * 对话框正在显示时关闭它，可传入null。
     */
    public static void closeDialog(Dialog dialog) {
        // The isShowing check skips dialogs that are already hidden or were never shown; a null
        // dialog is ignored.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
