/*
 * Dialog tied to the Activity passed in. Both show and dismiss first check that Activity and
 * silently skip the call once it is null, finishing or destroyed. Exceptions thrown by the real
 * show or dismiss are caught, so they never propagate to the caller.
 */
package com.brisario.viewcommon.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.brisario.viewcommon.util.ActivityUtil;

/**
 * attach到一个Activity的dialog，Activity已销毁或正在finish时show/dismiss不做任何操作
 */
public class ActivityDialog extends Dialog {

    /**
     * show sets this to null once the Activity is finishing or destroyed, and after that every
     * show and dismiss call returns early.
     */
    private Activity activity;

    public ActivityDialog(Activity context, int themeResId) {
        super(context, themeResId);
        this.activity = context;
    }

    @Override
    public void dismiss() {
        // 如果activity已经被销毁了，直接return
        if (ActivityUtil.isActivityGone(activity)) {
            return;
        }
        if (isShowing()) {
            try {
                super.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void show() {
        if (activity == null) {
            return;
        }

        // activity已被销毁或正在finish时不再弹出，并释放对activity的引用
        if (activity.isDestroyed() || activity.isFinishing()) {
            activity = null;
            return;
        }

        try {
            super.show();
        } catch (Exception e) {
            // 防止闪退
        }
    }
}
