/*
 * Robolectric tests of the self-upgrade check on the main screen, answered by a local
 * GatewayServer. Before each start, the tests rewrite the server's upgrade.json. The server is
 * started once per class in a temp data dir and reached through the dreambox.gateway system
 * property. Each test resets the process singletons first and ends the app afterwards. The tests
 * drive the main looper and the pool threads with idleUntil and runUntil until the red dot or a
 * showing CheckBoxDialog appears, then check the dialog's clicks and the update icon.
 */
package cn.valnetia.gamemaster.upgrade;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;


import cn.valnetia.gamemaster.ProcessState;
import cn.valnetia.gamemaster.dialog.CheckBoxDialog;
import cn.valnetia.gamemaster.finddreambox.ActivityFindDreamBoxMain;

import com.dalvolin.common.thread.PoolExecutors;
import com.dalvolin.dreambox.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7 jobs: the main screen checks the gateway replacement (its upgrade answer comes from
 * upgrade.json in a temp data dir) for a newer version than the manifest's versionCode 1.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfUpgradeTest {

    /**
     * A single official entry with versionCode 2. ${base} is replaced by the server's base URL, so
     * the test expects baseUrl + "/files/dreambox.apk" as the download link.
     */
    private static final String NEWER = "[{\"versionCode\":2,\"versionName\":\"1.1.0\",\"versionTag\":\"v1.1.0\","
            + "\"info\":\"faster\",\"url\":\"${base}/files/dreambox.apk\",\"channel\":\"official\"}]";

    /**
     * Shared by every test in the class: answer writes into dataDir, and the server reads the file
     * again on each request.
     */
    private static Path dataDir;
    private static GatewayServer gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        dataDir = Files.createTempDirectory("gateway");
        gateway = GatewayServer.start(dataDir);
        // Set before any activity starts, so the app picks up this server's address.
        System.setProperty("dreambox.gateway", gateway.baseUrl());
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Clears singletons so that state from a previous test does not carry over into this one.
        ProcessState.resetSingletons();
    }

    @After
    public void endApp() throws Exception {
        ProcessState.endApp();
    }

    @Test
    public void newerVersion_redDotThenDialogAfter800ms_ignoreSurvivesRestart() throws Exception {
        answer(NEWER);
        ActivityController<ActivityFindDreamBoxMain> main = Robolectric.buildActivity(ActivityFindDreamBoxMain.class).setup();
        View redDot = main.get().findViewById(R.id.iv_update_red_point);
        // runUntil advances one message at a time, so shown is the clock right after the message
        // that made the red dot visible.
        runUntil(() -> redDot.getVisibility() == View.VISIBLE);
        long shown = SystemClock.uptimeMillis();
        runUntil(() -> upgradeDialog() != null);
        // The dialog must come no sooner than 800 ms of looper clock after the red dot.
        assertTrue(SystemClock.uptimeMillis() - shown >= 800);
        CheckBoxDialog dialog = upgradeDialog();
        // The title is formatted with versionName "1.1.0", and the body shows the entry's info
        // text.
        assertEquals(main.get().getString(R.string.upgrade_dialog_title, "1.1.0"), text(dialog, R.id.text_title));
        assertEquals("faster", text(dialog, R.id.content_dialog_common_radio_button));

        // Ticking "no remind" and then cancelling is what the next start must honour.
        dialog.findViewById(R.id.view_no_remind).performClick();
        dialog.findViewById(R.id.button_cancel).performClick();
        assertFalse(dialog.isShowing());
        // The full lifecycle runs down, so the next start builds a new main screen.
        main.pause().stop().destroy();

        // Next start: the check reads version.ignore again; the version is found but not offered.
        ShadowDialog.reset();
        ActivityController<ActivityFindDreamBoxMain> again = startMain();
        assertNull(upgradeDialog());
        // The update icon still offers it, without the ignore option.
        again.get().findViewById(R.id.iv_update).performClick();
        dialog = upgradeDialog();
        // Opened from the icon, the dialog hides the ignore option, and the red dot stays hidden
        // for the ignored version.
        assertEquals(View.GONE, dialog.findViewById(R.id.view_no_remind).getVisibility());
        assertEquals(View.GONE, again.get().findViewById(R.id.iv_update_red_point).getVisibility());
    }

    @Test
    public void updateIcon_upgradeOpensUrl_orNewestToast() throws Exception {
        answer(NEWER);
        ActivityController<ActivityFindDreamBoxMain> main = startMain();
        main.get().findViewById(R.id.iv_update).performClick();
        upgradeDialog().findViewById(R.id.button_confirm).performClick();
        Intent view = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(gateway.baseUrl() + "/files/dreambox.apk", view.getDataString());
        main.pause().stop().destroy();

        ShadowDialog.reset();
        // With versionCode 1, the answer equals the manifest's version, so it is not newer: no red
        // dot, no dialog on the icon, only the up-to-date toast.
        answer(NEWER.replace("\"versionCode\":2", "\"versionCode\":1"));
        main = startMain();
        assertEquals(View.GONE, main.get().findViewById(R.id.iv_update_red_point).getVisibility());
        main.get().findViewById(R.id.iv_update).performClick();
        assertNull(upgradeDialog());
        assertEquals(main.get().getString(R.string.more_version_new), toastText());
    }

    @Test
    public void emptyOrUnparseableAnswer_noRedDotNoDialog() throws Exception {
        // An empty body, a truncated object and HTML. Each body is passed as the assert message,
        // so a failure names the body.
        for (String body : new String[]{"", "{\"versionCode\":2", "<html>"}) {
            answer(body);
            ActivityController<ActivityFindDreamBoxMain> main = startMain();
            assertEquals(body, View.GONE, main.get().findViewById(R.id.iv_update_red_point).getVisibility());
            assertNull(body, upgradeDialog());
            main.pause().stop().destroy();
        }
    }

    private static void answer(String json) throws Exception {
        Files.write(dataDir.resolve("upgrade.json"), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts the main screen and runs it until its pool threads are idle and one more second has
     * passed, long enough for the check result and the dialog 800 ms after it.
     */
    private static ActivityController<ActivityFindDreamBoxMain> startMain() throws Exception {
        ActivityController<ActivityFindDreamBoxMain> main = Robolectric.buildActivity(ActivityFindDreamBoxMain.class).setup();
        // The pool named "test" is cast to ThreadPoolExecutor only to read getActiveCount, which
        // is 0 when no pool task is running.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) PoolExecutors.getExecutor("test");
        idleUntil(() -> pool.getActiveCount() == 0);
        // After the pool is idle, one more second of looper clock passes.
        long end = SystemClock.uptimeMillis() + 1000;
        idleUntil(() -> SystemClock.uptimeMillis() >= end);
        return main;
    }

    /**
     * Runs the main looper in small steps of its clock, letting pool threads deliver, until the
     * condition holds (10 s at most).
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // The sleep gives real time to the pool threads, which do not follow the paused looper
            // clock. Then the clock moves 10 ms, so 1000 rounds cover at most 10 s of clock before
            // the assert fails.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the main looper one message at a time, so that the clock is read right after the
     * message that met the condition.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 20000 && !condition.getAsBoolean(); i++) {
            // A zero duration means nothing is queued, so the loop sleeps to let background
            // threads post. Otherwise it runs exactly one task.
            if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * getShownDialogs also keeps dismissed dialogs, hence the isShowing check. Returns null when
     * none is showing, which the tests use both to wait and to assert absence.
     */
    private static CheckBoxDialog upgradeDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof CheckBoxDialog && d.isShowing()) {
                return (CheckBoxDialog) d;
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // When the shadow holds no text for the latest toast, the text is read from the toast_text
        // view of its custom view.
        String text = ShadowToast.getTextOfLatestToast();
        return text != null ? text : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
