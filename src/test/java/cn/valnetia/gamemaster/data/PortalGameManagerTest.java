/*
 * Drives PortalGameManager's list fetch against a local GatewayServer and checks what reaches the
 * registered EventDispatcher listener and what the manager holds afterwards. Each test points the
 * "dreambox.gateway" system property at a gateway and resets the singletons, so every fetch starts
 * with no list in memory. The fetch helper clears the last event, starts the fetch and runs the
 * main looper until a listener callback records a new one. The cached-list test also replaces the
 * network monitor and switches the network, and it restores Wi-Fi before its last fetch.
 */
package cn.valnetia.gamemaster.data;

import android.net.ConnectivityManager;

import cn.valnetia.gamemaster.ProcessState;
import cn.valnetia.gamemaster.bean.DisplayGame;

import com.brisario.viewcommon.util.FileDirs;
import com.dalvolin.common.net.NetworkMonitor;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubs.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue 3 jobs: PortalGameManager fetches the game list through PortalGameRequest from the gateway
 * replacement and reports to the library and history tabs through EventDispatcher.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalGameManagerTest {

    /**
     * Started once for the class and shared by every test; setUp and tearDown set the gateway
     * property back to it, so a test that points the property at another gateway does not leave it
     * there for the next test.
     */
    private static GatewayServer gateway;

    /** Last EventDispatcher event: "loaded", "failed:CODE", "network" or "empty". */
    private String event;

    /**
     * Records each callback as one string so that a test compares a single value; onLoadFinished
     * is recorded as "network", which is what an offline fetch with no cache file produces.
     */
    private final EventDispatcher.EventListener listener = new EventDispatcher.EventListener() {
        @Override
        public void onLoadSucceeded() {
            event = "loaded";
        }

        @Override
        public void onLoadFailed(int status) {
            event = "failed:" + status;
        }

        @Override
        public void onLoadEmpty() {
            event = "empty";
        }

        @Override
        public void onLoadFinished() {
            event = "network";
        }
    };

    @BeforeClass
    public static void startGateway() {
        gateway = GatewayServer.start(null);
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("dreambox.gateway", gateway.baseUrl());
        // Drops the previous test's manager and preferences, so the first fetch of each test
        // starts from an empty list.
        ProcessState.resetSingletons();
        EventDispatcher.getInstance().add(listener);
        // Runs the main looper until the monitor reports a connection, so every test's first fetch
        // starts online.
        ProcessState.waitFor(() -> NetworkMonitor.peekInstance().isConnected());
    }

    @After
    public void tearDown() throws Exception {
        EventDispatcher.getInstance().remove(listener);
        // Restored here as well, because a test that switched gateways may have failed an
        // assertion before it could set the property back.
        System.setProperty("dreambox.gateway", gateway.baseUrl());
        // Stops the download, pool and analytics work this test's Application started, before
        // Robolectric tears that Application down.
        ProcessState.endApp();
    }

    /**
     * Clears the event first, so a callback left over from an earlier fetch cannot satisfy the
     * wait; waitFor fails after 10 s if no callback arrives.
     */
    private String fetch() throws Exception {
        event = null;
        PortalGameManager.getInstance().fetchPortalGames();
        ProcessState.waitFor(() -> event != null);
        return event;
    }

    /**
     * Keeps list order, so filtering and ordering can be asserted as one list of names.
     */
    private static List<String> packages(List<DisplayGame> games) {
        List<String> names = new ArrayList<>();
        for (DisplayGame game : games) {
            names.add(game.getPackageName());
        }
        return names;
    }

    @Test
    public void libraryLoadsDreamBoxGamesInServerOrder() throws Exception {
        assertEquals("loaded", fetch());
        List<DisplayGame> games = PortalGameManager.getInstance().getTopGames(20);
        // Chess Club lacks the dream-box bit
        assertEquals(List.of("com.stubgames.skyrunner", "com.stubgames.dragonisle", "com.stubgames.pixelfarm"),
                packages(games));
        // Nothing is installed or downloaded in a fresh test, so the first game is still offered
        // for download.
        assertEquals(DisplayGame.GameStatus.DOWNLOAD, games.get(0).getGameStatus());
        assertEquals(12, games.get(1).getDownloadAccelGame().getVersionCode());
    }

    @Test
    public void gamesWithoutPackageOrValidUrlAreLeftOut() throws Exception {
        // The temporary directory is the second gateway's file root and holds only games.json; the
        // ${base} URLs are expected to yield valid addresses, unlike "not a url".
        Path dir = Files.createTempDirectory("gateway");
        // The three %s fill the label, the raw JSON value of packageName (a quoted string or the
        // literal null) and the package URL; every entry has bitFlag 1024, as the portal games in
        // the rules test do.
        String game = "{\"appLabel\":\"%s\",\"packageName\":%s,\"bitFlag\":1024,\"pkg\":{\"url\":\"%s\",\"verCode\":1}}";
        String games = "[" + String.format(game, "B", "\"pkg.b\"", "${base}/files/b.apk") + ","
                + String.format(game, "NoUrl", "\"pkg.nourl\"", "not a url") + ","
                + String.format(game, "NoPackage", "null", "${base}/files/c.apk") + ","
                + String.format(game, "A", "\"pkg.a\"", "${base}/files/a.apk") + "]";
        Files.write(dir.resolve("games.json"), games.getBytes(StandardCharsets.UTF_8));
        GatewayServer other = GatewayServer.start(dir);
        try {
            System.setProperty("dreambox.gateway", other.baseUrl());
            assertEquals("loaded", fetch());
            // Only B and A remain, in file order: NoUrl is left out for its URL and NoPackage for
            // its null package name.
            assertEquals(List.of("pkg.b", "pkg.a"), packages(PortalGameManager.getInstance().getAllPortalGames()));
        } finally {
            other.stop();
        }
    }

    @Test
    public void gatewayDownShowsCachedListElseServiceError() throws Exception {
        // This first fetch reaches the live gateway and writes the cache file that the later
        // fetches fall back to.
        assertEquals("loaded", fetch());
        // Starting and at once stopping a gateway gives a well-formed address that no server
        // answers.
        GatewayServer down = GatewayServer.start(null);
        down.stop();
        System.setProperty("dreambox.gateway", down.baseUrl());

        // With the in-memory list dropped, a "loaded" result with three games can only come from
        // the cache file.
        ProcessState.resetSingletons();
        assertEquals("loaded", fetch());
        assertEquals(3, PortalGameManager.getInstance().getAllPortalGames().size());

        // Offline, the cached list shows too; with no cache it is a network error. The monitor is
        // made for this test's Application: one made for another's hears none of its broadcasts.
        ProcessState.setField(NetworkMonitor.class, null, "sInstance", null);
        // Built after clearing the field, so its receiver belongs to this test's Application;
        // setNetwork waits on peekInstance and would otherwise watch a monitor that never hears
        // the broadcast.
        NetworkMonitor.getInstance(RuntimeEnvironment.getApplication());
        ProcessState.setNetwork(-1);
        ProcessState.resetSingletons();
        assertEquals("loaded", fetch());
        assertEquals(3, PortalGameManager.getInstance().getAllPortalGames().size());
        // Deleting the cached list; the assertion also proves that the first fetch wrote it.
        assertTrue(FileDirs.getFile("DisplayGames").delete());
        ProcessState.resetSingletons();
        assertEquals("network", fetch());
        // Back online with the gateway still down and no cache, the next fetch is expected to be
        // reported as status 500 and leave the list empty.
        ProcessState.setNetwork(ConnectivityManager.TYPE_WIFI);

        ProcessState.resetSingletons();
        assertEquals("failed:500", fetch());
        assertTrue(PortalGameManager.getInstance().isPortalListEmpty());
    }
}
