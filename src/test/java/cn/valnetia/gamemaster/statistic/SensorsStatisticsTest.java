/*
 * Checks the analytics wrapper by reading what the SDK wrote to its local event store through its
 * content provider. storedEvents returns nothing until the database file exists. stored looks for
 * a row whose JSON carries both the event name and the game_name value. The first test forces the
 * wrapper back to its not-yet-initialised state through reflection; endApp resets process state
 * after each test.
 */
package cn.valnetia.gamemaster.statistic;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.gamemaster.ProcessState;
import cn.valnetia.gamemaster.data.AppPreferences;
import cn.valnetia.gamemaster.ui.ActivityChooseInstalledApp;

import com.dalvolin.common.util.TimeUtils;
import com.dalvolin.dreambox.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 8 analytics: events tracked before the SDK starts reach its store once initSensors has
 * run, and the daily-active event goes out at most once a day.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsStatisticsTest {

    private static final Uri EVENTS = Uri.parse("content://com.dalvolin.dreambox.SensorsDataContentProvider/events");

    /**
     * The SDK's store, read through its provider as the manifest declares it. The provider closes
     * and reopens its database on each call that finds no database file, under whatever another
     * thread is doing with it. So nothing is read until the SDK's first write has made the file:
     * until then nothing is stored.
     */
    private static List<String> storedEvents() {
        List<String> events = new ArrayList<>();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (ContentProviderClient provider = resolver.acquireContentProviderClient(EVENTS)) {
            // The provider client is released by try-with-resources before the query runs; only
            // the file's existence is checked through it.
            if (!provider.getLocalContentProvider().getContext().getDatabasePath("sensorsdata").exists()) {
                return events;
            }
        }
        try (Cursor cursor = resolver.query(EVENTS, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Each row's data column holds one event serialised as JSON.
                events.add(cursor.getString(cursor.getColumnIndexOrThrow("data")));
            }
        }
        return events;
    }

    private static boolean stored(String event, String gameName) {
        // A substring match on the serialised JSON, so the key and value must appear quoted and
        // adjacent, with no spaces.
        return storedEvents().stream().anyMatch(data -> data.contains("\"event\":\"" + event + "\"")
                && data.contains("\"game_name\":\"" + gameName + "\""));
    }

    @After
    public void endApp() throws Exception {
        ProcessState.endApp();
    }

    @Test
    public void eventsQueuedBeforeInitReachTheStoreAfter() throws Exception {
        // as before AppMain started the SDK
        ProcessState.setField(SensorsStatistics.class, null, "isInitFinish", false);
        SensorsStatistics.trackEvent("app_dream_box_download_click", "game_name", "Sky Runner");
        // Half a real second gives any background write time to land, so the negative check shows
        // the event was held back, not merely slow.
        Thread.sleep(300);
        assertFalse(stored("app_dream_box_download_click", "Sky Runner"));

        SensorsStatistics.initSensors(RuntimeEnvironment.getApplication());
        // Once initSensors runs, the held event must appear in the store without being tracked
        // again.
        ProcessState.waitFor(() -> stored("app_dream_box_download_click", "Sky Runner"));
    }

    @Test
    public void chosenInstalledAppIsSentAsAnUnsupportedGame() throws Exception {
        // A fake installed app labelled Zed, with a uid set, becomes the chooser's only row.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.zed";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Zed";
        info.applicationInfo.uid = 10100;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ActivityChooseInstalledApp activity = Robolectric.buildActivity(ActivityChooseInstalledApp.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        ProcessState.waitFor(() -> list.getChildCount() == 1);

        // Submitting the row sends the unsupported-game event with the app's label as game_name.
        list.getChildAt(0).findViewById(R.id.bt_submit).performClick();
        ProcessState.waitFor(() -> stored("app_dream_search_unsupported_game_submit", "Zed"));
    }

    @Test
    public void activeAtMostOnceADay() {
        AppPreferences prefs = AppPreferences.getInstance();
        int today = TimeUtils.currentDayNumber();
        // With yesterday stored, the first call tracks and records today and the second call
        // refuses; a stored day after today also counts as already tracked.
        prefs.setSensorsActiveUnloginDay("key_sensors_active_unlogin_day", today - 1);
        assertTrue(SensorsStatistics.shouldTrackActiveToday());
        assertFalse(SensorsStatistics.shouldTrackActiveToday());
        assertEquals(today, prefs.getSensorsActiveUnloginDay("key_sensors_active_unlogin_day"));
        prefs.setSensorsActiveUnloginDay("key_sensors_active_unlogin_day", today + 1);
        assertFalse(SensorsStatistics.shouldTrackActiveToday());
    }
}
