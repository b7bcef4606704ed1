/*
 * Tests the search activity, its history chips, the feedback dialog for games that are not found,
 * and the search and history rules in PortalGameManager and AppPreferences. setUp resets
 * singletons, waits for the network, fetches the portal list from the shared gateway and idles
 * until it is non-empty. Only then does it build the search activity and cache its input and
 * result list, so every test starts with games loaded and the screen open. Delays on the screen
 * are passed by advancing the main looper's clock through idle and idleUntil, not by waiting in
 * real time.
 */
package cn.valnetia.gamemaster.finddreambox;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.gamemaster.AnimationClockShadow;
import cn.valnetia.gamemaster.ProcessState;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.AppPreferences;
import cn.valnetia.gamemaster.data.PortalGameManager;
import cn.valnetia.gamemaster.dialog.FeedbackSuccessDialog;
import cn.valnetia.gamemaster.dialog.UnsupportedGameDialog;
import cn.valnetia.gamemaster.ui.ActivitySearchGame;

import com.dalvolin.common.net.NetworkMonitor;
import com.dalvolin.dreambox.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.GatewayServer;

import static cn.valnetia.gamemaster.finddreambox.MainScreenTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6 jobs of the search screen and the "tell us" feedback, with the rules they rest on; the
 * game list comes from the gateway replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnimationClockShadow.class)
public class SearchScreenTest {

    private static GatewayServer gateway;

    /**
     * Rebuilt by setUp for each test, along with input and results.
     */
    private ActivitySearchGame search;
    private EditText input;
    private RecyclerView results;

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
        ProcessState.resetSingletons();
        ProcessState.waitFor(() -> NetworkMonitor.peekInstance().isConnected());
        PortalGameManager.getInstance().fetchPortalGames();
        // The fetch finishes asynchronously; the list must be non-empty before the activity exists
        // so searches have games to match.
        idleUntil(() -> !PortalGameManager.getInstance().isPortalListEmpty());
        search = Robolectric.buildActivity(ActivitySearchGame.class).setup().get();
        input = search.findViewById(R.id.edit_search_game);
        results = search.findViewById(R.id.rv_game_library_list);
    }

    private static void idle(long millis) {
        // Advances only the main looper's clock by millis, running tasks that fall due; background
        // threads get no extra time.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        // Reads only attached children, so the names are the visible rows in display order.
        for (int i = 0; i < results.getChildCount(); i++) {
            names.add(((TextView) results.getChildAt(i).findViewById(R.id.tv_game_name)).getText().toString());
        }
        return names;
    }

    private static List<String> packages(List<DisplayGame> games) {
        List<String> names = new ArrayList<>();
        for (DisplayGame game : games) {
            names.add(game.getPackageName());
        }
        return names;
    }

    private static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        View view = toast.getView();
        // A toast with a custom layout carries its text in toast_text; otherwise the plain text
        // recorded by ShadowToast is used.
        return view != null ? ((TextView) view.findViewById(R.id.toast_text)).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    @After
    public void endApp() throws Exception {
        ProcessState.endApp();
    }

    @Test
    public void typingSearchesAfterPauseAndSearchKeySavesHistoryChipsAndBack() throws Exception {
        input.setText("tkpz");
        // After 300 ms the list is still hidden, so the search waits for a longer pause in typing;
        // further idling lets it run. Typing alone saves nothing to history.
        idle(300);
        assertEquals(View.GONE, results.getVisibility());
        idle(300);
        idleUntil(() -> results.getChildCount() == 1);
        assertEquals(List.of("Sky Runner"), shownNames());
        assertEquals("", AppPreferences.getInstance().getSearchHistory());

        search.findViewById(R.id.img_search).performClick();
        input.setText("龙之岛");
        // The IME search action saves the query. The stored history is oldest first, with a ';'
        // after each entry.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("tkpz;龙之岛;", AppPreferences.getInstance().getSearchHistory());

        search.findViewById(R.id.linear_delete_input).performClick();
        // Clearing the input brings back the history panel, with one chip per saved query and the
        // results hidden.
        idle(600);
        View historyView = search.findViewById(R.id.view_search_history);
        RecyclerView chips = search.findViewById(R.id.recycler_history_search);
        idleUntil(() -> historyView.getVisibility() == View.VISIBLE && chips.getChildCount() == 2);
        assertEquals(View.GONE, results.getVisibility());
        // Chips run newest first, the reverse of the stored string; tapping the older chip refills
        // the input and runs that search again.
        TextView newest = chips.getChildAt(0).findViewById(R.id.text_search_history);
        TextView oldest = chips.getChildAt(1).findViewById(R.id.text_search_history);
        assertEquals("龙之岛", newest.getText().toString());
        oldest.performClick();
        assertEquals("tkpz", input.getText().toString());
        idleUntil(() -> shownNames().equals(List.of("Sky Runner")));

        // Clearing history hides the panel and empties the stored string at once, without idling.
        search.findViewById(R.id.view_clean_search_history).performClick();
        assertEquals(View.GONE, historyView.getVisibility());
        assertEquals("", AppPreferences.getInstance().getSearchHistory());

        InputMethodManager imm = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Back hides the keyboard at once but finishes the activity only after a short delay,
        // which 100 ms of looper time covers.
        search.findViewById(R.id.linear_back).performClick();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(search.isFinishing());
        idle(100);
        assertTrue(search.isFinishing());
    }

    @Test
    public void historyShowsAgainWhenTheSameSearchesFollowClearing() throws Exception {
        View historyView = search.findViewById(R.id.view_search_history);
        // Two identical rounds: if history could not reappear after being cleared, the second
        // round's idleUntil would time out.
        for (int round = 0; round < 2; round++) {
            for (String query : new String[]{"a", "b"}) {
                input.setText(query);
                input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            }
            search.findViewById(R.id.linear_delete_input).performClick();
            idleUntil(() -> historyView.getVisibility() == View.VISIBLE);
            search.findViewById(R.id.view_clean_search_history).performClick();
        }
    }

    @Test
    public void noResultTellUsFeedbackNeedsNameAndServerThenShowsSuccess() {
        input.setText("zzz");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View noGame = search.findViewById(R.id.layout_search_no_game);
        // A search with no match shows the no-game layout straight after the search action, with
        // no idling.
        assertEquals(View.VISIBLE, noGame.getVisibility());

        noGame.findViewById(R.id.tell_us_button).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertTrue(feedback instanceof UnsupportedGameDialog && feedback.isShowing());
        // The feedback dialog opens with the search query already in the game-name field.
        assertEquals("zzz", ((EditText) feedback.findViewById(R.id.et_game_name)).getText().toString());

        feedback.findViewById(R.id.bt_submit).performClick();
        // Submitting with no server picked shows the reminder toast and keeps the dialog open.
        assertEquals(search.getString(R.string.custom_bottom_feedback_dialog_remind), latestToast());
        assertTrue(feedback.isShowing());

        TextView server = feedback.findViewById(R.id.tv_game_server);
        server.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        String first = (String) list.getAdapter().getItem(0);
        // Picking the first entry of the popup list must close the popup and copy that entry into
        // the server field.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(popup.isShowing());
        assertEquals(first, server.getText().toString());

        feedback.findViewById(R.id.bt_submit).performClick();
        // With both name and server filled, submit closes the form and opens the success dialog,
        // whose button dismisses it.
        assertFalse(feedback.isShowing());
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(success instanceof FeedbackSuccessDialog && success.isShowing());
        assertEquals("反馈成功", ((TextView) success.findViewById(R.id.title)).getText().toString());
        success.findViewById(R.id.custom_button).performClick();
        assertFalse(success.isShowing());
    }

    @Test
    public void searchGamesMatchesLabelsAnyCaseAndPinyinByPrefix() {
        PortalGameManager games = PortalGameManager.getInstance();
        // Label matching ignores case, and a Latin query can also match a label's pinyin, either
        // by initials or by full syllables read from the label's first character.
        assertEquals(List.of("com.stubgames.skyrunner"), packages(games.searchGames("SKY r")));
        assertEquals(List.of("com.stubgames.dragonisle"), packages(games.searchGames("龙之")));
        assertEquals(List.of("com.stubgames.dragonisle"), packages(games.searchGames("lzd")));
        assertEquals(List.of("com.stubgames.pixelfarm"), packages(games.searchGames("xiangsu")));
        assertEquals(List.of("com.stubgames.pixelfarm"), packages(games.searchGames("农场")));
        // pinyin matches only from its start; Chess Club is no dream-box game
        assertEquals(List.of(), games.searchGames("zhidao"));
        assertEquals(List.of(), games.searchGames("chess"));
    }

    @Test
    public void searchHistoryKeepsTenNewestLastWithSixteenCharCap() {
        AppPreferences prefs = AppPreferences.getInstance();
        // A 17-character query is stored as its first 15 characters followed by "...".
        prefs.addSearchHistory("abcdefghijklmnopq");
        assertEquals("abcdefghijklmno...;", prefs.getSearchHistory());
        // Ten more entries make eleven, so the oldest, the truncated one, is dropped and ten
        // remain.
        for (int i = 0; i < 10; i++) {
            prefs.addSearchHistory("q" + i);
        }
        assertEquals("q0;q1;q2;q3;q4;q5;q6;q7;q8;q9;", prefs.getSearchHistory());
        // Re-adding an entry that is already present moves it to the newest end instead of storing
        // it twice.
        prefs.addSearchHistory("q3");
        assertEquals("q0;q1;q2;q4;q5;q6;q7;q8;q9;q3;", prefs.getSearchHistory());
    }

    @Test
    public void showSearchResultStates() {
        FragmentGameSearch fragment = (FragmentGameSearch) search.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_recycler_list_games);
        View noGame = search.findViewById(R.id.layout_search_no_game);
        // A null list with a keyword means nothing matched, so the no-game layout shows; an empty
        // list still shows the list and no no-game layout; a null list with an empty keyword hides
        // both.
        fragment.showSearchResult(null, "x");
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, noGame.getVisibility());
        fragment.showSearchResult(Collections.emptyList(), "x");
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, noGame.getVisibility());
        fragment.showSearchResult(null, "");
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.GONE, noGame.getVisibility());
    }
}
