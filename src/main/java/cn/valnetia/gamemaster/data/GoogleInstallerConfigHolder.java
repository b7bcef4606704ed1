/*
 * Caches one GoogleInstallerConfig built from the shared sundry config and reports whether it has
 * a download URL that UiHelper accepts.
 */
package cn.valnetia.gamemaster.data;

import androidx.annotation.NonNull;

import cn.valnetia.gamemaster.util.UiHelper;
import com.dalvolin.common.data.GoogleInstallerConfig;

public class GoogleInstallerConfigHolder {

    private static final GoogleInstallerConfigHolder INSTANCE = new GoogleInstallerConfigHolder();

    /**
     * Null until reload() runs, so before then getConfig returns null and hasValidConfig returns
     * false.
     */
    private GoogleInstallerConfig config;

    private GoogleInstallerConfigHolder() {
    }

    @NonNull
    public static GoogleInstallerConfigHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Rebuilds from the current SundryConfigLoader state. Call it again after that config changes
     * to pick up the new values.
     */
    public void reload() {
        this.config = SundryConfigLoader.buildGoogleInstallerConfig();
    }

    public GoogleInstallerConfig getConfig() {
        return config;
    }

    public boolean hasValidConfig() {
        return (config != null && UiHelper.isValidUrl(config.getDownloadUrl()));
    }
}
