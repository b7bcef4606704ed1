/*
 * Tracks whether any of the app's activities is started, and tells registered listeners when the
 * app comes to the foreground, when it goes to the background, and on each activity resume. A
 * lazily created singleton owns one LifecycleCallbacks, which init registers with the Application.
 * Until init runs, addListener and removeListener do nothing, so listeners must be added after it.
 * The callbacks count started activities and fire on the change from zero to one and on the change
 * back to zero.
 */
package cn.valnetia.gamemaster.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 应用切换到前/后台的监视类。单例模式
 */
public class AppForegroundMonitor {

    /**
     * 切换前/后台状态的监听器
     */
    public interface ForegroundListener {
        void onForeground();        // 进入前台
        void onResumed(Activity activity);         //  resumed 时候调用
        void onBackground();        // 进入后台
    }

    private LifecycleCallbacks lifecycleCallbacks;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AppForegroundMonitor instance;

    private AppForegroundMonitor() {
    }

    public static AppForegroundMonitor getInstance() {
        if (null == instance) {
            synchronized (AppForegroundMonitor.class) {
                if (null == instance) {
                    instance = new AppForegroundMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * 开始监视应用的 Activity，由 Application 调用一次
     */
    public void init(Application app) {
        // Registers at most once; later calls are ignored, even with another Application.
        if (null == lifecycleCallbacks) {
            lifecycleCallbacks = new LifecycleCallbacks();
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * 添加切换前/后台事件的监听器
     *
     * @param listener 监听器
     */
    public void addListener(ForegroundListener listener) {
        if (null != lifecycleCallbacks) {
            lifecycleCallbacks.addListener(listener);
        }
    }

    /**
     * 移除切换前/后台事件的监听器
     *
     * @param listener 之前加入的监听器
     */
    public void removeListener(ForegroundListener listener) {
        if (null != lifecycleCallbacks) {
            lifecycleCallbacks.removeListener(listener);
        }
    }

    ///////////////

    private static class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        private final List<ForegroundListener> listeners = new ArrayList<>();

        /**
         * Activities started but not yet stopped. Example: A starts (1, foreground), B starts (2),
         * A stops (1), B stops (0, background).
         */
        private int startedCount = 0;

        public void addListener(ForegroundListener listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        /**
         * Compares by identity and removes every occurrence, so a listener added twice is dropped
         * entirely.
         */
        public synchronized void removeListener(ForegroundListener listener) {
            synchronized (listeners) {
                Iterator<ForegroundListener> iter = listeners.iterator();
                while (iter.hasNext()) {
                    ForegroundListener candidate = iter.next();
                    if (listener == candidate) {
                        iter.remove();
                    }
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            ++startedCount;
            if (startedCount == 1) {
                // Iterates over a copy, so a listener may add or remove listeners inside its
                // callback without a ConcurrentModificationException.
                List<ForegroundListener> copy = new ArrayList<>(listeners);
                for (ForegroundListener l : copy) {
                    if (null != l) {
                        l.onForeground();
                    }
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            List<ForegroundListener> copy = new ArrayList<>(listeners);
            for (ForegroundListener l : copy) {
                if (null != l) {
                    l.onResumed(activity);
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            --startedCount;
            // A stop with no matching start, such as one for an activity started before init,
            // would make the count negative. Clamping holds it at zero, and the check below then
            // reports background.
            if (startedCount < 0) {
                startedCount = 0;
            }

            if (startedCount == 0) {
                List<ForegroundListener> copy = new ArrayList<>(listeners);
                for (ForegroundListener l : copy) {
                    if (null != l) {
                        l.onBackground();
                    }
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
}
