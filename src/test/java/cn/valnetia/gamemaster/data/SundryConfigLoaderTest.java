/*
 * Checks that the sundry config loaded as the Application starts makes PortalGameManager offer an
 * installer game, that installing that package turns its status to INSTALLED, and that the loader
 * falls back to its cache file once the gateway is gone. freshProcess clears the once-per-process
 * state before this class's first Application is built, so the start-up load really runs within
 * this test, and sets the gateway property there for the same reason. With neither gateway nor
 * cache file the loader builds no installer config.
 */
package cn.valnetia.gamemaster.data;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import cn.valnetia.gamemaster.ProcessState;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.SundryConfig;

import com.brisario.viewcommon.util.FileDirs;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 3: the sundry config that AppMain loads at start makes the installer game appear.
 */
@RunWith(RobolectricTestRunner.class)
public class SundryConfigLoaderTest {

    private static GatewayServer gateway;

    @BeforeClass
    public static void freshProcess() throws Exception {
        // Must run before the gateway property is read by the start-up load, which happens as the
        // test's Application is created.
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
    public void startLoadsSundryConfigAndInstallerGameAppears_offlineUsesCache() throws Exception {
        PortalGameManager manager = PortalGameManager.getInstance();
        // The start-up load runs off the main thread; waitFor runs the main looper until the
        // installer game shows up.
        ProcessState.waitFor(() -> manager.getPortalGame() != null);
        DisplayGame installer = manager.getPortalGame();
        assertEquals("com.stubgames.googleinstaller", installer.getPackageName());
        assertEquals("Google Installer", installer.getAppLabel());
        assertEquals(5, installer.getDownloadAccelGame().getVersionCode());
        assertEquals(DisplayGame.GameStatus.DOWNLOAD, installer.getGameStatus());
        // Compared with assertEquals, so the lookup by package must return an equal game, not
        // necessarily the same object.
        assertEquals(installer, manager.getPortalGameByPackage("com.stubgames.googleinstaller"));

        // Once the installer game is installed, a status sync shows it installed
        PackageInfo info = new PackageInfo();
        info.packageName = installer.getPackageName();
        // Version 5 matches the offered version, so the sync gives INSTALLED rather than UPDATE.
        info.versionCode = 5;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = 10100;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Refreshes the installed-app list before the sync, so the package just added by the
        // shadow package manager is in it.
        InstalledAppList.queryInstalledApps(RuntimeEnvironment.getApplication(), false);
        manager.syncGameStatus();
        assertEquals(DisplayGame.GameStatus.INSTALLED, installer.getGameStatus());

        // Offline the cached config is applied, and the load reports failure
        gateway.stop();
        // Cleared so that the next config can only come from this loader's own run.
        SundryConfigLoader.sundryConfig = new SundryConfig();
        Boolean[] success = new Boolean[1];
        // Records the flag passed to onLoadFinished; success is read right after execute, so the
        // test relies on the callback having run by then.
        new SundryConfigLoader() {
            @Override
            protected void onLoadFinished(boolean ok) {
                success[0] = ok;
            }
        }.execute(null);
        assertFalse(success[0]);
        // The URL still names the stopped gateway, so it came from the cache file written by the
        // start-up load.
        assertEquals(gateway.baseUrl() + "/files/googleinstaller.apk",
                SundryConfigLoader.buildGoogleInstallerConfig().getDownloadUrl());

        // With the cache file gone as well, the loader has nothing to apply and no installer
        // config can be built.
        FileDirs.getFile("sundry-config").delete();
        SundryConfigLoader.sundryConfig = new SundryConfig();
        new SundryConfigLoader().execute(null);
        assertNull(SundryConfigLoader.buildGoogleInstallerConfig());
    }
}
