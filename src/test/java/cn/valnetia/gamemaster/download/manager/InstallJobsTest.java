/*
 * Tests the path from a finished download to the system installer, using real rows on the host
 * activity from RowTestSupport. downloaded puts a stub package file, or non-zip bytes, where a
 * finished download lands and resyncs the catalog, so each game starts in INSTALL status. Tests
 * then click the row or tap a notification and check the started intent, the obb copy, toasts, the
 * package-installer session, or the permission and ROM dialogs. texts and find walk a dialog's
 * views to read labels and press buttons by their text.
 */
package cn.valnetia.gamemaster.download.manager;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valnetia.gamemaster.ProcessState;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DisplayGame.GameStatus;
import cn.valnetia.gamemaster.data.PortalGameManager;
import cn.valnetia.gamemaster.download.RowTestSupport;
import cn.valnetia.gamemaster.finddreambox.ActivityFindDreamBoxMain;
import cn.valnetia.gamemaster.finddreambox.GameActionButton;
import cn.valnetia.gamemaster.notification.DownloadNotifier;

import com.brisario.viewcommon.util.RomUtil;
import com.dalvolin.dreambox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallJobsTest extends RowTestSupport {

    /** Puts the served package (or, for null, a broken file) where a finished download leaves it, and lets the app rescan. */
    private DisplayGame downloaded(String packageName, String servedFile) throws Exception {
        DisplayGame game = game(packageName);
        File dir = downloadDir(game);
        dir.mkdirs();
        // Named as Downloader names a finished file; for example, version 3, md5 "abc" and g.apk
        // give 3_abc_g.apk.
        String name = Downloader.buildRealFileName(game.getDownloadApkFileName(),
                game.getDownloadAccelGame().getVersionCode(), game.getDownloadAccelGame().getMd5());
        File file = new File(dir, name);
        if (servedFile == null) {
            Files.write(file.toPath(), "not a zip".getBytes());
        } else {
            Files.copy(Paths.get("target/stubs", servedFile), file.toPath());
        }
        // The rescan must find the file and set INSTALL, or the assert below stops the test before
        // any row is built.
        PortalGameManager.getInstance().syncGameStatus();
        assertEquals(GameStatus.INSTALL, game.getGameStatus());
        return game;
    }

    private void assertInstallerStarted(String apkName) {
        // getNextStartedActivity consumes the intent, so consecutive calls check consecutive
        // starts. The installer is expected as ACTION_VIEW with the APK MIME type and a content
        // URI from the app's download authority.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.dalvolin.dreambox.download", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith(apkName));
    }

    @Test
    public void installDownloadedApkStartsSystemInstaller() throws Exception {
        GameActionButton row = row(downloaded("com.stubgames.skyrunner", "skyrunner.apk"));
        assertEquals(text(R.string.text_install), label(row));
        click(row);
        assertInstallerStarted("com.stubgames.skyrunner.apk");
    }

    @Test
    public void finishedNotificationTapStartsSystemInstaller() throws Exception {
        DisplayGame game = downloaded("com.stubgames.skyrunner", "skyrunner.apk");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A preparing notification is posted first, so exactly one notification exists for
        // showFinished to update; the wait then matches its title to the finished text.
        DownloadNotifier.getInstance().showPreparing(game, 0);
        waitUntil(() -> shadowOf(manager).size() == 1);
        DownloadNotifier.getInstance().showFinished(game, 0);
        String finished = String.format(text(R.string.download_finish_notification_content), game.getGameName());
        waitUntil(() -> finished.contentEquals(
                shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The tap intent is captured before the second game finishes, so the check below shows
        // that the later notification does not change it.
        PendingIntent first = shadowOf(manager).getAllNotifications().get(0).contentIntent;
        // Another game finishing keeps this tap on Sky Runner
        DownloadNotifier.getInstance().showFinished(downloaded("com.stubgames.dragonisle", "dragonisle.xapk"), 0);
        Intent tap = shadowOf(first).getSavedIntent();

        // Opened by the tap, then (singleTask) brought back by it.
        ActivityController<ActivityFindDreamBoxMain> main = Robolectric.buildActivity(ActivityFindDreamBoxMain.class, tap).setup();
        assertInstallerStarted("com.stubgames.skyrunner.apk");
        main.newIntent(tap);
        assertInstallerStarted("com.stubgames.skyrunner.apk");
    }

    @Test
    public void installDownloadedXapkUnzipsCopiesObbAndStartsInstaller() throws Exception {
        DisplayGame game = downloaded("com.stubgames.dragonisle", "dragonisle.xapk");
        GameActionButton row = row(game);
        click(row);
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertInstallerStarted("com.stubgames.dragonisle.apk");
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.stubgames.dragonisle/main.12.com.stubgames.dragonisle.obb").isFile());
        // Idling lets the posted row update run, after which the label reads Install again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.text_install), label(row));
    }

    @Test
    public void brokenArchivesShowUnzipFailedAndOfferInstallAgain() throws Exception {
        for (String packageName : new String[]{"com.stubgames.dragonisle", "com.stubgames.pixelfarm"}) {
            DisplayGame game = downloaded(packageName, null);
            shadowOf(app).getShownToasts().clear();
            click(row(game));
            waitUntil(() -> toasts().contains(text(R.string.toast_unzip_failed)));
            waitUntil(() -> game.getGameStatus() == GameStatus.INSTALL);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void installDownloadedApksCommitsOneSessionAndMarksInstalled() throws Exception {
        DisplayGame game = downloaded("com.stubgames.pixelfarm", "pixelfarm.apks");
        GameActionButton row = row(game);
        click(row);
        waitUntil(() -> game.getGameStatus() == GameStatus.INSTALLED);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
        assertEquals(text(R.string.text_start_game), label(row));
    }

    @Test
    public void withoutInstallPermissionTheDialogShowsAndOnlyContinueOpensSettings() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        DisplayGame game = downloaded("com.stubgames.dragonisle", "dragonisle.xapk");
        GameActionButton row = row(game);
        click(row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(text(R.string.dialog_install_Permission_title)));
        assertEquals(GameStatus.INSTALL, game.getGameStatus());
        find(dialog.getWindow().getDecorView(), text(R.string.cancel)).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        click(row);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                text(R.string.dialog_install_Permission_button_continue)).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void miuiDialogInstallsAnywayAndRemembersDontRemind() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        ProcessState.setField(RomUtil.class, null, "romInfo", null);
        try {
            miuiDialog();
        } finally {
            ProcessState.setField(RomUtil.class, null, "romInfo", null);
        }
    }

    private void miuiDialog() throws Exception {
        // The first click shows the dialog and starts nothing. Ticking the don't-remind box and
        // choosing to install anyway starts the installer. The second click shows no new dialog,
        // since the latest is still the old one, and starts the installer directly.
        GameActionButton row = row(downloaded("com.stubgames.skyrunner", "skyrunner.apk"));
        click(row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        assertNull(shadowOf(app).getNextStartedActivity());

        root.findViewById(R.id.checkbox_dialog_common_radio_button).performClick();
        find(root, text(R.string.dialog_close_miui_install)).performClick();
        assertInstallerStarted("com.stubgames.skyrunner.apk");

        click(row);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertInstallerStarted("com.stubgames.skyrunner.apk");
    }

    /**
     * Depth-first collection of every TextView text in the tree, each followed by a newline.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * if none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
