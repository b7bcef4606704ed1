/*
 * Shows a dialog before installs on devices passing RomUtil's ROM check, unless the no-remind
 * preference is already set. It returns true when the dialog shows, so the caller waits for a
 * choice. The install button calls back with true, while the settings button opens
 * ActivityCloseMIUIOptimize and never calls back. Ticking the box saves the preference at once.
 */
package cn.valnetia.gamemaster.download.manager;

import android.app.Activity;
import android.widget.CompoundButton;

import cn.valnetia.gamemaster.data.AppPreferences;
import cn.valnetia.gamemaster.dialog.CheckBoxDialog;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.ActivityCloseMIUIOptimize;
import cn.valnetia.gamemaster.util.UiHelper;

import com.brisario.viewcommon.util.RomUtil;
import com.dalvolin.dreambox.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class MiuiOptimizeHelper {
    public static boolean showMiuiOptimizeDialog(GameInstaller.InstallCallback installCallback) {
        AtomicBoolean isNoRemind = new AtomicBoolean(false);
        AtomicBoolean isClickConfirm = new AtomicBoolean(false);
        Activity activity = ActivityBase.getTopActivity();
        // 小米手机上弹出关闭MIUI优化的提示
        if (!UiHelper.isActivityDead(activity) && RomUtil.isXiaomi() && !AppPreferences.getInstance().isMiuiOptimizeNoRemind()) {
            CheckBoxDialog dialog = new CheckBoxDialog(activity);
            dialog.setTitle(UiHelper.getStringById(activity, R.string.dialog_close_miui_optimize_title));
            dialog.setContentText(UiHelper.getStringById(activity, R.string.dialog_close_miui_optimize_content));
            dialog.setNoRemind(true, UiHelper.getStringById(activity, R.string.team_dialog_stay_connect_check));
            dialog.setConfirmButton(UiHelper.getStringById(activity, R.string.go_setting), (d, i) -> {
                UiHelper.startActivity(activity, ActivityCloseMIUIOptimize.class);
                isClickConfirm.set(true);
                d.dismiss();
            });
            dialog.setNegativeButton(
                    UiHelper.getStringById(activity, R.string.dialog_close_miui_install),
                    (d, i) -> {
                        if (installCallback != null) {
                            installCallback.callBack(true);
                        }
                        isClickConfirm.set(false);
                        d.dismiss();
                    }
            );

            dialog.setCheckedChangeListener((b, isChecked) -> onNoRemindChanged(isNoRemind, b, isChecked));
            // Touches outside the dialog do not dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Writes the preference on every toggle, so unticking the box before closing undoes it.
     */
    private static void onNoRemindChanged(AtomicBoolean isNoRemind, CompoundButton b, boolean isChecked) {
        AppPreferences.getInstance().setMiuiOptimizeNoRemind(isChecked);
        isNoRemind.set(isChecked);
    }
}
