/*
 * Runs once per process start. It stores the application context for static access, sets up shared
 * monitors and the default service config, starts the sundry config load and a one-time statistics
 * report on pool threads, and tracks living activities. The activity list is guarded by its own
 * monitor and is written only by ActivityTracker. exitApp reads the list to finish every tracked
 * activity before killing the process.
 */
package cn.valnetia.gamemaster;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import cn.valnetia.gamemaster.config.ServiceConfigFactory;
import cn.valnetia.gamemaster.data.PortalGameManager;
import cn.valnetia.gamemaster.data.SundryConfigLoader;
import cn.valnetia.gamemaster.event.DynamicReceiver;
import cn.valnetia.gamemaster.statistic.GameStatistics;
import cn.valnetia.gamemaster.statistic.SensorsStatistics;
import cn.valnetia.gamemaster.util.AppForegroundMonitor;

import com.brisario.viewcommon.util.FileDirs;
import com.dalvolin.common.data.ServiceConfig;
import com.dalvolin.common.net.NetworkMonitor;
import com.dalvolin.common.thread.PoolExecutors;

import java.util.ArrayList;
import java.util.List;

public class AppMain extends Application {

    /**
     * Null until onCreate runs, so getAppContext must not be called from static initializers that
     * run before the Application is created.
     */
    private static Context appContext;

    /**
     * 存活的 Activity，退出应用时逐个 finish
     */
    private static final List<Activity> activities = new ArrayList<>();

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AppPreferences 和 SensorsStatistics 的字段初始化需要 context，必须最先设置
        appContext = getApplicationContext();
        FileDirs.init(this);
        NetworkMonitor.getInstance(this);
        AppForegroundMonitor.getInstance().init(this);
        registerActivityLifecycleCallbacks(new ActivityTracker());
        DynamicReceiver.register(this);

        // The default config is set before either background task is queued, so code run by those
        // tasks that reads ServiceConfig.getDefault() sees it.
        ServiceConfig.setDefault(ServiceConfigFactory.createConfig(this));
        final Context context = this;
        // The listener is registered before the load starts on the next statement, so a completion
        // cannot be missed. The post runs the portal refresh on the main thread whichever thread
        // sends the notification.
        SundryConfigLoader.SundryConfigNotifier.getInstance().add(() -> MainHandler.getInstance()
                .post(() -> PortalGameManager.getInstance().refreshPortalState(context)));
        PoolExecutors.execute("sundry", () -> new SundryConfigLoader().execute(null));

        // 在主线程初始化，与 trackEvent 的缓存队列同一线程
        SensorsStatistics.initSensors(this);
        PoolExecutors.execute("sensors", GameStatistics::reportCompetitiveOnce);
    }

    /**
     * 结束所有 Activity 并杀死进程
     */
    public static void exitApp() {
        List<Activity> copy;
        // Copying under the lock means finish() is called without holding the monitor, and the
        // loop does not iterate a list that onActivityDestroyed may change.
        synchronized (activities) {
            copy = new ArrayList<>(activities);
        }
        for (Activity activity : copy) {
            activity.finish();
        }
        // Called right after the finish requests, so activities may not reach onDestroy before the
        // process dies.
        Process.killProcess(Process.myPid());
    }

    /**
     * Only the create and destroy callbacks matter here: they keep the list equal to the
     * activities that have been created and not yet destroyed.
     */
    private static class ActivityTracker implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (activities) {
                activities.add(activity);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (activities) {
                activities.remove(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
