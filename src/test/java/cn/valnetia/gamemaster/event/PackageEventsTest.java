/*
 * Drives the main activity under Robolectric, fakes package installs and removals through the
 * shadow package manager plus the matching package broadcasts, and checks that a library row's
 * action button relabels itself. It also checks that tapping the button either starts the
 * package's launcher activity or shows the failure toast. openLibrary has to run first so the list
 * is bound with SKY in its not-installed state. install changes the package manager before it
 * broadcasts, so whatever handles the broadcast already finds the package. Rows are found by
 * displayed name, and each check polls by idling the main looper rather than expecting an
 * immediate rebind.
 */
package cn.valnetia.gamemaster.event;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.gamemaster.AnimationClockShadow;
import cn.valnetia.gamemaster.download.RowTestSupport;
import cn.valnetia.gamemaster.finddreambox.ActivityFindDreamBoxMain;
import cn.valnetia.gamemaster.finddreambox.GameActionButton;

import com.dalvolin.dreambox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 5: package broadcasts reach the library rows through the app's receiver, and a row's
 * start button launches the installed game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnimationClockShadow.class)
public class PackageEventsTest extends RowTestSupport {

    /**
     * Gets a launcher activity in the second test, so its start button has something to open.
     */
    private static final String SKY = "com.stubgames.skyrunner";
    /**
     * Installed with no launcher activity, so its start button has nothing to launch.
     */
    private static final String FARM = "com.stubgames.pixelfarm";

    @Test
    public void packageAddedShowsStartGameAndRemovedShowsDownload() {
        RecyclerView list = openLibrary();
        install(SKY, true);
        waitForLabel(list, SKY, text(R.string.text_start_game));

        // The package is deleted before the removal broadcast, in the same order the system uses,
        // so the row re-reads a state where the package is gone.
        shadowOf(app.getPackageManager()).deletePackage(SKY);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + SKY)));
        waitForLabel(list, SKY, text(R.string.text_download));
    }

    @Test
    public void startGameLaunchesThePackageOrShowsTheFailedToast() {
        RecyclerView list = openLibrary();
        install(SKY, true);
        install(FARM, false);
        waitForLabel(list, SKY, text(R.string.text_start_game));
        waitForLabel(list, FARM, text(R.string.text_start_game));

        click(row(list, SKY));
        // The first started activity must belong to SKY; the null check after it proves a single
        // tap started exactly one activity, and the empty toast text proves no failure message
        // came with it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SKY, started.getComponent().getPackageName());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", toasts());

        // FARM is installed but has no MAIN/LAUNCHER activity, so starting it must fall through to
        // the failure toast.
        click(row(list, FARM));
        assertTrue(toasts().contains(text(R.string.text_start_game_failed)));
    }

    private RecyclerView openLibrary() {
        ActivityFindDreamBoxMain main = Robolectric.buildActivity(ActivityFindDreamBoxMain.class).setup().get();
        RecyclerView list = main.findViewById(R.id.rv_game_library_list);
        // Waiting for SKY's Download label both ensures rows have been bound and fixes the
        // baseline that SKY is not installed yet.
        waitForLabel(list, SKY, text(R.string.text_download));
        return list;
    }

    /** Installs a package, with a launcher activity or none, and broadcasts it as the system does. */
    private void install(String packageName, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The MAIN action plus LAUNCHER category is the filter a launch-intent lookup resolves;
        // without it the package exists but has no entry point to start.
        if (launcher) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    private GameActionButton row(RecyclerView list, String packageName) {
        // Only attached child views are scanned, so a row that is not laid out or is scrolled off
        // gives null, which waitForLabel treats as not ready and retries.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (game(packageName).getGameName().equals(((TextView) item.findViewById(R.id.tv_game_name)).getText().toString())) {
                return item.findViewById(R.id.action_button);
            }
        }
        return null;
    }

    private void waitForLabel(RecyclerView list, String packageName, String expected) {
        waitUntil(() -> {
            // Each poll advances the main looper's clock by 20 ms so posted rebinds run before the
            // label is read.
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            GameActionButton row = row(list, packageName);
            return row != null && expected.equals(label(row));
        });
    }
}
