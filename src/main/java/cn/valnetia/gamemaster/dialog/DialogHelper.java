/*
 * Builds and immediately shows a single-button MainPageDialog from string resource ids. The cancel
 * button is never bound, so show() hides it if its layout leaves it unclickable.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 弹窗辅助
 */
public class DialogHelper {

    public static void showMessageDialog(Activity activity, int titleRes, int contentRes, int btnTextRes, DialogInterface.OnClickListener listener) {
        MainPageDialog dialog = new MainPageDialog(activity);
        dialog.setTitle(titleRes);
        dialog.setMessageResource(contentRes);
        dialog.setPositiveButtonRes(btnTextRes, listener);
        dialog.show();
    }
}
