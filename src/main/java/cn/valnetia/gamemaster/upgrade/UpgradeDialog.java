/*
 * Builds and shows one CheckBoxDialog for an UpdateItem. The confirm button opens item.url through
 * an ACTION_VIEW intent. The checkbox listener records the current state, and the negative button
 * reads it to record the version through UpgradeManager.
 */
package cn.valnetia.gamemaster.upgrade;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.valnetia.gamemaster.dialog.CheckBoxDialog;
import cn.valnetia.gamemaster.upgrade.UpgradeData.UpdateItem;
import cn.valnetia.gamemaster.util.UiHelper;

import com.dalvolin.dreambox.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 升级对话框：新版本号和说明，"立即升级"打开下载地址，"以后再说"；
 * 允许忽略时，勾选"忽略此版本"后点"以后再说"会记住该版本
 */
public class UpgradeDialog {

    /**
     * installedVersionCode and the last argument (always false in the callers) are not used.
     */
    public static void show(Activity activity, int installedVersionCode, String info, UpdateItem item,
                            boolean canIgnore, boolean flag) {
        // A lambda cannot reassign a local variable, so the latest checkbox state is kept in this
        // holder and read when "later" is tapped.
        AtomicBoolean ignoreChecked = new AtomicBoolean(false);
        CheckBoxDialog dialog = new CheckBoxDialog(activity);
        dialog.setTitle(activity.getString(R.string.upgrade_dialog_title, item.versionName));
        dialog.setContentText(info);
        dialog.setNoRemind(canIgnore, activity.getString(R.string.upgrade_dialog_ignore));
        dialog.setCheckedChangeListener((b, isChecked) -> ignoreChecked.set(isChecked));
        dialog.setConfirmButton(activity.getString(R.string.upgrade_dialog_upgrade),
                (d, i) -> UiHelper.startActivitySafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(item.url))));
        dialog.setNegativeButton(activity.getString(R.string.upgrade_dialog_later), (d, i) -> {
            // canIgnore is checked again so that the stored state has no effect when the checkbox
            // is not offered.
            if (canIgnore && ignoreChecked.get()) {
                UpgradeManager.getInstance().addIgnoredVersion(item);
            }
        });
        dialog.show();
    }
}
