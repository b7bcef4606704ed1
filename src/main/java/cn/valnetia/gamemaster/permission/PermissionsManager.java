/*
 * Requests Android runtime permissions and routes each outcome to PermissionsResultAction
 * callbacks, and also opens the related system settings screens. The singleton reads every
 * Manifest.permission name once, so requested names that are not in that set are reported as
 * NOT_FOUND. requestPermissions registers the callback and reports NOT_FOUND and GRANTED names at
 * once. Below API 23 it also reports DENIED names directly. On later versions it asks the system
 * only for the ungranted names. The host activity must pass the system's answer to
 * onRequestPermissionsResult, which feeds it to the registered callbacks and drops each one once
 * it reports that it is finished. The static helpers open the permission dialog, vendor or
 * standard settings pages, and developer options.
 */
package cn.valnetia.gamemaster.permission;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.valnetia.gamemaster.dialog.MainPageDialog;
import cn.valnetia.gamemaster.util.UiHelper;

import com.brisario.viewcommon.util.RomUtil;
import com.dalvolin.common.Logger;
import com.dalvolin.dreambox.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 运行时权限同意功能
 */
public class PermissionsManager {

    /**
     * Names sent to the system dialog and still awaiting an answer. requestPermissions adds them
     * and onRequestPermissionsResult removes them.
     */
    private final Set<String> requestedPermissions = new HashSet<>(1);
    /**
     * Every public constant name in Manifest.permission, filled once by the constructor. A
     * requested name missing from this set is classed as NOT_FOUND.
     */
    private final Set<String> systemPermissions = new HashSet<>(1);
    /**
     * Callbacks still waiting for results. Each is removed when its onPermissionResult returns
     * true, or directly when nothing needed asking.
     */
    private final List<PermissionsResultAction> callbacks = new ArrayList<>(1);
    private static PermissionsManager instance;

    private PermissionsManager() {
        loadSystemPermissions();
    }

    public static PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    /**
     * 通过反射获取所有的系统权限名称
     */
    private synchronized void loadSystemPermissions() {
        // getFields returns the public fields of Manifest.permission, which are static String
        // constants. Because the fields are static, the argument given to Field.get is ignored.
        Field[] field = Manifest.permission.class.getFields();
        for (Field f : field) {
            String permission = null;
            try {
                permission = (String) f.get("");
            } catch (IllegalAccessException | IllegalArgumentException e) {
                Logger.warn("Xmbox", String.format("[%s] - Could not access field", "PermissionsManager"), e);
            }
            // If reading a field fails, permission is still null here and null is added. HashSet
            // accepts a null element.
            systemPermissions.add(permission);
        }
    }

    /**
     * A null callback is not registered. Otherwise the callback records every requested name as
     * pending, which is how it later knows when all of them have been answered.
     */
    private synchronized void addRequest(final String[] permissions, final PermissionsResultAction callback) {
        if (callback == null) {
            return;
        }
        callback.addPendingPermissions(permissions);
        callbacks.add(callback);
    }

    private synchronized void removeCallback(final PermissionsResultAction callback) {
        final Iterator<PermissionsResultAction> iter = callbacks.iterator();
        while (iter.hasNext()) {
            final PermissionsResultAction action = iter.next();
            // Compares by identity, and also clears any null entries it passes.
            if (action == callback || action == null) {
                iter.remove();
            }
        }
    }

    /**
     * Does nothing without an activity. Some notifications reach the callback synchronously before
     * this returns, and the rest arrive later through onRequestPermissionsResult.
     */
    public synchronized void requestPermissions(final Activity activity, final String[] permissions, final PermissionsResultAction callback) {
        if (activity == null) {
            return;
        }
        addRequest(permissions, callback);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            notifyPermissionsPreM(activity, permissions, callback);
        } else {
            // NOT_FOUND and GRANTED names have already been reported to the callback at this
            // point, so only the names that still need the system dialog come back.
            final List<String> deniedPermissions = collectMissingPermissions(activity, permissions, callback);
            if (deniedPermissions.isEmpty()) {
                // Nothing needs asking, so the callback is dropped. Its completion was already
                // posted by onPermissionStateChanged. For example, with {CAMERA, RECORD_AUDIO}
                // both granted, CAMERA leaves RECORD_AUDIO pending and returns false, then
                // RECORD_AUDIO empties the pending set and posts onAllGranted.
                removeCallback(callback);
            } else {
                final String[] missingPermissions = deniedPermissions.toArray(new String[deniedPermissions.size()]);
                requestedPermissions.addAll(deniedPermissions);
                try {
                    // Request code 1. The result comes back through the activity, which must
                    // forward it to onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(activity, missingPermissions, 0x1);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 系统回调通知结果
     */
    public synchronized void onRequestPermissionsResult(final String[] permissions, final int[] results) {
        // Uses the shorter of the two arrays so that permissions[i] and results[i] both stay in
        // range.
        int count = permissions.length;
        if (results.length < count) {
            count = results.length;
        }
        final Iterator<PermissionsResultAction> iterator = callbacks.iterator();
        // Every registered callback is offered every result, in array order, not only the names it
        // asked for. The first result for which it returns true removes it, and it receives
        // nothing further. For example, with {A, B} pending and results GRANTED then DENIED, A
        // leaves B pending and returns false, then B posts onPermissionFailed(B) and returns true,
        // so the callback is removed.
        while (iterator.hasNext()) {
            final PermissionsResultAction action = iterator.next();
            int i = 0;
            for (; i < count; i++) {
                if (action == null || action.onPermissionResult(permissions[i], results[i])) {
                    iterator.remove();
                    break;
                }
            }
        }
        // Walks the answered names from last to first and clears them from the outstanding set.
        while (count-- > 0) {
            requestedPermissions.remove(permissions[count]);
        }
    }

    /**
     * 6.0以下版本直接回调各权限的当前状态
     */
    private void notifyPermissionsPreM(final Activity activity, final String[] permissions, final PermissionsResultAction callback) {
        for (final String permission : permissions) {
            if (callback == null) {
                continue;
            }
            if (!systemPermissions.contains(permission)) {
                callback.onPermissionStateChanged(permission, PermissionState.NOT_FOUND);
            } else if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionStateChanged(permission, PermissionState.DENIED);
            } else {
                callback.onPermissionStateChanged(permission, PermissionState.GRANTED);
            }
        }
    }

    /**
     * 获取权限状态，发送回调
     *
     * @return 尚未授权的权限
     */
    private List<String> collectMissingPermissions(final Activity activity, final String[] permissions, final PermissionsResultAction action) {
        final List<String> list = new ArrayList<>(permissions.length);
        for (final String permission : permissions) {
            if (!systemPermissions.contains(permission)) {
                if (action != null) {
                    action.onPermissionStateChanged(permission, PermissionState.NOT_FOUND);
                }
            } else if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            } else if (action != null) {
                action.onPermissionStateChanged(permission, PermissionState.GRANTED);
            }
        }
        return list;
    }

    /**
     * 判读权限是否已经拥有
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        if (UiHelper.isMarshmallowOrLater()) {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * 判断读写是否授权
     */
    public static boolean hasStoragePermissions(Context context) {
        // True only when both the write and the read storage permissions are granted.
        return isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && isPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * 系统权限开启提醒
     *
     * @param activity
     * @param useCleanMessage true 显示清理用途文案，false 显示通用权限设置文案
     */
    public static void showPermissionSettingDialog(final Activity activity, boolean useCleanMessage) {
        if (activity == null) {
            return;
        }
        Resources resources = activity.getResources();
        MainPageDialog builder = new MainPageDialog(activity);
        if (useCleanMessage) {
            builder.setTitle(resources.getString(R.string.dialog_about_clean_permission_title));
            builder.setMessage(resources.getString(R.string.dialog_about_clean_permission_message));
        } else {
            builder.setTitle(resources.getString(R.string.dialog_permission_setting_title));
            builder.setMessage(resources.getString(R.string.dialog_permission_setting_message));
        }
        builder.setNegativeButtonRes(R.string.dialog_permission_setting_positive, (dialog, which) -> onSettingsClicked(activity, dialog, which));
        builder.setPositiveButtonRes(R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which));
        // Back dismisses the dialog. Because of the next line, touching outside it does nothing.
        builder.setOnCancelListener(dialog -> dialog.dismiss());
        builder.setCanceledOnTouchOutside(false);
        builder.show();
    }

    private static void onSettingsClicked(final Activity activity, final DialogInterface dialog, final int which) {
        // Passes the application context. openPermissionSettings sets FLAG_ACTIVITY_NEW_TASK,
        // which a non-activity context needs in order to start an activity.
        openPermissionSettings(activity.getApplicationContext());
    }

    private static void onCancelClicked(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    // 打开应用权限设置界面
    public static void openPermissionSettings(Context context) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String packageName = context.getPackageName();
        RomUtil.RomType romType = RomUtil.getRomInfo().type;
        switch (romType) {
            case MIUI:
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
                intent.putExtra("extra_pkgname", "com.dalvolin.dreambox");
                break;
            case OPPO:
                intent.putExtra("packageName", packageName);
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.PermissionManagerActivity"));
                break;
            case FUNTOUCH:
                intent.putExtra("packageName", packageName);
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"));
                break;
            case MX:
                intent.setAction("com.meizu.safe.security.SHOW_APPSEC");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("packageName", packageName);
                break;
            default:
                intent = createAppDetailsIntent(packageName);
                break;
        }
        // If the vendor screen cannot be started, the standard app-details screen is tried next. A
        // failure to start that one is ignored.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                context.startActivity(createAppDetailsIntent(packageName));
            } catch (ActivityNotFoundException ex) {
            }
        }
    }

    /**
     * Opens the system app-details page for pkgName through a package: URI, with
     * FLAG_ACTIVITY_NEW_TASK so that non-activity contexts can start it.
     */
    public static Intent createAppDetailsIntent(String pkgName) {
        return new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                .setData(Uri.parse("package:" + pkgName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static boolean isDevelopmentSettingsEnabled(Context context) {
        // A missing setting reads as 0, which counts as disabled. Any non-zero value counts as
        // enabled.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    /**
     * 跳转到开发者选项
     *
     * @param activity
     */
    public static void openDevelopmentSettings(Activity activity) {
        // Developer options are opened only when the setting is on, first through the standard
        // action and then through the alternative action string. Otherwise a toast explains the
        // steps to the user.
        if (isDevelopmentSettingsEnabled(activity.getApplicationContext())) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
            } catch (Exception e) {
                try {
                    //兼容性处理
                    activity.startActivity(new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
                } catch (Exception exception) {

                }
            }
        } else {
            // 未开启开发者选项时提示用户
            UiHelper.showToastById(R.string.close_miui_optimize_step_toast);
        }
    }

}
