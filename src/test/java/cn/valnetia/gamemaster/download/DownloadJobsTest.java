/*
 * Drives downloads as a user does, by clicking a game's row button, and checks the game's status,
 * the row label, the files in its download folder, toasts and notifications. Games, rows, the
 * shared gateway and the helpers come from RowTestSupport; serveGames gives a second gateway whose
 * list has one string replaced by another, used here to send Sky Runner's package URL or digest
 * elsewhere. Timing is controlled by stallGateway, which holds a gateway's single dispatcher until
 * its socket closes, by SlowLine, which sends the first 500 bytes of the package and then holds,
 * and by stepping the main looper by hand.
 */
package cn.valnetia.gamemaster.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import cn.valnetia.gamemaster.ProcessState;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DisplayGame.GameStatus;
import cn.valnetia.gamemaster.data.PortalGameManager;
import cn.valnetia.gamemaster.download.manager.GameInstaller;
import cn.valnetia.gamemaster.finddreambox.GameActionButton;
import cn.valnetia.gamemaster.util.UiHelper;

import com.brisario.viewcommon.util.FileUtil;
import com.dalvolin.dreambox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import stubs.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest extends RowTestSupport {

    private static final String SKY = "com.stubgames.skyrunner";

    @Test
    public void downloadFromRowVerifiesAndOffersInstall() throws Exception {
        DisplayGame game = game(SKY);
        GameActionButton row = row(game);
        assertEquals(text(R.string.text_download), label(row));

        // Held up, or the small package is done before the check.
        try (Socket stall = stallGateway(gateway)) {
            click(row);
            assertEquals(GameStatus.DOWNLOADING, game.getGameStatus());
        }
        waitUntil(() -> game.getGameStatus() == GameStatus.INSTALL);

        assertEquals(text(R.string.text_install), label(row));
        // The package is saved under the name built here from 3, the offered md5 and the package
        // name; the digest recomputed from the file must equal the offered one.
        File apk = new File(downloadDir(game), "3_" + game.getDownloadAccelGame().getMd5() + "_" + SKY + ".apk");
        assertEquals(game.getDownloadAccelGame().getMd5(), FileUtil.getFileMd5(apk));
    }

    @Test
    public void tenDownloadsInARowEachReachInstall() throws Exception {
        DisplayGame game = game(SKY);
        GameActionButton row = row(game);
        for (int i = 0; i < 10; i++) {
            click(row);
            waitUntil(() -> game.getGameStatus() == GameStatus.INSTALL);
            // Deleting the folder and setting DOWNLOAD back makes each click start a full new
            // download instead of finding the finished package, which would mean INSTALL at once.
            UiHelper.deleteRecursively(downloadDir(game));
            game.setGameStatus(GameStatus.DOWNLOAD);
        }
    }

    @Test
    public void pauseAfterPartArrivedContinuesFromThereOnceASlotIsFree() throws Exception {
        // The list gateway sends Sky Runner's package URL to this line, which serves the stub
        // package and holds after 500 bytes.
        try (SlowLine line = new SlowLine(Files.readAllBytes(Paths.get("target/stubs/skyrunner.apk")), 500)) {
            GatewayServer list = serveGames("${base}/files/skyrunner.apk", line.url());
            try {
                DisplayGame game = game(SKY);
                GameActionButton row = heldAfterPart(line);
                // Clicking the progress bar pauses the running download.
                row.findViewById(R.id.download_progressbar).performClick();
                waitUntil(() -> text(R.string.text_continue_download).equals(label(row)));
                assertEquals(GameStatus.DOWNLOAD_PAUSE, game.getGameStatus());
                // The pause leaves record.info beside the partial file; the later range check
                // shows the download resumed instead of starting over.
                assertTrue(new File(downloadDir(game), "record.info").isFile());
                line.release();

                // Two others running: the paused one waits for a slot.
                try (Socket stall = stallGateway(list)) {
                    click(row(game("com.stubgames.dragonisle")));
                    click(row(game("com.stubgames.pixelfarm")));
                    click(row);
                    assertEquals(GameStatus.WAITTINGDOWNLOAD, game.getGameStatus());
                    assertEquals(text(R.string.main_game_download_waiting), label(row));
                }
                waitUntil(() -> game.getGameStatus() == GameStatus.INSTALL);
                // The resumed request asks for bytes 500 to the last, keeping the 500 received
                // before the pause; on failure the message lists every range the line saw.
                assertTrue(line.ranges.toString(), line.ranges.contains("bytes=500-" + (line.file.length - 1)));
            } finally {
                list.stop();
            }
        }
    }

    @Test
    public void cutLineShowsContinueWarnsOnMobileAndRetriesOnWifi() throws Exception {
        try (SlowLine line = new SlowLine(Files.readAllBytes(Paths.get("target/stubs/skyrunner.apk")), 500)) {
            GatewayServer list = serveGames("${base}/files/skyrunner.apk", line.url());
            try {
                DisplayGame game = game(SKY);
                GameActionButton row = heldAfterPart(line);
                // Switched to mobile before the cut, so the retry is met by the mobile warning.
                ProcessState.setNetwork(ConnectivityManager.TYPE_MOBILE);
                line.cut();
                // A cut line leaves a retry runnable on the game rather than a failed status.
                waitUntil(() -> game.getRetryDownloadRunnable() != null);
                assertEquals(text(R.string.text_continue_download), label(row));
                // Advancing the main looper's clock by 1 s runs the delayed posts, the warning
                // toast among them.
                shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
                assertTrue(toasts().contains(text(R.string.toast_download_wifi_to_mobile)));

                // The line is back, and so is Wi-Fi: the download goes on from where it was cut.
                line.release();
                ProcessState.setNetwork(ConnectivityManager.TYPE_WIFI);
                // Three seconds of looper time let the scheduled retry run on the restored
                // network.
                shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
                waitUntil(() -> game.getGameStatus() == GameStatus.INSTALL);
                assertTrue(line.ranges.toString(), line.ranges.contains("bytes=500-" + (line.file.length - 1)));
                // No verify toast: the file joined from both parts must pass the md5 check.
                assertFalse(toasts().contains(String.format(text(R.string.upgrade_fail_dialog_content_verify_single),
                        game.getGameName(), 301)));
            } finally {
                list.stop();
            }
        }
    }

    @Test
    public void downloadedXapkLeavesItsRowOnInstallAndTheListRefreshes() {
        DisplayGame game = game("com.stubgames.dragonisle");
        GameActionButton row = row(game);
        click(row);
        // The install step shows as a started activity; the idle after it lets the row take the
        // new status.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GameStatus.INSTALL, game.getGameStatus());
        assertEquals(text(R.string.text_install), label(row));
        // Pulling the list down fetches it again.
        PortalGameManager.getInstance().fetchPortalGames();
        // The fetch replaces the list with new objects, so looking the game up again yields
        // another instance than the one held.
        waitUntil(() -> game("com.stubgames.dragonisle") != game);
    }

    @Test
    public void rowsDrawnAgainAsTheXapkDownloadEndsNeitherFetchNorInstallItTwice() throws Exception {
        DisplayGame game = game("com.stubgames.dragonisle");
        try (Socket stall = stallGateway(gateway)) {
            // Started while the gateway is stalled, so the whole download runs after the click has
            // returned.
            click(row(game));
        }
        // The download ends while the main looper waits, so the app is not yet told. Then another
        // game's install step draws every row again, and each row starts its downloader.
        for (int i = 0; i < 500 && !ProcessState.appIdle(); i++) {
            Thread.sleep(20);
        }
        // Pools idle means the download has ended but its completion, posted to the main looper,
        // has not run yet.
        GameInstaller.InstallListenerHub.getInstance().notifyInstallListeners(game);
        // One main-looper task at a time, until the finish step has the package, which it first
        // renames from .tmp; then once more, while the downloader is still the running one.
        File dir = downloadDir(game);
        // Runs single main-looper tasks, sleeping while the looper is empty, until the folder
        // holds a finished package, at most 1500 rounds.
        for (int i = 0; i < 1500 && !finishing(dir); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue(finishing(dir));
        // The second redraw comes while the downloader is still the running one, the case that
        // must not start it again.
        GameInstaller.InstallListenerHub.getInstance().notifyInstallListeners(game);
        waitUntil(() -> ProcessState.appIdle() && shadowOf(Looper.getMainLooper()).isIdle()
                && game.getGameStatus() == GameStatus.INSTALL);
        // Exactly one install activity was started, the second read finds none, no toast showed,
        // and no .tmp file is left in the folder.
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", toasts());
        assertFalse(Arrays.toString(dir.list()), Arrays.stream(dir.list()).anyMatch(name -> name.endsWith(".tmp")));
    }

    @Test
    public void md5MismatchDeletesThePackageAndShowsTheVerifyToast() throws Exception {
        // The offered digest is replaced with one the served package cannot match.
        GatewayServer wrong = serveGames("${md5:skyrunner.apk}", "00000000000000000000000000000000");
        try {
            DisplayGame game = game(SKY);
            click(row(game));
            // The mismatch sends the status back to DOWNLOAD and removes the whole download
            // folder.
            waitUntil(() -> game.getGameStatus() == GameStatus.DOWNLOAD);
            assertFalse(downloadDir(game).exists());
            assertTrue(toasts().contains(String.format(text(R.string.upgrade_fail_dialog_content_verify_single),
                    game.getGameName(), 301)));
        } finally {
            wrong.stop();
        }
    }

    @Test
    public void networkFailurePausesAndRetriesWhenWifiReturns() throws Exception {
        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // connections are refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        GatewayServer list = serveGames("${base}/files/skyrunner.apk", "http://localhost:" + port + "/skyrunner.apk");
        try {
            DisplayGame game = game(SKY);
            failsOnTheNetwork(game);
            // Going offline while the retry is pending turns the game into DOWNLOAD_PAUSE.
            ProcessState.setNetwork(-1);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            assertEquals(GameStatus.DOWNLOAD_PAUSE, game.getGameStatus());

            // The host answers again (and never completes), and Wi-Fi returns.
            socket = new ServerSocket(port);
            ProcessState.setNetwork(ConnectivityManager.TYPE_WIFI);
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            // The retry has run, so the game no longer holds a retry runnable.
            assertNull(game.getRetryDownloadRunnable());
            assertEquals(GameStatus.DOWNLOADING, game.getGameStatus());
        } finally {
            socket.close();
            list.stop();
        }
    }

    @Test
    public void unknownHostPausesLikeTheOtherNetworkFailures() throws Exception {
        // A name under .invalid never resolves, giving the unknown-host failure.
        GatewayServer list = serveGames("${base}/files/skyrunner.apk", "http://nohost.invalid/skyrunner.apk");
        try {
            failsOnTheNetwork(game(SKY));
        } finally {
            list.stop();
        }
    }

    /** Taps the game's 下载; the network failure leaves it waiting to retry, offering 继续下载. */
    private void failsOnTheNetwork(DisplayGame game) {
        GameActionButton row = row(game);
        click(row);
        // The failure is not reported as a failed status: the game holds a retry runnable and the
        // row offers to continue.
        waitUntil(() -> game.getRetryDownloadRunnable() != null);
        assertEquals(text(R.string.text_continue_download), label(row));
    }

    @Test
    public void notificationShowsPreparingProgressAndFinished() throws Exception {
        // The list and the package come from a second gateway, held up while the icon loads from the first.
        GatewayServer slow = serveGames("${base}/icons/e53935.png", gateway.baseUrl() + "/icons/e53935.png");
        // Notifications are collected by title across the whole test, since later ones replace
        // earlier ones.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> titles = new HashSet<>();
        try {
            DisplayGame game = game(SKY);
            try (Socket stall = stallGateway(slow)) {
                click(row(game));
                // The preparing title must show while the second gateway is stalled, before the
                // download can make progress.
                waitUntil(() -> collect(manager, titles).contains(String.format(
                        text(R.string.prepare_download_notification_content), game.getGameName())));
            }
            String finished = String.format(text(R.string.download_finish_notification_content), game.getGameName());
            // One main-looper task at a time, so that no notification is replaced unseen.
            for (int i = 0; i < 1500 && !collect(manager, titles).contains(finished); i++) {
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    Thread.sleep(20);
                } else {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
            }
            assertTrue(titles.contains(finished));
            // The downloading title must also have been seen between preparing and finished.
            assertTrue(titles.contains(String.format(text(R.string.downloading_notification_content), game.getGameName())));
        } finally {
            slow.stop();
        }
    }

    @Test
    public void offWifiWarnsAndWithoutNetworkNothingIsFetched() throws Exception {
        ProcessState.setNetwork(ConnectivityManager.TYPE_MOBILE);
        DisplayGame game = game(SKY);
        click(row(game));
        // On mobile the click warns, yet the download still goes ahead and reaches INSTALL.
        assertTrue(toasts().contains(text(R.string.toast_download_not_wifi)));
        waitUntil(() -> game.getGameStatus() == GameStatus.INSTALL);

        ProcessState.setNetwork(-1);
        DisplayGame other = game("com.stubgames.dragonisle");
        click(row(other));
        // With no network the toast names the game and the number 7; nothing was fetched, so the
        // status stays DOWNLOAD and no folder exists.
        assertTrue(toasts().contains(String.format(text(R.string.toast_message_net_error_download_single),
                DownloadHelper.getGameName(host, other), 7)));
        assertEquals(GameStatus.DOWNLOAD, other.getGameStatus());
        assertFalse(downloadDir(other).exists());
    }

    /** Sky Runner's row, its download started over the line and held there after the line's first bytes. */
    private GameActionButton heldAfterPart(SlowLine line) throws Exception {
        GameActionButton row = row(game(SKY));
        click(row);
        // Waits until the line reports a held request, that is, its first 500 bytes have been
        // sent.
        waitUntil(() -> !line.held.isEmpty());
        Thread.sleep(300);
        return row;
    }

    /** Whether the folder holds a finished package, under its own name or unpacked. */
    private static boolean finishing(File dir) {
        // list returns null when the folder does not exist; the "apk" suffix matches both .apk and
        // .xapk.
        String[] names = dir.list();
        return names != null && Arrays.stream(names).anyMatch(name -> name.endsWith("apk"));
    }

    private static Set<String> collect(NotificationManager manager, Set<String> titles) {
        // Adds every current notification's title to the running set, so a title stays counted
        // after its notification is replaced.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    /** A request that never ends holds the gateway's single dispatcher until the socket closes. */
    private static Socket stallGateway(GatewayServer server) throws Exception {
        Socket socket = new Socket("localhost", URI.create(server.baseUrl()).getPort());
        OutputStream out = socket.getOutputStream();
        // A request line without the blank line that ends the headers, so the server keeps waiting
        // on this socket; the 200 ms sleep lets the gateway take it up before the caller goes on.
        out.write("GET /files/skyrunner.apk HTTP/1.1\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        Thread.sleep(200);
        return socket;
    }
}
