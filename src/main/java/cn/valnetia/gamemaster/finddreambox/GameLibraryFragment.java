/*
 * Shows the portal game catalogue as a pull-to-refresh list, with a search entry and an empty view
 * that has its own refresh button. A refresh installs a LibraryRefreshHandler and auto-triggers
 * the pull header. The handler's onRefreshBegin asks PortalGameManager to fetch games. The outcome
 * comes back through dataListener on EventDispatcher, which closes the spinner and redraws from
 * the manager's list. A separate observer on GameEventDispatcher redraws rows when packages are
 * installed or removed, and both listeners are added in onCreateView and removed in onDestroy.
 */
package cn.valnetia.gamemaster.finddreambox;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.EventDispatcher;
import cn.valnetia.gamemaster.data.InstalledAppList;
import cn.valnetia.gamemaster.data.PortalGameManager;
import cn.valnetia.gamemaster.event.GameEventDispatcher;
import cn.valnetia.gamemaster.event.GameObserver;
import cn.valnetia.gamemaster.statistic.SensorsStatistics;
import cn.valnetia.gamemaster.ui.ActivitySearchGame;
import cn.valnetia.gamemaster.ui.pullrefresh.PtrDalvolinFrameLayout;
import cn.valnetia.gamemaster.util.AppOperationHelper;
import cn.valnetia.gamemaster.util.UiHelper;

import com.brisario.viewcommon.util.DensityUtil;
import com.dalvolin.common.Logger;
import com.dalvolin.common.net.NetworkStateCallback;
import com.dalvolin.dreambox.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class GameLibraryFragment extends Fragment {
    private RecyclerView recyclerView;
    private PtrDalvolinFrameLayout refreshLayout;
    private GameListAdapter adapter;
    private View rootView;
    private View refreshButton;
    private View emptyView;
    private View searchBackground;
    private LinearLayoutManager layoutManager;

    public GameLibraryFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view tree is inflated first so initViews can look up its children. When the activity
        // is already dead, initViews and refresh are skipped, and refreshLayout stays null; the
        // refresh paths test for that.
        rootView = inflater.inflate(R.layout.fragment_game_library, container, false);
        Activity activity = getActivity();
        if(!UiHelper.isActivityDead(activity)) {
            initViews(activity);
            refresh();
        }
        // Listeners are registered even when the views were not set up. The data callbacks then do
        // nothing because refreshLayout is null, and the install callbacks check adapter for null.
        registerInstallListener();
        EventDispatcher.getInstance().add(this.dataListener);
        SensorsStatistics.trackEvent("app_dream_box_page_show",
                "page_name", "game_library");
        return rootView;
    }

    private void initViews(Activity activity) {
        searchBackground = rootView.findViewById(R.id.layout_search_game_bg);
        searchBackground.setOnClickListener(this::openSearch);
        recyclerView = rootView.findViewById(R.id.rv_game_library_list);
        refreshLayout = rootView.findViewById(R.id.swipeRefresher);
        // The header must be pulled to 1.2 times its own height before releasing it starts a
        // refresh.
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        layoutManager = new RvLinearLayoutManager(activity);
        // The adapter holds this empty list and fills it in setGames; the tag "library" is handed
        // to each row's action button.
        adapter = new GameListAdapter(activity, new ArrayList<>(), "library", new GameActionListener());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil.dpToPx(activity, 10.0f)));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnTouchListener(this::shouldInterceptTouch);
        emptyView = rootView.findViewById(R.id.layout_no_content);
        refreshButton = rootView.findViewById(R.id.refresh_btn);
        refreshButton.setOnClickListener(this::onRefreshClick);
    }

    private void openSearch(View v){
        UiHelper.startActivity(getActivity(), ActivitySearchGame.class);
    }

    // Consumes touches on the list while a refresh is running
    private boolean shouldInterceptTouch(View v, MotionEvent event) {
        return refreshLayout.isRefreshing();
    }

    private void onRefreshClick(View v) {
        this.refresh();
    }

    private void registerInstallListener() {
        GameEventDispatcher.getInstance().addObserver(installListener);
    }

    /**
     * Does nothing until initViews has run. The handler is reinstalled on each call, and
     * autoRefresh is posted 100 ms later on the layout's queue; the fetch then starts in the
     * handler's onRefreshBegin.
     */
    public void refresh() {
        if (this.refreshLayout != null) {
            setupRefreshHandler();
            refreshLayout.postDelayed(this::autoRefreshList, 100L);
        }
    }

    private void autoRefreshList() {
        this.refreshLayout.autoRefresh();
    }

    protected void setupRefreshHandler() {
        this.refreshLayout.setPtrHandler(createRefreshHandler());
    }

    protected PtrHandler createRefreshHandler() {
        return new LibraryRefreshHandler();
    }

    /**
     * Only starts the fetch; the list is redrawn later, when EventDispatcher reports an outcome to
     * dataListener.
     */
    private void refreshData() {
        PortalGameManager.getInstance().fetchPortalGames();
    }

    private void updateList() {
        PortalGameManager portalGameManager = PortalGameManager.getInstance();
        // An empty portal list swaps in the empty view, whose button reruns refresh; the adapter
        // keeps its previous rows while hidden.
        if (portalGameManager.isPortalListEmpty()) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
        } else {
            this.emptyView.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
            // Shows what getTopGames(20) returns, not the full list from getAllPortalGames.
            List<DisplayGame> displayGames = portalGameManager.getTopGames(20);
            this.adapter.setGames(displayGames);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Xmbox", String.format("[%s] - onResume", "GameLib"));
        // Game status is re-synced on each resume; setUserVisibleHint does the same when the tab
        // becomes visible while resumed.
        PortalGameManager.getInstance().syncGameStatus();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventDispatcher.getInstance().remove(this.dataListener);
        GameEventDispatcher.getInstance().removeObserver(installListener);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only when the tab becomes visible while the fragment is resumed, so this page-show
        // event is sent in addition to the one from onCreateView.
        if(isVisibleToUser && isResumed()){
            Logger.debug("XmboxInit", "game lib visible");
            PortalGameManager.getInstance().syncGameStatus();
            SensorsStatistics.trackEvent("app_dream_box_page_show",
                    "page_name", "game_library");
        }
    }

    /**
     * Every load outcome (success, empty, failure or finish) is handled the same way: the spinner
     * is closed and the list is redrawn from whatever the manager now holds.
     */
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
            // refreshLayout is null when initViews never ran, so events then leave the fragment
            // untouched.
            if (GameLibraryFragment.this.refreshLayout != null) {
                GameLibraryFragment.this.refreshLayout.refreshComplete();
                updateList();
            }
        }
    };
    /**
     * Added through registerInstallListener in onCreateView, removed in onDestroy.
     */
    private final GameObserver installListener = new AppInstallListener();
    /**
     * Each install or removal calls notifyDataSetChanged, which rebinds every row so its action
     * button gets bindData again for the same game.
     */
    class AppInstallListener extends GameObserver {
        /**
         * Network types are ignored here. Only package install and removal trigger a redraw.
         */
        @Override
        public void onNetworkType(NetworkStateCallback.NetworkType networkType) {
        }

        @Override
        public void onAppInfo(InstalledAppList.InstalledApp installedApp) {
            Log.d("XmboxGameInstall", String.format("[%s] - onAppInstalled:%s", "GameLib", installedApp));
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPackageEvent(String removedApp) {
            Log.d("XmboxGameInstall", String.format("[%s] - onAppRemoved:%s", "GameLib", removedApp));
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only start_game is handled and any other row action is ignored; the launch is skipped when
     * the activity is gone or the game is null.
     */
    private class GameActionListener implements GameListAdapter.OnGameActionListener {
        @Override
        public void onAction(@NonNull String action, DisplayGame game) {
            if ("start_game".equals(action)) {
                Activity activity = getActivity();
                if (!UiHelper.isActivityDead(activity) && game != null) {
                    AppOperationHelper.startGame(activity, game.getPackageName());
                }
            }
        }
    }

    private class LibraryRefreshHandler implements PtrHandler {
        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            // A pull is allowed only when the first row is completely visible. When no row is
            // completely visible, including an empty list, this returns NO_POSITION (-1), so the
            // pull is refused, unlike in HistoryFragment.
            return layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
            GameLibraryFragment.this.refreshData();
        }
    }
}
