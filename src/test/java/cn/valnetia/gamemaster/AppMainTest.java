/*
 * Robolectric test that boots the manifest's Application and checks what it starts: a receiver for
 * added packages, the network monitor, the storage directories and foreground tracking. The
 * gateway stub runs once for the whole class. Each test ends the app through ProcessState, so the
 * next test starts clean.
 */
package cn.valnetia.gamemaster;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cn.valnetia.gamemaster.event.DynamicReceiver;
import cn.valnetia.gamemaster.util.AppForegroundMonitor;

import com.brisario.viewcommon.util.FileDirs;
import com.dalvolin.common.net.NetworkMonitor;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 2: the app boots through the manifest's Application and starts what nothing else starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppMainTest {

    private static GatewayServer gateway;

    @BeforeClass
    public static void freshProcess() throws Exception {
        // This runs before Robolectric creates the Application for the test, so the reset process
        // state and the gateway property are already in place when the app boots.
        ProcessState.resetProcess();
        gateway = GatewayServer.start(null);
        System.setProperty("dreambox.gateway", gateway.baseUrl());
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    @After
    public void endApp() throws Exception {
        ProcessState.endApp();
    }

    @Test
    public void bootStartsReceiverNetworkMonitorStorageAndForegroundMonitor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AppMain);
        assertSame(app, AppMain.getAppContext());

        boolean packageReceiver = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Accumulates over every registered receiver and passes if any one is a
            // DynamicReceiver whose filter has ACTION_PACKAGE_ADDED.
            packageReceiver |= wrapper.broadcastReceiver instanceof DynamicReceiver
                    && wrapper.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED);
        }
        assertTrue(packageReceiver);

        NetworkMonitor monitor = NetworkMonitor.peekInstance();
        assertNotNull(monitor);
        // The monitor's connected state is checked through ProcessState.waitFor instead of being
        // asserted at once.
        ProcessState.waitFor(monitor::isConnected);

        File apks = AppStorage.getApksDir();
        assertTrue(apks.isDirectory());
        // Checks that FileDirs resolves the DisplayGames name under the app's internal files
        // directory.
        assertEquals(new File(app.getFilesDir(), "DisplayGames"), FileDirs.getFile("DisplayGames"));

        AtomicBoolean foreground = new AtomicBoolean();
        // Registered before the activity below is built, so that activity's start can reach this
        // listener.
        AppForegroundMonitor.getInstance().addListener(new AppForegroundMonitor.ForegroundListener() {
            @Override
            public void onForeground() {
                foreground.set(true);
            }

            @Override
            public void onResumed(Activity activity) {
            }

            @Override
            public void onBackground() {
            }
        });
        // setup takes the activity through create, start and resume, and onForeground must have
        // reached the listener by the time it returns.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(foreground.get());
    }
}
