/*
 * Holds process-wide settings in one lazily created instance. Stored values are copied into fields
 * from a PrefsStore named settings_xmbox and read from those fields afterwards, and setters write
 * back through prefs only when a value changes. Several yes/no options share one long bitmask,
 * commonFlags, which is changed only through updateCommonFlag and applyFlagChange. The search and
 * download histories are each kept as a single delimited string and rebuilt from a list on every
 * add.
 */
package cn.valnetia.gamemaster.data;

import android.text.TextUtils;

import cn.valnetia.gamemaster.AppMain;
import com.brisario.viewcommon.util.StringUtil;
import com.dalvolin.common.util.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AppPreferences {
    /**
     * The volatile field lets the double-checked locking in getInstance publish a fully
     * constructed object to other threads.
     */
    private static volatile AppPreferences instance = null;
    private final PrefsStore prefs = new PrefsStore(AppMain.getAppContext(), "settings_xmbox");
    /**
     * Field initializers run top to bottom before the constructor body, so prefs must be declared
     * above this field, and activated is already loaded when the constructor tests it.
     */
    private boolean activated = prefs.getBoolean("activation", false);
    /**
     * The inner counter reads prefs in its own initializer, so it must be created after prefs.
     */
    private final RetentionCounter retention = new RetentionCounter();
    /**
     * Bits in use are FLAG_2 (2), FLAG_MIUI_OPTIMIZE_NO_REMIND (16) and FLAG_COMPETITIVE_REPORTED
     * (32).
     */
    private long commonFlags = prefs.getLong("common_flag", 0);
    /**
     * Entries are separated by ';', and each stored entry ends with one.
     */
    private String searchHistory;
    /**
     * Entries are separated by ',', with the newest first and a trailing comma.
     */
    private String downloadHistory;
    private boolean hasDownloadFailedNotification;
    private int lastNotificationPermissionRemindDay;
    private boolean appLaunchCountEnabled;
    private int coldLaunchUnLoginDay;
    private int coldLaunchLoginDay;
    private int sensorsCommonParamsDay;
    private int sensorsActiveUnloginDay;

    private static final long FLAG_2 = 2L;
    private static final long FLAG_MIUI_OPTIMIZE_NO_REMIND = 16L;
    private static final long FLAG_COMPETITIVE_REPORTED = 32L;
    private static final String KEY_SEARCH_HISTORY = "key_search_history_content";
    private static final String KEY_DOWNLOAD_HISTORY = "key_download_history_content";
    private static final String KEY_HAS_DOWNLOAD_FAILED_NOTIFICATION = "key_has_download_failed_notification";
    private static final String KEY_LAST_DAY_REMIND_NOTIFICATION_PERMISSION = "key_last_day_remind_notification_permission";
    private static final String KEY_APP_LAUNCH_COUNTS = "key_app_launch_counts";
    private static final String KEY_LAUNCH_COLD_NO_LOGIN = "key_cold_launch_unLogin_day";
    private static final String KEY_LAUNCH_COLD_LOGIN = "key_cold_launch_login_day";
    private static final String KEY_SENSORS_COMMON_PARAMS_ONCE_DAY = "key_sensors_common_params_once_a_day";
    private static final String KEY_SENSORS_ACTIVE_UNLOGIN_DAY = "key_sensors_active_unlogin_day";

    private AppPreferences() {
        // Until activate has run, every construction sets the FLAG_2 bit, and it is written only
        // if it is not already set.
        if (!activated) {
            this.updateCommonFlag(FLAG_2, true);
        }
        searchHistory = prefs.getString(KEY_SEARCH_HISTORY, "");
        hasDownloadFailedNotification = prefs.getBoolean(KEY_HAS_DOWNLOAD_FAILED_NOTIFICATION, false);
        lastNotificationPermissionRemindDay = prefs.getInt(KEY_LAST_DAY_REMIND_NOTIFICATION_PERMISSION, 0);
        appLaunchCountEnabled = prefs.getBoolean(KEY_APP_LAUNCH_COUNTS, true);
        coldLaunchUnLoginDay = prefs.getInt(KEY_LAUNCH_COLD_NO_LOGIN, 0);
        coldLaunchLoginDay = prefs.getInt(KEY_LAUNCH_COLD_LOGIN, 0);
        sensorsCommonParamsDay = prefs.getInt(KEY_SENSORS_COMMON_PARAMS_ONCE_DAY, 0);
        sensorsActiveUnloginDay = prefs.getInt(KEY_SENSORS_ACTIVE_UNLOGIN_DAY, 0);
        downloadHistory = prefs.getString(KEY_DOWNLOAD_HISTORY, "");
    }

    public static AppPreferences getInstance() {
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) {
                    instance = new AppPreferences();
                }
            }
        }
        return instance;
    }

    public void activate() {
        if (!activated) {
            int today = TimeUtils.currentDayNumber();
            retention.setRetentionCount(today);
            activated = true;
            prefs.setValue("activation", true);
        }
    }

    /**
     * This method is synchronized so that the read-modify-write of commonFlags cannot lose a
     * concurrent change. It returns true only when some bit actually changed.
     */
    private synchronized boolean updateCommonFlag(long flag, boolean enable) {
        final long result = applyFlagChange("common_flag", commonFlags, flag, enable);
        if (commonFlags != result) {
            commonFlags = result;
            return true;
        }
        return false;
    }

    /**
     * For example, oldFlags 2 enabling 16 gives 18, and disabling 16 from 18 gives 2 again. An
     * unchanged result is not written.
     */
    private long applyFlagChange(String prefsKey, long oldFlags, long flag, boolean enable) {
        final long result;
        if (enable) {
            result = oldFlags | flag;
        } else {
            result = oldFlags & (~flag);
        }
        if (oldFlags != result) {
            prefs.setValue(prefsKey, result);
        }
        return result;
    }

    public void addSearchHistory(String newData) {
        // Splitting "" yields one empty element, and String.split drops the trailing empty string
        // left by the final ';'.
        List<String> listNew = new ArrayList<>(Arrays.asList(searchHistory.split(";")));
        final int History_Str_Len = 16;
        // The query is shortened before the duplicate check, so a 20-character query becomes its
        // first 15 characters plus "..." (18 characters), and that shortened form is what gets
        // matched.
        if (newData.length() > History_Str_Len) {
            newData = newData.substring(0, History_Str_Len - 1) + "...";
        }
        // An existing entry is moved to the end by shifting each later entry left by one.
        if (listNew.contains(newData)) {//已包含，把最新搜索放在最后
            int length = listNew.size();
            int index = listNew.indexOf(newData);
            for (int i = index; i < length - 1; i++) {
                String data = listNew.get(i + 1);
                listNew.set(i, data);
            }
            listNew.set(length - 1, newData);
        } else {
            listNew.add(newData);
            int size = listNew.size();

            // With ten stored entries, the new one makes eleven, and the oldest entry at index 0
            // is dropped.
            if (size > 10) {//最大只存10条
                listNew.remove(0);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < listNew.size(); i++) {
            String data = listNew.get(i);
            // Skipping empty strings discards the placeholder produced by splitting an empty
            // history.
            if (!TextUtils.isEmpty(data)) {
                builder.append(data + ";");
            }
        }
        searchHistory = builder.toString();
        prefs.setValue(KEY_SEARCH_HISTORY, searchHistory);
    }

    public void clearSearchHistory() {
        searchHistory = "";
        prefs.setValue(KEY_SEARCH_HISTORY, searchHistory);
    }

    public String getSearchHistory() {
        return searchHistory;
    }

    public void addDownloadHistory(String newData) {
        List<String> listStrings = new ArrayList<>(Arrays.asList(this.downloadHistory.split(",")));
        // This list has no size cap. A repeated value has every copy removed and is then
        // reinserted at the front.
        boolean isContain = listStrings.contains(newData);
        if(!isContain) {
            listStrings.add(0, newData);
        } else {
            Iterator<String> iterator = listStrings.iterator();
            while (iterator.hasNext()) {
                if (StringUtil.equals(iterator.next(), newData)) {
                    iterator.remove();
                }
            }
            listStrings.add(0, newData);
        }
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < listStrings.size(); i++) {
            String history = listStrings.get(i);
            if (!TextUtils.isEmpty(history)) {
                builder.append(history + ",");
            }
        }
        this.downloadHistory = builder.toString();
        this.prefs.setValue(KEY_DOWNLOAD_HISTORY, this.downloadHistory);
    }

    /**
     * Returns null, not an empty list, when there is no history, so callers must check for null.
     */
    public List<String> getDownloadHistory() {
        List<String> downloadHistorys = null;
        if(!TextUtils.isEmpty(this.downloadHistory)) {
            // The capacity of 5 is only an initial size, and addAll grows the list as needed.
            downloadHistorys = new ArrayList<>(5);
            downloadHistorys.addAll(Arrays.asList(this.downloadHistory.split(",")));
        }
        return downloadHistorys;
    }

    public void setDownloadFailedNotification(boolean has) {
        if (this.hasDownloadFailedNotification != has) {
            this.hasDownloadFailedNotification = has;
            prefs.setValue(KEY_HAS_DOWNLOAD_FAILED_NOTIFICATION, has);
        }
    }

    /**
     * Only the one matching key is accepted, and any other key is ignored without error.
     */
    public void setSensorsActiveUnloginDay(String key, int day) {
        if(KEY_SENSORS_ACTIVE_UNLOGIN_DAY.equals(key)) {
            if(sensorsActiveUnloginDay != day) {
                sensorsActiveUnloginDay = day;
                this.prefs.setValue(KEY_SENSORS_ACTIVE_UNLOGIN_DAY, day);
            }
        }
    }

    /**
     * Any other key returns 0, which matches the default for a value that was never stored.
     */
    public int getSensorsActiveUnloginDay(String key) {
        if(KEY_SENSORS_ACTIVE_UNLOGIN_DAY.equals(key)) {
            return sensorsActiveUnloginDay;
        }
        return 0;
    }

    public void setMiuiOptimizeNoRemind(boolean noRemind) {
        updateCommonFlag(FLAG_MIUI_OPTIMIZE_NO_REMIND, noRemind);
    }

    public boolean isMiuiOptimizeNoRemind() {
        return (FLAG_MIUI_OPTIMIZE_NO_REMIND & commonFlags) != 0;
    }

    public boolean isCompetitiveReported() {
        return 0 != (FLAG_COMPETITIVE_REPORTED & commonFlags);
    }

    /**
     * The change is one-way, because no method clears this bit.
     */
    public void setCompetitiveReported() {
        updateCommonFlag(FLAG_COMPETITIVE_REPORTED, true);
    }

    public class RetentionCounter {
        /**
         * This initializer runs when the enclosing instance creates its retention field, and it
         * reads through that instance's prefs.
         */
        private int retentionCount = prefs.getInt("retention", 0);

        RetentionCounter() {
        }

        private void saveRetention() {
            prefs.setValue("retention", retentionCount);
        }

        void setRetentionCount(int today) {
            // 只保留低24位
            final int newValue = today & 0xffffff;
            // For example, 0x1234567 masks to 0x234567. It is stored only when it differs from the
            // current count, so a repeat activation on the same day writes nothing.
            if (newValue != retentionCount) {
                retentionCount = newValue;
                saveRetention();
            }
        }
    }

}
