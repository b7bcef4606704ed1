package cn.valnetia.gamemaster;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.valnetia.gamemaster.bean.SundryConfig;
import cn.valnetia.gamemaster.data.AppPreferences;
import cn.valnetia.gamemaster.data.GoogleInstallerConfigHolder;
import cn.valnetia.gamemaster.data.PortalGameManager;
import cn.valnetia.gamemaster.data.SundryConfigLoader;
import cn.valnetia.gamemaster.event.DynamicReceiver;
import cn.valnetia.gamemaster.util.AppForegroundMonitor;

import com.dalvolin.common.net.NetworkMonitor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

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

    public static Object staticField(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
