/*
 * Lets tests drive game-list rows inside Robolectric the way the app's list binds them. A local
 * gateway is started once per class. Before each test, process-wide static state is cleared, the
 * okdownload provider is registered, and storage, permissions and Wi-Fi are faked. A host activity
 * is then started and the catalog is fetched until its games load. Subclasses build rows with row,
 * press them with click, read them with label and toasts, and poll with waitUntil, which idles the
 * main looper between checks. SlowLine is a socket server that can hold a download partway, so a
 * test can watch it or reset it.
 */
package cn.valnetia.gamemaster.download;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.valnetia.gamemaster.AppStorage;
import cn.valnetia.gamemaster.ProcessState;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.PortalGameManager;
import cn.valnetia.gamemaster.download.manager.GameInstaller;
import cn.valnetia.gamemaster.event.DynamicReceiver;
import cn.valnetia.gamemaster.permission.PermissionsManager;
import cn.valnetia.gamemaster.finddreambox.GameActionButton;
import cn.valnetia.gamemaster.ui.ActivityBase;

import com.dalvolin.common.net.NetworkMonitor;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.dalvolin.dreambox.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

import stubs.GatewayServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a host activity with game rows bound as GameListAdapter binds them, the gateway
 * replacement, and bounded waits that idle the main looper.
 */
public abstract class RowTestSupport {

    /**
     * An empty concrete ActivityBase for Robolectric to build; setUpApp replaces its content view
     * with an empty FrameLayout.
     */
    public static class Host extends ActivityBase {
    }

    /**
     * Shared by every test in a class: started once in startGateway and stopped once in
     * stopGateway.
     */
    protected static GatewayServer gateway;
    protected Application app;
    protected Host host;

    @BeforeClass
    public static void startGateway() {
        // Started without a directory, unlike serveGames, which passes a folder of rewritten JSON
        // copies.
        gateway = GatewayServer.start(null);
        // Set here as well as in setUpApp so anything reading the property before the first test
        // already finds this server.
        System.setProperty("dreambox.gateway", gateway.baseUrl());
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set again for each test because serveGames in an earlier test may have left the property
        // on its own server.
        System.setProperty("dreambox.gateway", gateway.baseUrl());
        // The app keeps singletons in static fields, which outlive each test's Application.
        ProcessState.resetProcess();
        // Each entry is "class.field" and is split at the last dot. For example,
        // "...download.manager.DownloaderManager.downloaders" yields the class DownloaderManager
        // and the field downloaders, which is then set to null.
        for (String name : new String[]{"com.liulishuo.okdownload.OkDownload.singleton",
                "cn.valnetia.gamemaster.notification.DownloadNotifier.instance",
                "cn.valnetia.gamemaster.apksinstaller.installer2.impl.InstallManager.instance",
                "cn.valnetia.gamemaster.download.manager.DownloaderManager.downloaders",
                "cn.valnetia.gamemaster.download.manager.DownloaderManager.pendingDownloaders",
                "cn.valnetia.gamemaster.download.manager.CallbackRegistry.callbacks"}) {
            int dot = name.lastIndexOf('.');
            ProcessState.setField(Class.forName(name.substring(0, dot)), null, name.substring(dot + 1), null);
        }
        // FileProvider keeps its path strategies in this static cache. A fresh map makes them
        // rebuild against this test's Application.
        ProcessState.setField(FileProvider.class, null, "sCache", new HashMap<>());
        DynamicReceiver.register(app);
        // Robolectric creates no manifest provider by itself; okdownload takes its context from this one.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        // Reports 100000 total, free and available blocks for the apks folder, so space checks on
        // it find room.
        ShadowStatFs.registerStats(AppStorage.getApksDir(), 100000, 100000, 100000);
        ProcessState.setField(PermissionsManager.class, null, "instance", null);
        NetworkMonitor.getInstance(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Installs are allowed by default; tests that need the permission dialog turn this off
        // again.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ProcessState.setNetwork(ConnectivityManager.TYPE_WIFI);
        // setup() runs the activity through create, start and resume before the test uses it as
        // the host for rows and dialogs.
        host = Robolectric.buildActivity(Host.class).setup().get();
        host.setContentView(new FrameLayout(host));
        PortalGameManager.getInstance().fetchPortalGames();
        // The catalog loads asynchronously, so this polls for up to about 30 s until the skyrunner
        // package appears.
        waitUntil(() -> game("com.stubgames.skyrunner") != null);
    }

    @After
    public void endApp() throws Exception {
        ProcessState.endApp();
    }

    /** Serves the game list with one text replaced from a second gateway, and loads it. */
    protected GatewayServer serveGames(String from, String to) throws Exception {
        // Copies the three JSON files from stubs/gateway into a temp folder, replacing every
        // occurrence of from with to. For example, from "1.0" and to "2.0" change every "1.0" in
        // all three files.
        Path dir = Files.createTempDirectory("gateway");
        for (String name : new String[]{"games.json", "sundry.json", "upgrade.json"}) {
            String data = new String(Files.readAllBytes(Paths.get("stubs/gateway", name)), StandardCharsets.UTF_8);
            Files.write(dir.resolve(name), data.replace(from, to).getBytes(StandardCharsets.UTF_8));
        }
        // The returned server is not stopped by this class; stopGateway stops only the shared
        // gateway.
        GatewayServer server = GatewayServer.start(dir);
        System.setProperty("dreambox.gateway", server.baseUrl());
        // Singletons are reset before the fetch so the catalog below is loaded again from the new
        // server.
        ProcessState.resetSingletons();
        PortalGameManager.getInstance().fetchPortalGames();
        waitUntil(() -> game("com.stubgames.skyrunner") != null);
        return server;
    }

    /**
     * Linear search of the loaded catalog. It returns null while the package is not listed yet,
     * which the waitUntil conditions rely on.
     */
    protected DisplayGame game(String packageName) {
        for (DisplayGame game : PortalGameManager.getInstance().getAllPortalGames()) {
            if (game.getPackageName().equals(packageName)) {
                return game;
            }
        }
        return null;
    }

    /** A row button bound the way GameListAdapter binds it. */
    protected GameActionButton row(DisplayGame game) {
        // The button is added under android.R.id.content so it sits in the host's view tree. It is
        // registered with InstallListenerHub so install events reach it, and it uses the source
        // "library" as the list does.
        GameActionButton button = new GameActionButton(host, null);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(button);
        GameInstaller.InstallListenerHub.getInstance().add(button);
        button.bindActivity(host, "library");
        bind(button, game);
        return button;
    }

    /**
     * onButtonUpdated rebinds the same game, so after each update the button reads the game's
     * current status again; action clicks are ignored.
     */
    private static void bind(GameActionButton button, DisplayGame game) {
        button.bindData(game.getUniqueId(), game, "library", new GameActionButton.ButtonCallback() {
            @Override
            public void onActionClicked(String actionType, DisplayGame game) {
            }

            @Override
            public void onButtonUpdated() {
                bind(button, game);
            }
        });
    }

    protected static void click(GameActionButton row) {
        row.findViewById(R.id.tv_action_button).performClick();
        // Idling runs the work the click posted to the main looper, so the test sees its effects
        // right after click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String label(GameActionButton row) {
        View button = row.findViewById(R.id.tv_action_button);
        // Returns "" when the action button is GONE or INVISIBLE, so tests can compare labels
        // without checking visibility.
        return button.getVisibility() == View.VISIBLE ? ((TextView) button).getText().toString() : "";
    }

    protected String text(int resId) {
        return app.getString(resId);
    }

    protected static File downloadDir(DisplayGame game) {
        // For example, package com.x with version code 3 gives <apks folder>/com.x_download_3.
        return new File(AppStorage.getApksDir(), game.getPackageName() + "_download_"
                + game.getDownloadAccelGame().getVersionCode());
    }

    /** Texts of every toast shown so far. */
    protected static String toasts() {
        // Toasts with a custom view are read from R.id.toast_text. A toast without a view is
        // reported with the text of the latest toast.
        StringBuilder texts = new StringBuilder();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.append(toast.getView() == null ? ShadowToast.getTextOfLatestToast()
                    : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText()).append('\n');
        }
        return texts.toString();
    }

    /**
     * A line to one game file over plain sockets, as the gateway answers (ranged GETs): each answer
     * sends the file's bytes before {@code holdAt} at once, then the rest once {@link #release} is
     * called, unless {@link #cut} resets the connection first. Records each request's Range header.
     */
    protected static class SlowLine implements Closeable {
        /**
         * Range header values such as "bytes=100-", in arrival order; written by answer threads
         * and read by tests, hence a concurrent list.
         */
        final List<String> ranges = new CopyOnWriteArrayList<>();
        /**
         * Sockets whose answer has reached holdAt and is waiting; cut resets them. Entries stay
         * here after cut.
         */
        final Set<Socket> held = new CopyOnWriteArraySet<>();
        final byte[] file;
        private final ServerSocket server;
        /**
         * Volatile because release writes it on the test thread while answer threads poll it.
         */
        private volatile int holdAt;

        SlowLine(byte[] file, int holdAt) throws IOException {
            this.file = file;
            this.holdAt = holdAt;
            // Port 0 picks a free port, the backlog is 50, and only loopback is bound.
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            // Accepts until close makes accept throw. Each connection gets its own thread so a
            // held answer does not block others.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        new Thread(() -> answer(socket)).start();
                    }
                } catch (IOException closed) {
                    // close()
                }
            }).start();
        }

        String url() {
            // The path is fixed only for the client's sake; answer ignores the request line, so
            // every request is served the same file.
            return "http://localhost:" + server.getLocalPort() + "/game.apk";
        }

        void release() {
            // Raising holdAt to the file length lets every waiting answer loop send the rest of
            // its range.
            holdAt = file.length;
        }

        void cut() throws IOException {
            for (Socket socket : held) {
                // A linger time of 0 makes close send a reset instead of a normal end, so the
                // client sees a broken connection mid-body.
                socket.setSoLinger(true, 0);
                socket.close();
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the server ends the accept loop, and release lets answers already in
            // progress finish.
            server.close();
            release();
        }

        private void answer(Socket socket) {
            try (Socket s = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                in.readLine();
                int from = 0;
                int to = file.length - 1;
                String range = null;
                // Reads headers up to the blank line; only Range is recognised,
                // case-insensitively. "Range: bytes=100-" gives from 100 and to the last index,
                // while "bytes=100-199" caps to at 199 or the last index, whichever is smaller.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    Matcher m = Pattern.compile("(?i)range: *(bytes=(\\d+)-(\\d*))").matcher(line);
                    if (m.matches()) {
                        range = m.group(1);
                        ranges.add(range);
                        from = Integer.parseInt(m.group(2));
                        to = m.group(3).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(3)));
                    }
                }
                OutputStream out = s.getOutputStream();
                // A ranged request gets 206 with Content-Range "bytes from-to/length", otherwise
                // 200. For a 1024-byte file and bytes=100-, Content-Length is 1023-100+1 = 924.
                out.write(((range == null ? "HTTP/1.1 200 OK" : "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes "
                        + from + "-" + to + "/" + file.length) + "\r\nAccept-Ranges: bytes\r\nContent-Length: "
                        + (to - from + 1) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                // end is min(to+1, max(sent, holdAt)). With holdAt 500 and a full request, bytes 0
                // to 499 go out at once; then end equals sent, so the socket is marked held and
                // polled every 10 ms until release raises holdAt to 1024 and the remaining 524
                // bytes are sent. A range starting at or past holdAt waits in the same way.
                for (int sent = from; sent <= to && !s.isClosed(); ) {
                    int end = Math.min(to + 1, Math.max(sent, holdAt));
                    if (end == sent) {
                        held.add(s);
                        Thread.sleep(10);
                    } else {
                        out.write(file, sent, end - sent);
                        out.flush();
                        sent = end;
                    }
                }
            } catch (IOException | InterruptedException e) {
                // cut
            }
        }
    }

    /**
     * Each of the 600 rounds idles the main looper before checking, so posted callbacks run, then
     * sleeps 50 ms, about 30 s in all. The final assert checks once more after the last sleep, and
     * an interrupt becomes an AssertionError.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in 30 s", condition.getAsBoolean());
    }
}
