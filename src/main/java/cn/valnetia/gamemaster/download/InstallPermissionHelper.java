/*
 * Handles two permission flows for installing games. For the install-unknown-apps permission, an
 * instance weakly holds the top activity and checks the permission. On request it shows a dialog
 * whose continue button opens the system settings page; on Android 13 and above, the next activity
 * resume then offers an app restart if the permission is now granted. For OBB access on Android 12
 * only, static methods check persisted URI grants, and if the obb tree grant is missing they post
 * a dialog that launches the system folder picker.
 */
package cn.valnetia.gamemaster.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.dialog.CenterMessageDialog;
import cn.valnetia.gamemaster.dialog.FullWidthDialog;
import cn.valnetia.gamemaster.dialog.NoTitleContentDialog;
import cn.valnetia.gamemaster.finddreambox.ActivityFindDreamBoxMain;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.util.AppForegroundMonitor;
import cn.valnetia.gamemaster.util.UiHelper;

import com.dalvolin.common.Logger;
import com.dalvolin.dreambox.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class InstallPermissionHelper {

    /**
     * Package named in the settings URI. It is a constant, not read from the running context.
     */
    private static final String XMBOX_PKG_NAME = "com.dalvolin.dreambox";

    protected int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * 弱引用当前的 Activity
     */
    protected WeakReference<Activity> activityRef;

    /**
     * Non-null only while waiting for the resume that follows opening the settings page on Android
     * 13 and above.
     */
    private InstallPermissionCallback callback;

    public InstallPermissionHelper() {
        // The activity is captured at construction, so an instance works with whichever activity
        // was on top when it was created. The weak reference does not keep that activity alive.
        Activity topActivity = ActivityBase.getTopActivity();
        activityRef = new WeakReference<>(topActivity);
    }

    /**
     * 判断是否需要申请应用安装权限，SDK 30 以下不需要
     */
    public boolean needsInstallPermission() {
        // Below Android 11 this always reports that no permission is needed.
        if (sdkVersion < Build.VERSION_CODES.R) {
            return false;
        }

        // If the activity has been collected, canInstall stays true and no permission is
        // requested.
        Activity activity = activityRef.get();
        boolean canInstall = true;

        if (activity != null) {
            canInstall = canInstallFrom(activity);
        }

        return !canInstall;
    }

    protected boolean canInstallFrom(Activity activity) {
        // Before Android 8 there is no per-app install permission check, so installs are treated
        // as allowed.
        if (null == activity || sdkVersion < Build.VERSION_CODES.O) {
            return true;
        }

        return activity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * 请求安装权限，弹出对话框
     */
    public void requestInstallPermission() {
        // Posting with zero delay runs the dialog on the main thread at its next turn instead of
        // inline.
        MainHandler.getInstance().postRunnableDelayed(this::showInstallPermissionDialog, 0L);
    }

    /**
     * 显示权限确认弹窗
     */
    private void showInstallPermissionDialog() {
        Activity activity = activityRef.get();

        // The check happens when the dialog runs, because the activity can change state between
        // posting and running.
        if (UiHelper.isActivityDead(activity)) {
            return;
        }

        CenterMessageDialog dialog = new CenterMessageDialog(activity);
        dialog.setTitle(R.string.dialog_install_Permission_title);
        dialog.setMessageResource(R.string.dialog_install_Permission_content);

        // One listener serves both buttons and tells them apart by button id.
        DialogInterface.OnClickListener listener = this::onInstallPermissionClick;
        dialog.setPositiveButtonRes(R.string.cancel, listener);
        dialog.setNegativeButtonRes(R.string.dialog_install_Permission_button_continue, listener);
        dialog.show();
    }

    private void onInstallPermissionClick(DialogInterface dialog, int buttonId) {
        dialog.dismiss();
        // Only the negative button, which carries the continue label, opens settings; the cancel
        // button on the positive side just closes the dialog.
        if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
            openUnknownSourcesSettings();
        }
    }

    /**
     * 打开畅玩安装未知应用设置界面
     */
    private void openUnknownSourcesSettings() {
        if (sdkVersion < Build.VERSION_CODES.R) {
            return;
        }
        Activity activity = activityRef.get();
        if (null == activity) {
            return;
        }

        // android 13 及以上走这里
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and above a listener is registered before leaving for settings, so the
            // return to the app can be detected. Older versions get no restart prompt.
            callback = new InstallPermissionCallback(this);
            AppForegroundMonitor.getInstance().addListener(callback);
        }

        // Opens the system page that manages this package's permission to install unknown apps.
        Uri packageUri = Uri.parse("package:" + XMBOX_PKG_NAME);
        activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", packageUri));
    }


    /**
     * Xmbox本地安装应用权限前后台变化回调
     *
     * @param activity 当前Activity
     */
    private void onActivityResume(Activity activity) {
        // Runs on the first resume after settings. The restart prompt appears only if the
        // permission is now granted, and the listener is removed either way.
        if (canInstallFrom(activity)) {
            showRestartDialog(activity);
        }

        if (null != callback) {
            AppForegroundMonitor.getInstance().removeListener(callback);
            callback = null;
        }
    }

    /**
     * 显示从新启动应用提示弹窗
     *
     * @param activity 当前Activity
     */
    private static void showRestartDialog(Activity activity) {
        if (UiHelper.isActivityDead(activity)) {
            return;
        }
        NoTitleContentDialog dialog = new NoTitleContentDialog(activity);
        dialog.setMessageResource(R.string.dialog_install_permission_restart_title);
        dialog.setNegativeButtonRes(R.string.dialog_install_permission_restart, (d, which) -> onRestartClick(activity, d, which));
        // Back presses and outside taps cannot dismiss it, so the restart button is its only
        // action.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 点击重启畅玩按钮
     *
     * @param activity 当前 Activity
     * @param dialog   当前 Dialog
     * @param which    那个action
     */
    private static void onRestartClick(Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        UiHelper.startActivity(activity, ActivityFindDreamBoxMain.class);
        AppMain.exitApp();
    }

    /**
     * 安装权限的回调，用于前后台切换
     */
    private static class InstallPermissionCallback implements AppForegroundMonitor.ForegroundListener {
        /**
         * Cleared after the first resume so the listener no longer holds the helper.
         */
        private InstallPermissionHelper owner;

        public InstallPermissionCallback(InstallPermissionHelper owner) {
            this.owner = owner;
        }

        @Override
        public void onForeground() {
        }

        @Override
        public void onBackground() {
        }

        @Override
        public void onResumed(Activity activity) {
            owner.onActivityResume(activity);
            owner = null;
        }
    }

    /**
     * 判断是否有OBB目录读取权限
     */
    public static boolean hasObbPermission(Context context) {
        List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();

        // Only read grants count, and the URI must match the obb tree string exactly, so a grant
        // on a parent or child folder gives false.
        for (UriPermission persistedUriPermission : list) {
            if (persistedUriPermission.isReadPermission()) {
                String uri = persistedUriPermission.getUri().toString();
                String okUri = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fobb";

                if (uri.equals(okUri)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断是否需要显示OBB权限框
     */
    public static boolean needRequestObbPermission(Activity activity) {
        if (UiHelper.isActivityDead(activity)) {
            Logger.debug("XmboxGameInstall", "needRequestObbPermission ActivityDestroyed");
            return false;
        }

        // Only Android 12 exactly is handled; every other version returns false and shows no
        // dialog.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.S) {
            Logger.debug("XmboxGameInstall", "needRequestObbPermission version not android S");
            return false;
        }

        // The checks run in order: dead activity, version, then existing grant. A true return
        // means the dialog has been posted, not yet shown.
        if (hasObbPermission(AppMain.getAppContext())) {
            Logger.debug("XmboxGameInstall", "needRequestObbPermission Obb permission grant.");
            return false;
        }

        MainHandler.getInstance().post(()-> showObbDialogPost(activity));
        return true;
    }

    private static void showObbDialogPost(Activity activity) {
        showObbDialog(activity);
    }

    /**
     * 显示OBB权限弹窗
     */
    private static void showObbDialog(Activity activity) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            return;
        }

        ObbPermissionDialog dialog = new ObbPermissionDialog(activity);
        dialog.show();
    }

    /**
     * 打开OBB权限开始页面
     */
    private static void requestObbPermission(Activity activity) {
        Logger.debug("XmboxGameInstall", "requestOBBPermission");
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fobb");
        // The picker's result comes back to the activity's onActivityResult with request code 12.
        int requestCode = 0xC;

        openDocumentTree(activity, uri, requestCode);
    }

    private static void openDocumentTree(Activity activity, Uri uri, int request) {
        try {
            // When the tree DocumentFile can be built, its URI is set as the initial location so
            // the picker opens at the obb folder.
            DocumentFile documentFile = DocumentFile.fromTreeUri(activity, uri);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Requests read, write, persistable and prefix grants, so the grant can be made
            // persistable and cover the whole subtree.
            int flag = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
            intent.setFlags(flag);

            if (documentFile != null) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, documentFile.getUri());
            }

            activity.startActivityForResult(intent, request);
        } catch (Exception e) {
            // Any failure, such as no activity handling the intent, is logged and ignored, and no
            // dialog or retry follows.
            Logger.error("", "request permission error", e);
        }
    }

    private static class ObbPermissionDialog extends FullWidthDialog {

        public ObbPermissionDialog(Activity activity) {
            super(activity, R.style.AppMainPageDialogTheme);
            this.setContentView(R.layout.dialog_obb_file_install_permission);
            // Go to settings launches the picker and then dismisses the dialog; close only
            // dismisses it.
            findViewById(R.id.button_go_setting).setOnClickListener((view)-> onGoSettingClick(activity, view));
            findViewById(R.id.button_close).setOnClickListener(this::onCloseClick);
        }

        private void onGoSettingClick(Activity activity, View view) {
            InstallPermissionHelper.requestObbPermission(activity);
            dismiss();
        }

        private void onCloseClick(View view) {
            dismiss();
        }

    }
}
