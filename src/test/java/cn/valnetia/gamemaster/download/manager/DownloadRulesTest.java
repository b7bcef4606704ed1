/*
 * Tests download rules without loading a catalog. They cover the DownloaderManager queue,
 * replacement of callbacks in CallbackRegistry, Downloader's error codes and file names, cleanup
 * of old version folders, choice of installer by file type, unpacking of .xapk archives and the
 * Android 11 install-permission check. setUp clears only the download statics and the okdownload
 * singleton, then registers its provider again. Games are built in memory with a download URL on
 * localhost port 1.
 */
package cn.valnetia.gamemaster.download.manager;

import android.app.Application;
import android.os.Build;

import androidx.core.content.FileProvider;

import cn.valnetia.gamemaster.AppStorage;
import cn.valnetia.gamemaster.ProcessState;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DisplayGame.GameStatus;
import cn.valnetia.gamemaster.bean.DownloadAccelGame;
import cn.valnetia.gamemaster.download.DownloadCallback;
import cn.valnetia.gamemaster.download.InstallPermissionHelper;
import cn.valnetia.gamemaster.download.RowTestSupport;
import cn.valnetia.gamemaster.util.ApkZipExtractor;
import cn.valnetia.gamemaster.util.UiHelper;

import com.liulishuo.okdownload.OkDownloadProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the running and pending queues so downloaders from an earlier test do not count
        // against this test's queue.
        for (String name : new String[]{"downloaders", "pendingDownloaders"}) {
            ProcessState.setField(DownloaderManager.class, null, name, null);
        }
        ProcessState.setField(CallbackRegistry.class, null, "callbacks", null);
        ProcessState.setField(FileProvider.class, null, "sCache", new HashMap<>());
        // okdownload's singleton is dropped and its provider registered again, so the library
        // picks up this test's Application context.
        ProcessState.setField(Class.forName("com.liulishuo.okdownload.OkDownload"), null, "singleton", null);
        Robolectric.setupContentProvider(OkDownloadProvider.class);
    }

    private static DisplayGame game(String packageName) {
        // Each name field reuses the package name, and the download URL points at localhost port 1
        // under the package name.
        return new DisplayGame(packageName, packageName, packageName, packageName, "",
                1024, new DownloadAccelGame("http://localhost:1/" + packageName + ".apk", 3, "1.0", 0,
                "0123456789abcdef0123456789abcdef", ""), null, packageName);
    }

    @After
    public void endApp() throws Exception {
        ProcessState.endApp();
    }

    /**
     * With two downloaders already running, the third game is put in the pending list with
     * WAITTINGDOWNLOAD status rather than started.
     */
    @Test
    public void queueHoldsTwoRunningAndMovesStatuses() {
        DisplayGame first = game("p.one");
        DisplayGame second = game("p.two");
        DisplayGame third = game("p.three");
        DownloaderManager.createDownloader(app, first);
        DownloaderManager.createDownloader(app, second);
        DownloaderManager.createDownloader(app, third);
        assertEquals(GameStatus.DOWNLOADING, second.getGameStatus());
        assertEquals(GameStatus.WAITTINGDOWNLOAD, third.getGameStatus());
        assertNull(DownloaderManager.getDownloader("p.three"));
        assertNotNull(DownloaderManager.getPendingDownloader("p.three"));

        DownloaderManager.pauseGame(first);
        assertEquals(GameStatus.DOWNLOAD_PAUSE, first.getGameStatus());
        // After pause and resume, the status reads DOWNLOAD, not DOWNLOADING.
        DownloaderManager.resumeGame(first);
        assertEquals(GameStatus.DOWNLOAD, first.getGameStatus());
        // The waiting game already has its download folder, so it counts as paused.
        DownloaderManager.resolveWaitingStatus(third);
        assertEquals(GameStatus.DOWNLOAD_PAUSE, third.getGameStatus());

        // Cancelling the first game frees a running slot, so startNextPending moves the third game
        // from pending to running.
        DownloaderManager.cancelByPackage("p.one", false);
        DownloaderManager.startNextPending(app);
        assertNull(DownloaderManager.getPendingDownloader("p.three"));
        assertNotNull(DownloaderManager.getDownloader("p.three"));
        assertEquals(GameStatus.DOWNLOADING, third.getGameStatus());
    }

    @Test
    public void registerReplacesTheSamePackageAndSourceOnly() {
        List<String> updated = new ArrayList<>();
        CallbackRegistry.register("p.one|0|library", callback("old", updated));
        CallbackRegistry.register("p.one|1|library", callback("new", updated));
        CallbackRegistry.register("p.one|0|search", callback("search", updated));
        CallbackRegistry.register("p.two|0|library", callback("other", updated));
        CallbackRegistry.dispatchTo("p.one", new Downloader(app, game("p.one")));
        assertEquals(2, updated.size());
        assertTrue(updated.contains("new") && updated.contains("search"));
    }

    private static DownloadCallback callback(String name, List<String> updated) {
        // A dynamic proxy that records its name on onUpdateUi and returns null for every call.
        return (DownloadCallback) Proxy.newProxyInstance(DownloadCallback.class.getClassLoader(),
                new Class<?>[]{DownloadCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onUpdateUi")) {
                        updated.add(name);
                    }
                    return null;
                });
    }

    @Test
    public void errorCodesAndFileNames() {
        assertEquals(51, Downloader.getErrorCode(new ConnectException()));
        assertEquals(52, Downloader.getErrorCode(new ProtocolException()));
        assertEquals(53, Downloader.getErrorCode(new SSLException("")));
        assertEquals(54, Downloader.getErrorCode(new SocketTimeoutException()));
        assertEquals(55, Downloader.getErrorCode(new UnknownHostException()));
        assertEquals(9, Downloader.getErrorCode(new IOException()));
        assertEquals("3_abc_g.apk", Downloader.buildRealFileName("g.apk", 3, "abc"));
        assertEquals("3_g.apk", Downloader.buildRealFileName("g.apk", 3, ""));
        assertEquals("3_abc_g.apk.tmp", Downloader.getTmpFileName("g.apk", 3, "abc"));
    }

    @Test
    public void deleteOldVersionDirsKeepsCurrentVersionAndOtherGames() {
        File root = AppStorage.getApksDir();
        String[] names = {"p.one_download_2", "p.one_update_3", "p.one_download_3", "p.two_download_1"};
        for (String name : names) {
            new File(root, name).mkdirs();
        }
        UiHelper.deleteOldVersionDirs(root, "p.one", 3);
        assertFalse(new File(root, names[0]).exists());
        assertTrue(new File(root, names[1]).exists() && new File(root, names[2]).exists() && new File(root, names[3]).exists());
    }

    @Test
    public void installerChoosesByFileType() throws Exception {
        File dir = new File(AppStorage.getApksDir(), "p.one_download_3");
        dir.mkdirs();
        File apk = new File(dir, "3_g.apk");
        Files.copy(Paths.get("target/stubs/skyrunner.apk"), apk.toPath());
        File other = new File(dir, "3_g.zip");
        Files.copy(apk.toPath(), other.toPath());
        DisplayGame game = game("p.one");

        game.setGameState(new GameInstaller(other), app);
        assertEquals(GameStatus.INSTALL, game.getGameStatus());
        assertNull(shadowOf(app).getNextStartedActivity());
        game.setGameState(new GameInstaller(apk), app);
        assertTrue(shadowOf(app).getNextStartedActivity().getData().getPath().endsWith("3_g.apk"));
    }

    @Test
    public void apkZipExtractorFindsTheApkAndRejectsBrokenZips() throws Exception {
        File dir = new File(AppStorage.getApksDir(), "p.one_download_3");
        dir.mkdirs();
        File xapk = new File(dir, "g.xapk");
        Files.copy(Paths.get("target/stubs/dragonisle.xapk"), xapk.toPath());
        assertEquals("com.stubgames.dragonisle.apk", ApkZipExtractor.unzipAndFindApk(xapk).getName());
        assertFalse(xapk.exists());
        assertTrue(new File(dir, "Android/obb/com.stubgames.dragonisle").isDirectory());

        File broken = new File(dir, "broken.xapk");
        Files.write(broken.toPath(), "not a zip".getBytes());
        try {
            ApkZipExtractor.unzipAndFindApk(broken);
            fail();
        } catch (IOException expected) {
            assertTrue(broken.exists());
        }
    }

    @Test
    public void installPermissionIsNeededFromAndroid11WithoutTheGrant() {
        Robolectric.buildActivity(RowTestSupport.Host.class).setup();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // Permission is needed only on SDK R or later without the grant. Q returns false even
        // without the grant, and R with the grant also returns false.
        assertTrue(helperFor(Build.VERSION_CODES.R).needsInstallPermission());
        assertFalse(helperFor(Build.VERSION_CODES.Q).needsInstallPermission());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertFalse(helperFor(Build.VERSION_CODES.R).needsInstallPermission());
    }

    /**
     * The instance initialiser runs after the superclass constructor, so it overrides the
     * sdkVersion the helper compares against.
     */
    private static InstallPermissionHelper helperFor(int sdk) {
        return new InstallPermissionHelper() {
            {
                sdkVersion = sdk;
            }
        };
    }
}
