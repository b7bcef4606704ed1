/*
 * Gives the app one shared upgrade manager, held in a static field that starts as a do-nothing
 * implementation until initialize swaps in the self-hosted one. The self-hosted manager hands
 * version checks to UpgradeChecker, passing the installed version name, version code, channel and
 * a persisted ignore list. A wrapping callback caches each check result. addIgnoredVersion
 * rewrites that cache, and showUpgradeDialog reads it, so a dialog can only appear after a check
 * has delivered a result.
 */
package cn.valnetia.gamemaster.upgrade;

import android.app.Activity;
import android.content.Context;

import cn.valnetia.gamemaster.upgrade.UpgradeData.UpdateInfo;
import cn.valnetia.gamemaster.upgrade.UpgradeData.UpdateItem;
import cn.valnetia.gamemaster.util.UiHelper;
import com.brisario.viewcommon.util.AppChannel;
import com.brisario.viewcommon.util.FileDirs;
import com.brisario.viewcommon.util.IoUtil;
import com.brisario.viewcommon.util.PackageUtil;
import com.dalvolin.common.Logger;
import com.dalvolin.common.io.FileAccessFactory;
import com.dalvolin.common.net.NetworkStateCallback;
import com.dalvolin.common.data.ServiceLocation;

import java.io.File;

/**
 * 升级管理器
 */
public abstract class UpgradeManager {

    /**
     * 获取单例
     */
    public static UpgradeManager getInstance() {
        // Before initialize runs, this returns the no-op manager rather than null, so callers need
        // no null check.
        return instance;
    }

    /**
     * 初始化
     *
     * @param context        {@link Context}
     * @param serverLocation {@link ServiceLocation}
     * @param networkCallback {@link NetworkStateCallback}
     *
     * @see #getInstance()
     */
    public static UpgradeManager initialize(Context context, ServiceLocation serverLocation,
                                            NetworkStateCallback networkCallback) {
        // Each call builds a fresh manager, so any result cached by the previous instance is
        // dropped.
        instance = new SelfUpgradeManager(context, serverLocation, networkCallback);
        return instance;
    }

    public abstract void checkNewVersion(UpgradeChecker.CheckCallback callback);

    public abstract void addIgnoredVersion(UpdateItem newVersion);

    /**
     * 显示升级对话框
     *
     * @return true: 显示了对话框；false: 没有可显示的版本，未显示对话框
     */
    public abstract boolean showUpgradeDialog(Activity activity, boolean includeIgnoredVersion, boolean canIgnore);

    /**
     * The no-op default lets getInstance and its methods be called safely before initialize.
     */
    private static UpgradeManager instance = new NoOpUpgradeManager();

    private static class NoOpUpgradeManager extends UpgradeManager {

        @Override
        public void checkNewVersion(UpgradeChecker.CheckCallback callback) {
            // Answers at once with a null result, so a caller that waits for the callback still
            // gets one.
            if (callback != null) callback.onCheckNewVersionResult(null);
        }

        @Override
        public void addIgnoredVersion(UpdateItem newVersion) {
            // NOP
        }

        @Override
        public boolean showUpgradeDialog(Activity activity, boolean includeIgnoredVersion, boolean canIgnore) {
            // Returns false, which the contract defines as "no dialog shown".
            return false;
        }
    }

    static class SelfUpgradeManager extends UpgradeManager {

        private final ServiceLocation serverLocation;
        private final NetworkStateCallback networkCallback;
        private final IgnoreVersionList ignoreList;
        private final String versionName;
        private final String channel;
        private final int versionCode;

        /**
         * Holds the last check result and stays null until the first callback arrives.
         * VersionCheckCallback and addIgnoredVersion write it, and findNewVersion reads it.
         */
        private UpdateInfo newVersionResult;

        SelfUpgradeManager(Context context, ServiceLocation serverLocation,
                           NetworkStateCallback networkCallback) {
            // Backs the ignore list with the data file named version.ignore.
            File ignoreListStoragePath = FileDirs.getDataFile("version.ignore");
            this.ignoreList = new IgnoreVersionList(FileAccessFactory.forFile(ignoreListStoragePath));
            this.versionName = PackageUtil.getVersionName(context);
            this.versionCode = PackageUtil.getVersionCode(context);
            this.channel = AppChannel.getChannel(context);
            this.networkCallback = networkCallback;
            this.serverLocation = serverLocation;
            this.newVersionResult = null;
            Logger.debug("XmboxUpgrade", String.format("[%s] - ignore local file:%s, ignore list:%s, "
                    + "versionName:%s, versionCode:%s, channel:%s, serverLocation:%s",
                    "SelfUpgrade", ignoreListStoragePath, ignoreList, versionName, versionCode, channel, serverLocation));
        }

        @Override
        public void checkNewVersion(UpgradeChecker.CheckCallback callback) {
            // The wrapper stores the result in newVersionResult before forwarding it to the
            // caller's callback.
            UpgradeChecker.check(serverLocation, networkCallback, ignoreList,
                                 versionName, channel, versionCode,
                                 new VersionCheckCallback(callback));
        }

        @Override
        public void addIgnoredVersion(UpdateItem newVersion) {
            // Writes to the ignore list even when no result is cached; in that case the in-memory
            // state is left untouched.
            this.ignoreList.add(newVersion.versionName, newVersion.versionTag, newVersion.versionCode);
            if (newVersionResult != null) {
                UpdateItem newVer = newVersionResult.newVersion;
                // If the ignored item is the cached new version, the new slot is emptied. For
                // example, a cache of (new=A, ignored=X) becomes (null, A) after ignoring A.
                // Ignoring some other item B gives (A, B).
                if (IoUtil.equalsSafe(newVer, newVersion)) {
                    newVer = null;
                }
                newVersionResult = new UpdateInfo(newVer, newVersion);
            }
        }

        UpdateItem findNewVersion(boolean includeIgnoredVersion) {
            UpdateInfo result = newVersionResult;
            Logger.debug("XmboxUpgrade",
                    String.format("[%s] - findNewVersion:%s, includeIgnore:%s", "SelfUpgrade", result, includeIgnoredVersion));
            if (result == null) {
                return null;
            }
            // A non-ignored new version always wins. An ignored one is returned only on request:
            // with a cache of (null, A), this returns null when includeIgnoredVersion is false and
            // A when it is true.
            if (result.newVersion != null) {
                return result.newVersion;
            }
            if (includeIgnoredVersion) {
                return result.ignoredVersion;
            }
            return null;
        }

        @Override
        public boolean showUpgradeDialog(Activity activity, boolean includeIgnoredVersion, boolean canIgnore) {
            UpdateItem item = findNewVersion(includeIgnoredVersion);
            Logger.debug("XmboxUpgrade",
                    String.format("[%s] - show upgrade dialog of item:%s, includeIgnore:%s, allowIgnore:%s",
                    "SelfUpgrade", item, includeIgnoredVersion, canIgnore));
            if (item == null) {
                return false;
            }
            Context context = UiHelper.getNonNullContext(activity);
            // Reads the installed version code again from the activity's context instead of using
            // the cached field.
            int versionCode = PackageUtil.getVersionCode(context);
            UpgradeDialog.show(activity, versionCode, item.info, item, canIgnore, false);
            return true;
        }

        class VersionCheckCallback implements UpgradeChecker.CheckCallback {

            private final UpgradeChecker.CheckCallback callback;

            VersionCheckCallback(UpgradeChecker.CheckCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onCheckNewVersionResult(UpdateInfo result) {
                // Sets the cache before notifying, so a showUpgradeDialog call made inside the
                // caller's callback sees this result. A null result clears any earlier one.
                newVersionResult = result;
                Logger.debug("XmboxUpgrade", String.format("[%s] - onCheckNewVersionResult:%s", "SelfUpgrade", result));
                if (callback != null) {
                    callback.onCheckNewVersionResult(result);
                }
            }
        }

    }
}
