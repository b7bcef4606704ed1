package cn.valnetia.gamemaster.statistic;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.gamemaster.ProcessState;
import cn.valnetia.gamemaster.data.AppPreferences;
import cn.valnetia.gamemaster.ui.ActivityChooseInstalledApp;

import com.dalvolin.common.util.TimeUtils;
import com.dalvolin.dreambox.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.listener.SAEventListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 8 analytics: events tracked before the SDK starts are sent once initSensors has run, and
 * the daily-active event goes out at most once a day.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsStatisticsTest {

    private final List<String> sent = new CopyOnWriteArrayList<>();

    private final SAEventListener recorder = new SAEventListener() {
        @Override
        public void trackEvent(JSONObject event) {
            sent.add(event.optString("event") + " " + event.optJSONObject("properties").optString("game_name"));
        }

        @Override
        public void login() {
        }

        @Override
        public void logout() {
        }

        @Override
        public void identify() {
        }

        @Override
        public void resetAnonymousId() {
        }
    };

    @Test
    public void eventsQueuedBeforeInitAreSentAfter() throws Exception {
        // as before AppMain started the SDK
        ProcessState.setField(SensorsStatistics.class, null, "isInitFinish", false);
        SensorsDataAPI.sharedInstance().addEventListener(recorder);
        SensorsStatistics.trackEvent("app_dream_box_download_click", "game_name", "Sky Runner");
        Thread.sleep(300);
        assertTrue(sent.isEmpty());

        SensorsStatistics.initSensors(RuntimeEnvironment.getApplication());
        ProcessState.waitFor(() -> sent.contains("app_dream_box_download_click Sky Runner"));
        SensorsDataAPI.sharedInstance().removeEventListener(recorder);
    }

    @Test
    public void chosenInstalledAppIsSentAsAnUnsupportedGame() throws Exception {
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

        SensorsDataAPI.sharedInstance().addEventListener(recorder);
        list.getChildAt(0).findViewById(R.id.bt_submit).performClick();
        ProcessState.waitFor(() -> sent.contains("app_dream_search_unsupported_game_submit Zed"));
        SensorsDataAPI.sharedInstance().removeEventListener(recorder);
    }

    @Test
    public void activeAtMostOnceADay() {
        AppPreferences prefs = AppPreferences.getInstance();
        int today = TimeUtils.currentDayNumber();
        prefs.setSensorsActiveUnloginDay("key_sensors_active_unlogin_day", today - 1);
        assertTrue(SensorsStatistics.shouldTrackActiveToday());
        assertFalse(SensorsStatistics.shouldTrackActiveToday());
        assertEquals(today, prefs.getSensorsActiveUnloginDay("key_sensors_active_unlogin_day"));
        prefs.setSensorsActiveUnloginDay("key_sensors_active_unlogin_day", today + 1);
        assertFalse(SensorsStatistics.shouldTrackActiveToday());
    }
}
