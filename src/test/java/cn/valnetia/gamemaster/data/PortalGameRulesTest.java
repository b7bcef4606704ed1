/*
 * Calls PortalGameManager's folder-name and status helpers directly, together with the
 * GoogleInstallerConfig builder and the AppPreferences download history, without any gateway.
 * setUp resets the singletons so each test gets a new manager and empty preferences, and the
 * @After method ends the background work the Application started. Games come from portal(v), an
 * entry offering version v, and installed(v), a record of the app installed at version v; a test
 * merges them into one DisplayGame and reads its status.
 */
package cn.valnetia.gamemaster.data;

import cn.valnetia.gamemaster.ProcessState;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DisplayGame.GameStatus;
import cn.valnetia.gamemaster.bean.DownloadAccelGame;

import com.dalvolin.common.data.GoogleInstallerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Rules the gateway-data jobs rest on: download folder names, the status merge of portal,
 * downloaded and installed versions, the installer config and the download history order.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalGameRulesTest {

    private PortalGameManager manager;

    @Before
    public void setUp() throws Exception {
        ProcessState.resetSingletons();
        manager = PortalGameManager.getInstance();
    }

    /**
     * Package com.g with bitFlag 1024 and a download offering versionCode; the URL and file names
     * are fixed because only the version matters to these rules.
     */
    private static DisplayGame portal(int versionCode) {
        return new DisplayGame("Game", null, null, "com.g", null, 1024,
                new DownloadAccelGame("http://localhost/g.apk", versionCode, "v", 1, "", "g.apk"), null, null);
    }

    /**
     * Asserts all three parts of the DirInfo parsed from a download folder name.
     */
    private void assertDir(String name, String pkg, String action, int version) {
        PortalGameManager.DirInfo info = manager.parseDirName(name);
        assertEquals(pkg, info.packageName);
        assertEquals(action, info.action);
        assertEquals(version, info.apkVersionCode);
    }

    @After
    public void endApp() throws Exception {
        ProcessState.endApp();
    }

    @Test
    public void parseDirName() {
        // A package name with underscores of its own survives intact: com.my_game, action update,
        // version 12.
        assertDir("com.my_game_update_12", "com.my_game", "update", 12);
        assertDir("com.g_download_3", "com.g", "download", 3);
        // A version that is not a number gives an empty package and version 0, with the action
        // still download; a name with no underscore at all gives the same result.
        assertDir("com.g_download_x", "", "download", 0);
        assertDir("nounderscore", "", "download", 0);
    }

    @Test
    public void downloadFolderStatus() {
        DisplayGame game = portal(5);
        // Arguments are the game, package, action, file name, path, file version and a flag that
        // is true throughout; a .tmp file is a partial download, so the pause status follows the
        // action, update giving UPDATE_PAUSE and download DOWNLOAD_PAUSE.
        manager.initGameStatusWithAction(game, "com.g", "update", "g.tmp", "/a/com.g_update_5/g.tmp", 5, true);
        assertEquals(GameStatus.UPDATE_PAUSE, game.getGameStatus());
        manager.initGameStatusWithAction(game, "com.g", "download", "g.tmp", "/a/com.g_download_5/g.tmp", 5, true);
        assertEquals(GameStatus.DOWNLOAD_PAUSE, game.getGameStatus());
        // an older package than the portal offers must be fetched again
        manager.initGameStatusWithAction(game, "com.g", "download", "g.apk", "/a/com.g_download_4/g.apk", 4, true);
        assertEquals(GameStatus.DOWNLOAD, game.getGameStatus());
        // A finished .xapk at the portal version counts as downloaded just as an .apk does, giving
        // INSTALL.
        manager.initGameStatusWithAction(game, "com.g", "download", "g.xapk", "/a/com.g_download_5/g.xapk", 5, true);
        assertEquals(GameStatus.INSTALL, game.getGameStatus());
        // A game already INSTALLED keeps that status even when a package at the portal version
        // sits in its folder.
        game.setGameStatus(GameStatus.INSTALLED);
        manager.initGameStatusWithAction(game, "com.g", "download", "g.apk", "/a/com.g_download_5/g.apk", 5, true);
        assertEquals(GameStatus.INSTALLED, game.getGameStatus());
    }

    @Test
    public void installedStatusMerge() {
        DisplayGame game = portal(5);
        // The installed record is merged into the portal game: installed 4 below portal 5 gives
        // UPDATE, installed 5 equal to it gives INSTALLED.
        manager.rebuildDisplayGame(game, installed(4));
        assertEquals(GameStatus.UPDATE, game.getGameStatus());
        manager.rebuildDisplayGame(game, installed(5));
        assertEquals(GameStatus.INSTALLED, game.getGameStatus());

        // a downloaded package at the portal version waits for install over an older one
        game.setGameStatus(GameStatus.DOWNLOAD);
        manager.initGameStatusWithAction(game, "com.g", "update", "g.apk", "/a/com.g_update_5/g.apk", 5, true);
        manager.rebuildDisplayGame(game, installed(3));
        assertEquals(GameStatus.INSTALL, game.getGameStatus());
        // Installed 6 is newer than both the downloaded and the portal version 5, so INSTALLED
        // wins over INSTALL.
        manager.rebuildDisplayGame(game, installed(6));
        assertEquals(GameStatus.INSTALLED, game.getGameStatus());
    }

    private static DisplayGame installed(int versionCode) {
        // bitFlag -1 and empty URL and names: only the package name and versionCode take part in
        // the merge.
        DisplayGame game = new DisplayGame("Game", null, null, "com.g", null, -1,
                new DownloadAccelGame("", versionCode, "", 0, "", ""), null, null);
        game.setGameStatus(GameStatus.INSTALLED);
        return game;
    }

    @Test
    public void googleInstallerConfigBuild() {
        GoogleInstallerConfig.Builder builder = new GoogleInstallerConfig.Builder();
        // build returns null until label, package, URL and version are all set; with the first
        // three but no versionCode it is still null.
        assertNull(builder.build());
        builder.setAppLabel("Installer").setPackageName("com.installer").setDownloadUrl("http://localhost/i.apk");
        assertNull(builder.build());
        GoogleInstallerConfig config = builder.setVersionCode(5).build();
        assertEquals("com.installer", config.getPackageName());
        assertEquals(5, config.getVersionCode());
        // copyOf gives an equal config with the same hash code, so the set holds one element.
        assertEquals(1, new HashSet<>(List.of(config, GoogleInstallerConfig.copyOf(config))).size());
        // An empty label fails the build even with every other field set.
        assertNull(builder.setAppLabel("").build());
    }

    @Test
    public void downloadHistoryNewestFirst() {
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.addDownloadHistory("a");
        prefs.addDownloadHistory("b");
        prefs.addDownloadHistory("c");
        // Adding "a" again moves it to the front instead of adding a duplicate: a, b, c then a
        // gives a, c, b.
        prefs.addDownloadHistory("a");
        assertEquals(List.of("a", "c", "b"), prefs.getDownloadHistory());
    }
}
