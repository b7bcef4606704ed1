package cn.valnetia.gamemaster;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.Looper;

import cn.valnetia.gamemaster.bean.SundryConfig;
import cn.valnetia.gamemaster.data.AppPreferences;
import cn.valnetia.gamemaster.data.GoogleInstallerConfigHolder;
import cn.valnetia.gamemaster.data.PortalGameManager;
import cn.valnetia.gamemaster.data.SundryConfigLoader;
import cn.valnetia.gamemaster.event.DynamicReceiver;
import cn.valnetia.gamemaster.util.AppForegroundMonitor;

import com.dalvolin.common.net.NetworkMonitor;
import com.dalvolin.common.thread.PoolExecutors;
import com.liulishuo.okdownload.OkDownload;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric builds a new Application for each test but keeps static fields for the whole run;
 * these helpers clear the once-per-process state so that a test sees the app as freshly started.
 */
public class ProcessState {

    /**
     * Call from @BeforeClass, before the Application of the next test is created.
     */
    public static void resetProcess() throws Exception {
        setField(DynamicReceiver.class, staticField(DynamicReceiver.class, "instance"), "registered", false);
        setField(NetworkMonitor.class, null, "sInstance", null);
        setField(AppForegroundMonitor.class, null, "instance", null);
        SundryConfigLoader.sundryConfig = new SundryConfig();
        setField(GoogleInstallerConfigHolder.class, GoogleInstallerConfigHolder.getInstance(), "config", null);
        resetSingletons();
    }

    /** The analytics SDK's looper threads, one of each per SDK instance. */
    private static final List<String> SDK_LOOPERS = Arrays.asList("SENSORS_DATA_THREAD",
            "com.sensorsdata.analytics.android.sdk.AnalyticsMessages.Worker");

    /**
     * Call from @After. Robolectric ends each test's Application, but not the threads that it
     * started: a download, the finish step after it, or the analytics SDK, of which each app start
     * makes one more instance, all taking tasks from one static queue. Left running, they meet the
     * next test's app, or a test environment already torn down. This ends that work while the
     * test's context and looper are still there; what it posts to the main looper is never run.
     */
    public static void endApp() throws Exception {
        OkDownload downloads = (OkDownload) staticField(OkDownload.class, "singleton");
        if (downloads != null) {
            downloads.downloadDispatcher().cancelAll();
        }
        for (int i = 0; i < 500 && !appIdle(); i++) {
            Thread.sleep(20);
        }
        assertTrue(appIdle());
        Class<?> sdkApi = SensorsDataAPI.class.getSuperclass();
        Map<?, ?> sdks = (Map<?, ?>) staticField(sdkApi, "sInstanceMap");
        for (Object sdk : new ArrayList<>(sdks.values())) {
            Object queue = field(sdkApi, sdk, "mTrackTaskManagerThread");
            Method stop = queue.getClass().getDeclaredMethod("stop");
            stop.setAccessible(true);
            stop.invoke(queue);
            assertTrue(((ExecutorService) field(queue.getClass(), queue, "mPool")).awaitTermination(10, TimeUnit.SECONDS));
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && SDK_LOOPERS.contains(thread.getName())) {
                ((HandlerThread) thread).quitSafely();
                thread.join(10000);
                assertFalse(thread.isAlive());
            }
        }
        sdks.clear();
    }

    /**
     * Whether no download runs and the app's pool and AsyncTask's have no task, running or queued.
     * Asked twice, 50 ms apart: a task just handed to an idle pool thread counts as neither until
     * that thread takes it up.
     */
    public static boolean appIdle() {
        try {
            OkDownload downloads = (OkDownload) staticField(OkDownload.class, "singleton");
            Object[] pools = {downloads == null ? null : field(downloads.downloadDispatcher().getClass(),
                    downloads.downloadDispatcher(), "executorService"), staticField(PoolExecutors.class, "executor"),
                    AsyncTask.THREAD_POOL_EXECUTOR};
            for (int check = 0; check < 2; check++) {
                Thread.sleep(check * 50);
                for (Object pool : pools) {
                    if (pool != null && ((ThreadPoolExecutor) pool).getActiveCount() + ((ThreadPoolExecutor) pool).getQueue().size() > 0) {
                        return false;
                    }
                }
            }
            return true;
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The portal game list and the settings cache, as at a new start.
     */
    public static void resetSingletons() throws Exception {
        setField(PortalGameManager.class, null, "instance", null);
        setField(PortalGameManager.class, null, "refreshing", false);
        // Built here and swapped in whole: a pool task of the app's start must never find no
        // instance and build one itself while the test ends (the host then never finishes its write).
        Constructor<AppPreferences> fresh = AppPreferences.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        setField(AppPreferences.class, null, "instance", fresh.newInstance());
    }

    /**
     * Makes the network of type (a ConnectivityManager type; -1: none) the active one, tells the
     * app as the system does, and waits until its monitor sees it.
     */
    public static void setNetwork(int type) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        NetworkMonitor monitor = NetworkMonitor.peekInstance();
        waitFor(() -> monitor.isConnected() == (type >= 0) && monitor.isWifi() == (type == ConnectivityManager.TYPE_WIFI));
    }

    /**
     * Runs the main looper until the condition holds (10 s at most), for work done on pool threads.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void setField(Class<?> cls, Object target, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public static Object staticField(Class<?> cls, String name) throws ReflectiveOperationException {
        return field(cls, null, name);
    }

    public static Object field(Class<?> cls, Object target, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
