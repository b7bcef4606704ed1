/*
 * Base for dialogs centred on screen whose window width is 85% of the display's shorter edge. They
 * can be cancelled with back but not by touching outside.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.brisario.viewcommon.dialog.ActivityDialog;

/**
 * 宽度为屏幕短边85%的消息类型的dialog基类
 */
public class FullWidthDialog extends ActivityDialog {

    private final Activity activity;

    public FullWidthDialog(@NonNull Activity activity, int themeResId) {
        super(activity, themeResId);
        this.activity = activity;
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (null != window) {
            final WindowManager.LayoutParams wmlp = window.getAttributes();
            final Resources res = activity.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            //dialog宽度设为屏幕短边的85%
            wmlp.width = (int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.85);
            window.setGravity(getGravity());
            window.setAttributes(wmlp);
        }
    }

    /**
     * Subclasses override this to place the window elsewhere. It is read in onCreate, before the
     * window is first displayed.
     */
    protected int getGravity() {
        return Gravity.CENTER;
    }
}
