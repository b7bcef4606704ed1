/*
 * Shows game search results in a RecyclerView, or a placeholder with a "tell us" button when there
 * is nothing to show. The owner passes the list and keyword to showSearchResult; the stored
 * keyword later goes to UnsupportedGameDialog from the button. Rows report actions back through
 * SearchResultActionListener, which launches a game by package for the "start_game" key. A
 * page-show event is tracked once when the view is created and again each time the fragment
 * becomes visible while resumed.
 */
package cn.valnetia.gamemaster.finddreambox;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.dialog.UnsupportedGameDialog;
import cn.valnetia.gamemaster.statistic.SensorsStatistics;
import cn.valnetia.gamemaster.util.AppOperationHelper;
import cn.valnetia.gamemaster.util.UiHelper;

import com.brisario.viewcommon.util.DensityUtil;
import com.brisario.viewcommon.util.StringUtil;
import com.dalvolin.common.Logger;
import com.dalvolin.dreambox.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentGameSearch extends Fragment {

    private View rootView;

    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;

    private GameListAdapter gameListAdapter;

    private View noGameLayout;

    /**
     * Last keyword given to showSearchResult; it is null until the first call.
     */
    private String keyword;

    private TextView tellUsButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_game_search, container, false);
        FragmentActivity activity = getActivity();
        // Views are bound only while the activity is alive.
        if (!UiHelper.isActivityDead(activity)) {
            initViews(activity);
        }
        SensorsStatistics.trackEvent("app_dream_box_page_show", "page_name",
                "game_search");
        return rootView;
    }

    private void initViews(Activity activity) {
        recyclerView = rootView.findViewById(R.id.rv_game_library_list);
        layoutManager = new RvLinearLayoutManager(activity);
        // The adapter starts with an empty list; showSearchResult supplies the games later.
        gameListAdapter = new GameListAdapter(activity, new ArrayList<>(), "search", new SearchResultActionListener());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil.dpToPx(activity, 10.0F)));
        recyclerView.setAdapter(gameListAdapter);
        noGameLayout = rootView.findViewById(R.id.layout_search_no_game);
        tellUsButton = noGameLayout.findViewById(R.id.tell_us_button);
        tellUsButton.setOnClickListener(view -> onTellUsClick(activity, view));
    }

    private void onTellUsClick(Activity activity, View view) {
        UnsupportedGameDialog.showDialog(activity, keyword);
    }

    /**
     * Must run after the views are bound. An empty keyword hides both views; a null list or
     * missing adapter shows the placeholder; otherwise the list replaces the adapter's games. An
     * empty but non-null list takes the last branch, so for keyword "abc" only a null list shows
     * the placeholder.
     */
    public void showSearchResult(List<DisplayGame> gameList, String keyword) {
        // Stored before any check, so the dialog receives the latest keyword even when nothing is
        // found.
        this.keyword = keyword;
        if (StringUtil.isEmpty(keyword)) {
            recyclerView.setVisibility(View.GONE);
            noGameLayout.setVisibility(View.GONE);
            return;
        }
        if (gameListAdapter == null || gameList == null) {
            recyclerView.setVisibility(View.GONE);
            noGameLayout.setVisibility(View.VISIBLE);
            return;
        }
        recyclerView.setVisibility(View.VISIBLE);
        noGameLayout.setVisibility(View.GONE);
        gameListAdapter.setGames(gameList);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The isResumed check limits tracking to a fragment that is on screen, not a hint
        // delivered before it resumes.
        if (isVisibleToUser && isResumed()) {
            Logger.debug("XmboxInit", "game lib visible");
            SensorsStatistics.trackEvent("app_dream_box_page_show", "page_name",
                    "game_search");
        }
    }

    private class SearchResultActionListener implements GameListAdapter.OnGameActionListener {
        @Override
        public void onAction(String actionKey, DisplayGame game) {
            // Other action keys are ignored, and so are a null game and a dead activity.
            if ("start_game".equals(actionKey)) {
                FragmentActivity activity = getActivity();
                if (UiHelper.isActivityDead(activity) || game == null) {
                    return;
                }
                AppOperationHelper.startGame(activity, game.getPackageName());
            }
        }
    }
}
