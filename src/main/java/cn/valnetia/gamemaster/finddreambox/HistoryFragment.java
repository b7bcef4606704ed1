/*
 * Shows the portal games whose package names appear in the stored download history, as a
 * pull-to-refresh list with an empty view. Refreshing works as in the game library: a
 * HistoryRefreshHandler is installed and autoRefresh is posted, then the handler fetches portal
 * games. When EventDispatcher reports an outcome, dataListener closes the spinner and rebuilds the
 * list. The list is also rebuilt without a fetch when the tab becomes visible or a row reports
 * download_game.
 */
package cn.valnetia.gamemaster.finddreambox;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.AppPreferences;
import cn.valnetia.gamemaster.data.EventDispatcher;
import cn.valnetia.gamemaster.data.PortalGameManager;
import cn.valnetia.gamemaster.statistic.SensorsStatistics;
import cn.valnetia.gamemaster.ui.pullrefresh.PtrDalvolinFrameLayout;
import cn.valnetia.gamemaster.util.AppOperationHelper;
import cn.valnetia.gamemaster.util.UiHelper;

import com.brisario.viewcommon.util.DensityUtil;
import com.brisario.viewcommon.util.StringUtil;
import com.dalvolin.common.Logger;
import com.dalvolin.dreambox.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment {
    private RecyclerView recyclerView;
    private PtrDalvolinFrameLayout refreshLayout;
    private GameListAdapter adapter;
    private View rootView;
    private View emptyView;
    private TextView refreshButton;
    private LinearLayoutManager layoutManager;

    public HistoryFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_download_history, container, false);
        Activity activity = getActivity();
        // When the activity is dead, the views stay unset and refreshLayout remains null; refresh
        // and dataListener check for that before doing anything.
        if(!UiHelper.isActivityDead(activity)) {
            initViews(activity);
            refresh();
        }
        EventDispatcher.getInstance().add(dataListener);
        return rootView;
    }

    private void initViews(Activity activity) {
        this.refreshLayout = this.rootView.findViewById(R.id.swipeRefresher);
        this.refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);

        this.recyclerView = this.rootView.findViewById(R.id.rv_download_history_list);
        layoutManager = new RvLinearLayoutManager(activity);
        // The "history" tag goes to each row's action button, and HistoryActionListener receives
        // every button action.
        this.adapter = new GameListAdapter(activity, new ArrayList<>(), "history", new HistoryActionListener());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil.dpToPx(activity, 10.0f)));
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setOnTouchListener(this::shouldInterceptTouch);
        this.emptyView = this.rootView.findViewById(R.id.layout_no_content);
        this.refreshButton = this.rootView.findViewById(R.id.refresh_btn);
        this.refreshButton.setOnClickListener(this::onRefreshClick);
    }

    // Consumes touches on the list while a refresh is running
    private boolean shouldInterceptTouch(View v, MotionEvent event) {
        return this.refreshLayout.isRefreshing();
    }

    private void onRefreshClick(View v) {
        this.refresh();
    }

    private final EventDispatcher.EventListener dataListener = new EventDispatcher.EventListener() {
        @Override
        public void onLoadSucceeded() {
            refreshFromEvent();
        }

        @Override
        public void onLoadEmpty() {
            refreshFromEvent();
        }

        @Override
        public void onLoadFailed(int status) {
            refreshFromEvent();
        }

        @Override
        public void onLoadFinished() {
            refreshFromEvent();
        }

        private void refreshFromEvent() {
            // Null only when initViews never ran; load events then change nothing.
            if (HistoryFragment.this.refreshLayout != null) {
                HistoryFragment.this.refreshLayout.refreshComplete();
                updateList();
            }
        }
    };

    /**
     * Reinstalls the handler on each call and posts autoRefresh 100 ms later; the fetch itself
     * starts in HistoryRefreshHandler.onRefreshBegin.
     */
    public void refresh() {
        if (this.refreshLayout != null) {
            this.setupRefreshHandler();
            this.refreshLayout.postDelayed(this::autoRefreshList, 100L);
        }
    }

    private void autoRefreshList() {
        this.refreshLayout.autoRefresh();
    }

    protected void setupRefreshHandler() {
        this.refreshLayout.setPtrHandler(this.createRefreshHandler());
    }

    protected PtrHandler createRefreshHandler() {
        return new HistoryRefreshHandler();
    }

    private void refreshData() {
        PortalGameManager.getInstance().fetchPortalGames();
    }

    private void updateList() {
        PortalGameManager portalGameManager = PortalGameManager.getInstance();
        List<String> downHistoryList = AppPreferences.getInstance().getDownloadHistory();
        // The empty view is shown when the portal list is empty or no history is stored. A stored
        // but empty history, or one that matches no game, still shows the list with zero rows.
        if (portalGameManager.isPortalListEmpty() || downHistoryList == null) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
        } else {
            this.emptyView.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);

            List<DisplayGame> displayGames = filterGames(portalGameManager.getAllPortalGames(), downHistoryList);
            this.adapter.setGames(displayGames);
        }
    }

    /**
     * Keeps the history's order and takes, for each entry, the first game with that package name;
     * null games are skipped and unmatched entries dropped. For history [a, c] and games [A(a),
     * B(b), C(c)] the result is [A, C], and a package listed twice in the history appears twice.
     */
    private List<DisplayGame> filterGames(List<DisplayGame> games, List<String> downloadHistory) {
        List<DisplayGame> newList = new ArrayList<>();
        for (String downHistory : downloadHistory) {
            for (DisplayGame displayGame : games) {
                if (displayGame == null || !StringUtil.equals(downHistory, displayGame.getPackageName())) {
                    continue;
                }
                newList.add(displayGame);
                break;
            }
        }
        return newList;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only once the fragment is resumed, this rebuilds from cached data without fetching,
        // scrolls back to the first row and records the history page view.
        if(isVisibleToUser && isResumed()){
            Logger.debug("XmboxInit", "game history visible");
            updateList();
            scrollToTop();
            SensorsStatistics.trackEvent("app_dream_box_page_show",
                    "page_name", "history_list");
        }
    }

    private void scrollToTop() {
        // Offset 0 puts the first row's top edge at the top of the list.
        layoutManager.scrollToPositionWithOffset(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the data listener is removed; this fragment registers no install observer.
        EventDispatcher.getInstance().remove(this.dataListener);
    }

    private class HistoryActionListener implements GameListAdapter.OnGameActionListener {
        @Override
        public void onAction(@NonNull String action, DisplayGame game) {
            // download_game rebuilds the list from the stored history and jumps to the top.
            // start_game launches the game unless the activity is gone or the game is null. Other
            // actions are ignored.
            switch (action) {
                case "download_game":
                    updateList();
                    scrollToTop();
                    break;
                case "start_game":
                    Activity activity = getActivity();
                    if (!UiHelper.isActivityDead(activity) && game != null) {
                        AppOperationHelper.startGame(activity, game.getPackageName());
                    }
                    break;
            }
        }
    }

    private class HistoryRefreshHandler implements PtrHandler {
        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            // Unlike the library, NO_POSITION (-1) is accepted, so a pull can start when no row is
            // completely visible, including when the list is empty.
            return layoutManager.findFirstCompletelyVisibleItemPosition() <= 0;
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
            HistoryFragment.this.refreshData();
        }
    }
}
