/*
 * Exercises the main activity and its library and history fragments under Robolectric against a
 * local gateway stub, whose address reaches the app through the "dreambox.gateway" system
 * property. One shared gateway starts per class. Before each test, setUp points the property at
 * it, resets process singletons and waits for the network monitor to report connected; endApp
 * tears the process state down afterwards. Tests that need a specific catalogue start their own
 * gateway from a temp directory through catalogue and swap the property before the activity or a
 * refresh fetches. idleUntil is the common wait and is also used by SearchScreenTest.
 */
package cn.valnetia.gamemaster.finddreambox;

import android.graphics.Color;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.valnetia.gamemaster.AnimationClockShadow;
import cn.valnetia.gamemaster.ProcessState;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.AppPreferences;
import cn.valnetia.gamemaster.data.EventDispatcher;
import cn.valnetia.gamemaster.event.GameEventDispatcher;
import cn.valnetia.gamemaster.event.GameObserver;
import cn.valnetia.gamemaster.ui.pullrefresh.PtrDalvolinFrameLayout;
import cn.valnetia.gamemaster.ui.view.PtrLayoutRefreshHeader;

import com.dalvolin.common.net.NetworkMonitor;
import com.dalvolin.dreambox.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6 jobs of the main screen: the two tabs, the library tab with its rows and empty view, and
 * the history tab; against the gateway replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnimationClockShadow.class)
public class MainScreenTest {

    /**
     * Class-wide stub started with no directory, unlike the ones catalogue builds; tests that swap
     * the property restore nothing, so setUp re-points it each time.
     */
    static GatewayServer gateway;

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
        // Set before the reset and before any activity is built, so each test begins on the shared
        // gateway even if the previous test left another address behind.
        System.setProperty("dreambox.gateway", gateway.baseUrl());
        ProcessState.resetSingletons();
        ProcessState.waitFor(() -> NetworkMonitor.peekInstance().isConnected());
    }

    /**
     * Runs the main looper, letting its clock pass, until the condition holds (10 s at most).
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, and the condition is checked before each. Each round sleeps 10 ms of
        // real time so background threads such as network calls can progress, then advances the
        // looper clock 20 ms to run what became due. 500 × 20 ms gives the 10 s cap in looper
        // time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        // Re-evaluated once more so a condition that never held fails the test here rather than
        // passing silently.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A gateway whose game list holds count dream-box games named "Game 0", "Game 1", ...
     */
    static GatewayServer catalogue(int count) throws Exception {
        Path dir = Files.createTempDirectory("gateway");
        StringBuilder games = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            // For count 2 this builds [{"appLabel":"Game
            // 0","packageName":"pkg.g0",...},{"appLabel":"Game 1","packageName":"pkg.g1",...}],
            // with a comma before every entry but the first; only the %d slots are formatted, and
            // ${base} is written literally.
            games.append(i == 0 ? "" : ",").append(String.format("{\"appLabel\":\"Game %d\",\"packageName\":\"pkg.g%d\","
                    + "\"bitFlag\":1024,\"icon\":\"${base}/icons/43a047.png\",\"pkg\":{\"url\":\"${base}/files/g%d.apk\","
                    + "\"verCode\":1}}", i, i, i));
        }
        Files.write(dir.resolve("games.json"), games.append("]").toString().getBytes(StandardCharsets.UTF_8));
        // The second file the stub reads gets an empty JSON object.
        Files.write(dir.resolve("sundry.json"), "{}".getBytes(StandardCharsets.UTF_8));
        return GatewayServer.start(dir);
    }

    /**
     * Checks the tab's drawn state rather than TabLayout's selection: its indicator view must be
     * visible and its title must be white.
     */
    private static boolean looksSelected(TabLayout.Tab tab) {
        View custom = tab.getCustomView();
        TextView title = custom.findViewById(R.id.tv_game_type);
        return custom.findViewById(R.id.view_select).getVisibility() == View.VISIBLE
                && title.getCurrentTextColor() == Color.WHITE;
    }

    @After
    public void endApp() throws Exception {
        ProcessState.endApp();
    }

    @Test
    public void tabsSwitchPagesByTapAndSwipe() throws Exception {
        ActivityFindDreamBoxMain main = Robolectric.buildActivity(ActivityFindDreamBoxMain.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.layout_fragment_tab);
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(2, tabs.getTabCount());
        assertEquals("游戏库", ((FragmentTypeLayout) tabs.getTabAt(0).getCustomView()).getGameType());
        assertEquals("下载历史", ((FragmentTypeLayout) tabs.getTabAt(1).getCustomView()).getGameType());
        // Exactly one tab may look selected, so a stale highlight on the other tab also fails.
        assertTrue(looksSelected(tabs.getTabAt(0)) && !looksSelected(tabs.getTabAt(1)));

        // Tapping the tab must move the pager; further down, moving the pager must move the tab,
        // which covers both directions of the sync.
        tabs.getTabAt(1).view.performClick();
        idleUntil(() -> pager.getCurrentItem() == 1);
        assertTrue(looksSelected(tabs.getTabAt(1)) && !looksSelected(tabs.getTabAt(0)));

        pager.setCurrentItem(0);
        idleUntil(() -> tabs.getSelectedTabPosition() == 0);
        assertTrue(looksSelected(tabs.getTabAt(0)) && !looksSelected(tabs.getTabAt(1)));
    }

    @Test
    public void libraryAutoRefreshesShowsTwentyRowsAndRefreshButtonFetchesAgain() throws Exception {
        // Both catalogues start up front so the finally block can stop both whatever fails.
        GatewayServer empty = catalogue(0);
        GatewayServer many = catalogue(25);
        try {
            // The library loads on its own during setup; with an empty catalogue it must end
            // showing the empty view and hiding the list once the refresher stops.
            System.setProperty("dreambox.gateway", empty.baseUrl());
            ActivityFindDreamBoxMain main = Robolectric.buildActivity(ActivityFindDreamBoxMain.class).setup().get();
            PtrDalvolinFrameLayout refresher = main.findViewById(R.id.swipeRefresher);
            assertTrue(refresher.getHeaderView() instanceof PtrLayoutRefreshHeader);
            View emptyView = main.findViewById(R.id.layout_no_content);
            RecyclerView list = main.findViewById(R.id.rv_game_library_list);
            idleUntil(() -> emptyView.getVisibility() == View.VISIBLE && !refresher.isRefreshing());
            assertEquals(View.GONE, list.getVisibility());

            // The test relies on the address being read again at this fetch, so pointing the
            // property at the 25-game stub before tapping refresh changes what the button loads.
            System.setProperty("dreambox.gateway", many.baseUrl());
            emptyView.findViewById(R.id.refresh_btn).performClick();
            idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0 && !refresher.isRefreshing());
            assertEquals(View.GONE, emptyView.getVisibility());
            // The stub serves 25 games but the adapter holds 20, so the first load stops at twenty
            // rows.
            assertEquals(20, list.getAdapter().getItemCount());
            View row = list.getChildAt(0);
            assertEquals("Game 0", ((TextView) row.findViewById(R.id.tv_game_name)).getText().toString());
            // No pkg.gN package is installed, so the first row offers the download label.
            assertEquals("下载", ((TextView) row.findViewById(R.id.tv_action_button)).getText().toString());
        } finally {
            empty.stop();
            many.stop();
        }
    }

    @Test
    public void historyTabScrollsToTopWhenShown() throws Exception {
        GatewayServer many = catalogue(25);
        try {
            System.setProperty("dreambox.gateway", many.baseUrl());
            // History is written oldest first, pkg.g0 to pkg.g24, before the activity exists, so
            // the history tab reads all 25 at its first load.
            for (int i = 0; i < 25; i++) {
                AppPreferences.getInstance().addDownloadHistory("pkg.g" + i);
            }
            ActivityFindDreamBoxMain main = Robolectric.buildActivity(ActivityFindDreamBoxMain.class).setup().get();
            TabLayout tabs = main.findViewById(R.id.layout_fragment_tab);
            RecyclerView history = main.findViewById(R.id.rv_download_history_list);
            tabs.getTabAt(1).view.performClick();
            idleUntil(() -> history.getAdapter().getItemCount() == 25 && history.getChildCount() > 0);
            // newest first
            assertEquals("Game 24", ((TextView) history.getChildAt(0).findViewById(R.id.tv_game_name)).getText().toString());

            LinearLayoutManager layout = (LinearLayoutManager) history.getLayoutManager();
            // The list is scrolled away from the top and the test waits until that shows, then
            // leaves the tab and returns; showing the tab again must bring the first visible item
            // back to 0.
            history.scrollToPosition(20);
            idleUntil(() -> layout.findFirstVisibleItemPosition() > 0);
            tabs.getTabAt(0).view.performClick();
            tabs.getTabAt(1).view.performClick();
            idleUntil(() -> layout.findFirstVisibleItemPosition() == 0);
        } finally {
            many.stop();
        }
    }

    @Test
    public void actionButtonShowsTheButtonOfEachStatus() {
        ActivityFindDreamBoxMain main = Robolectric.buildActivity(ActivityFindDreamBoxMain.class).setup().get();
        // The row is inflated on its own and never attached to a list, so the button is bound
        // directly instead of through an adapter.
        View row = LayoutInflater.from(main).inflate(R.layout.item_main_game, null);
        GameActionButton button = row.findViewById(R.id.action_button);
        TextView text = button.findViewById(R.id.tv_action_button);
        View progress = button.findViewById(R.id.download_progressbar);
        button.bindActivity(main, "library");
        DisplayGame game = new DisplayGame("Solo", null, null, "pkg.solo", null, 1024, null, null, "u1");
        // Pairs of enum constant name and expected label; the name also serves as the assertion
        // message so a failure says which status broke.
        String[][] expected = {
                {"DOWNLOAD", "下载"}, {"UPDATE", "更新"}, {"DOWNLOAD_PAUSE", "继续下载"}, {"UPDATE_PAUSE", "继续更新"},
                {"WAITTINGDOWNLOAD", "等待中"}, {"UNZIPING", "安装中"}, {"INSTALL", "安装"}, {"INSTALLED", "开始游戏"}};
        for (String[] status : expected) {
            game.setGameStatus(DisplayGame.GameStatus.valueOf(status[0]));
            button.bindData("u1", game, "library", null);
            assertEquals(status[0], status[1], text.getText().toString());
            assertEquals(status[0], View.VISIBLE, text.getVisibility());
        }
        // Downloading hides the text entirely and shows the progress bar in its place.
        game.setGameStatus(DisplayGame.GameStatus.DOWNLOADING);
        button.bindData("u1", game, "library", null);
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // A queued label keeps no action of the status before it
        game.setGameStatus(DisplayGame.GameStatus.INSTALLED);
        // INSTALLED is bound first so a click action exists that the next bind has to clear.
        button.bindData("u1", game, "library", null);
        game.setGameStatus(DisplayGame.GameStatus.WAITTINGDOWNLOAD);
        button.bindData("u1", game, "library", null);
        assertFalse(text.hasOnClickListeners());
    }

    @Test
    public void tabsOfAFinishingActivityIgnoreLoadEventsAndLeaveTheDispatcherAtDestroy() {
        ActivityController<ActivityFindDreamBoxMain> controller = Robolectric.buildActivity(ActivityFindDreamBoxMain.class).setup();
        ActivityFindDreamBoxMain main = controller.get();
        // The activity is finishing before the fragments are added; commitNow attaches them
        // synchronously without a container, and the dispatch that follows must not touch views
        // that were never created.
        main.finish();
        GameLibraryFragment library = new GameLibraryFragment();
        main.getSupportFragmentManager().beginTransaction().add(library, null).add(new HistoryFragment(), null).commitNow();
        // Their views were never built
        EventDispatcher.getInstance().dispatchLoadFinished();

        // Destroy tears the fragments down; the dispatcher's private observer list is then read by
        // reflection, and the library's install listener must no longer be in it.
        controller.destroy();
        Object observers = ReflectionHelpers.getField(GameEventDispatcher.getInstance(), "observers");
        GameObserver[] left = ReflectionHelpers.callInstanceMethod(observers, "snapshot");
        assertFalse(Arrays.asList(left).contains(ReflectionHelpers.getField(library, "installListener")));
    }
}
