/*
 * Loads the sundry configuration through the ConfigLoader base class and feeds each key/value pair
 * with a non-empty value into one shared SundryConfig. That same SundryConfig also backs
 * buildGoogleInstallerConfig. When a load finishes, the listeners held by the lazily created
 * SundryConfigNotifier are told about it.
 */
package cn.valnetia.gamemaster.data;

import androidx.annotation.NonNull;

import cn.valnetia.gamemaster.bean.SundryConfig;
import com.brisario.viewcommon.util.StringUtil;
import com.dalvolin.common.ObserverList;
import com.dalvolin.common.data.CancelChecker;
import com.dalvolin.common.data.ConfigLoader;
import com.dalvolin.common.data.GoogleInstallerConfig;

import java.util.List;

public class SundryConfigLoader extends ConfigLoader {

    /**
     * Public, mutable and shared by all loader instances. Parsed values build up here across
     * loads, and a key whose value is empty leaves its earlier setting in place.
     */
    public static SundryConfig sundryConfig = new SundryConfig();

    @Override
    protected void parseItem(String cfgKey, String value) {
        if (StringUtil.isEmpty(value)) {
            return;
        }
        sundryConfig.parse(cfgKey,value);
    }

    @Override
    public void execute(CancelChecker cancelChecker) {
        super.execute(cancelChecker);
    }

    /**
     * Builds a new config from whatever the builder holds at call time. Before the first load,
     * that is the builder's initial state.
     */
    static public GoogleInstallerConfig buildGoogleInstallerConfig() {
        return sundryConfig.googleInstallerConfigBuilder.build();
    }

    /**
     * The success flag is ignored, so listeners are also told after a failed load. They must read
     * the current SundryConfig rather than assume it changed.
     */
    @Override
    protected void onLoadFinished(boolean success) {
        SundryConfigNotifier.getInstance().notifyListeners();
    }

    @Override
    protected String getUrlPath() {
        return "configs/sundry";
    }

    @NonNull
    @Override
    protected String getConfigName() {
        return "sundry-config";
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    public interface SundryConfigListener {
        void onSundryChanged();
    }

    public static class SundryConfigNotifier extends ObserverList<SundryConfigListener> {

        private SundryConfigNotifier() {
        }

        /**
         * Being volatile lets the double-checked creation in getInstance publish a fully built
         * instance to other threads.
         */
        private static volatile SundryConfigNotifier instance = null;

        public static SundryConfigNotifier getInstance() {
            if (instance == null) {
                synchronized (SundryConfigNotifier.class) {
                    if (instance == null) {
                        instance = new SundryConfigNotifier();
                    }
                }
            }
            return instance;
        }

        /**
         * A null snapshot sends nothing. Otherwise listeners are called synchronously on the
         * calling thread.
         */
        public void notifyListeners() {
            final List<SundryConfigListener> list = snapshot();
            if (list != null) {
                for (SundryConfigListener listener : list) {
                    listener.onSundryChanged();
                }
            }
        }
    }
}
