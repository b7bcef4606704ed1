/*
 * Runs the game search screen. Typed text is debounced through a handler that searches 500 ms
 * after the last edit, while the search button, the keyboard search action and history taps search
 * at once. Each search trims the input, asks the game manager for matches and hands them to the
 * list fragment. A non-empty query hides the history panel and may store the query; an empty one
 * clears the results and shows history again. History is read from preferences as a
 * semicolon-joined string, reversed so the newest entry comes first, and cached by its raw text. A
 * static bit set tracks search outcome and is reset on empty input and in onDestroy.
 */
package cn.valnetia.gamemaster.ui;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.AppPreferences;
import cn.valnetia.gamemaster.data.PortalGameManager;
import cn.valnetia.gamemaster.finddreambox.FragmentGameSearch;
import cn.valnetia.gamemaster.statistic.SensorsStatistics;
import cn.valnetia.gamemaster.util.UiHelper;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.dalvolin.common.Logger;
import com.dalvolin.common.WeakHandler;
import com.dalvolin.common.net.NetworkMonitor;
import com.dalvolin.dreambox.R;

import java.util.ArrayList;
import java.util.List;

public class ActivitySearchGame extends ActivityBase {
    private static final String TAG = "XmboxSearch";
    private final static int SEARCH_SUCCESSFUL = 1 << 1;// 是否搜索成功
    private final static int CAN_SHOW_GAME = 1;// 搜索是否显示游戏列表
    private final static int IS_REPORTED = 1 << 2;//是否上报了无结果或者网络异常的事件
    /**
     * Static, so one value is shared by every instance of this activity and outlives each instance
     * until onDestroy or an empty search sets it back to 0. Bits are added with |= and cleared
     * with &= ~.
     */
    private static int searchState = 0;// 搜索状态标志位

    private final PortalGameManager gameRepository;
    private final AppPreferences historyStore;
    /**
     * Newest-first list from loadHistory, or null when the stored history is empty or has been
     * cleared.
     */
    private List<String> searchHistory;
    /**
     * Raw preference string last parsed by loadHistory; when the stored string equals it,
     * cachedHistory is returned without parsing again.
     */
    private String lastHistoryRaw;
    private List<String> cachedHistory;
    //软键盘
    private EditText searchInput;
    //最近搜索记录
    private View historyView;
    private SearchHistoryAdapter historyAdapter;
    private FragmentGameSearch gameListFragment;
    private final SearchHandler searchHandler = new SearchHandler(this);

    /**
     * historyStore must be assigned before loadHistory, which reads it. loadHistory runs while
     * lastHistoryRaw is still null, so its cache check is skipped and the stored string is parsed;
     * the two assignments after it then reset the cache key and the cached list.
     */
    public ActivitySearchGame() {
        this.gameRepository = PortalGameManager.getInstance();
        this.historyStore = AppPreferences.getInstance();
        this.searchHistory = this.loadHistory();
        this.lastHistoryRaw = "";
        this.cachedHistory = new ArrayList<>(5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_game);
        setupViews();
    }

    private void onBackClick(View view) {
        this.onBackPressed();
    }

    /**
     * All of these views must be bound before onResume, because onResume calls performSearch,
     * which uses searchInput, historyView, historyAdapter and gameListFragment.
     */
    private void setupViews() {
        this.findViewById(R.id.linear_back).setOnClickListener(this::onBackClick);
        this.findViewById(R.id.img_search).setOnClickListener(this::onSearchClick);
        this.initSearchInput();
        this.findViewById(R.id.linear_delete_input).setOnClickListener(this::onDeleteClick);
        this.initHistory();
        this.initFragment();
    }

    private void onSearchClick(View view) {
        this.performSearch(true);
    }

    /**
     * Clearing the text fires the text watcher, so about 500 ms later performSearch(false) runs on
     * the empty input and brings the history panel back.
     */
    private void onDeleteClick(View view) {
        String text = searchInput.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            showError(false, SearchError.NO_GAME);
            this.searchInput.setText("");
        }
    }

    private void initSearchInput() {
        this.searchInput = this.findViewById(R.id.edit_search_game);
        this.searchInput.setOnEditorActionListener(this::onEditorAction);
        this.searchInput.addTextChangedListener(textWatcher);
    }

    /**
     * Returns true only for the IME search action, so that event counts as handled; any other
     * action is left to the default handling.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            this.performSearch(true);
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            return true;
        }
        return false;
    }

    /**
     * The panel is shown only when there is at least one stored entry. The adapter copies the
     * list, so later changes to searchHistory reach it only through updateItems.
     */
    private void initHistory() {
        this.historyView = this.findViewById(R.id.view_search_history);
        if (this.searchHistory != null && this.searchHistory.size() > 0) {
            this.historyView.setVisibility(View.VISIBLE);
        } else {
            this.historyView.setVisibility(View.GONE);
        }
        // Drops the in-memory list and clears the stored history, then hides the panel. The
        // adapter holds its own copy, so its rows stay until updateItems is called.
        this.findViewById(R.id.view_clean_search_history).setOnClickListener(this::onCleanHistoryClick);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);//设置主轴排列方式
        layoutManager.setFlexWrap(FlexWrap.WRAP);//设置换行模式
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);//设置主轴对齐方式
        RecyclerView recyclerView = this.findViewById(R.id.recycler_history_search);
        recyclerView.setLayoutManager(layoutManager);
        this.historyAdapter = new SearchHistoryAdapter(this.searchHistory);
        recyclerView.setAdapter(this.historyAdapter);
    }

    private void onCleanHistoryClick(View view) {
        this.historyView.setVisibility(View.GONE);
        this.searchHistory = null;
        this.historyStore.clearSearchHistory();
    }

    /**
     * The fragment is declared in the inflated layout, so this lookup only works after
     * setContentView.
     */
    private void initFragment() {
        this.gameListFragment = (FragmentGameSearch) this.getSupportFragmentManager().findFragmentById(R.id.fragment_recycler_list_games);
    }

    /**
     * Hides the keyboard first, then posts finish on the main handler, so the activity closes
     * after the given delay instead of at once.
     */
    public void closeWithDelay(long delayMillis) {
        if (this.searchInput != null) {
            UiHelper.hideSoftKeyboard(this.getApplicationContext(), this.searchInput);
        }
        MainHandler.getInstance().postDelayed(this::finish, delayMillis);
    }

    @Override
    public void onBackPressed() {
        this.closeWithDelay(100);
    }

    /**
     * saveHistory is true for the button and the keyboard action, and false for debounced typing,
     * history taps and onResume. For example, input " ab " becomes "ab" and is stored only on the
     * true path.
     */
    private void performSearch(boolean saveHistory) {
        String query = this.searchInput.getText().toString().trim();
        Logger.debug(TAG, String.format("[%s] - search:[%s], save:%s", "ActivitySearchGame", query, saveHistory));
        if (!TextUtils.isEmpty(query)) {
            this.historyView.setVisibility(View.GONE);
            if (saveHistory) {
                this.historyStore.addSearchHistory(query);
            }
            List<DisplayGame> result = this.querySearchResults(query);
            Logger.debug(TAG, String.format("[%s] - search result list:[%s]", "ActivitySearchGame", result));
            this.gameListFragment.showSearchResult(result, query);
            // querySearchResults maps an empty list to null, so both shapes of "no games" end up
            // false here.
            boolean hasResult = result != null && !result.isEmpty();
            searchState |= CAN_SHOW_GAME;
            if (hasResult) {
                searchState |= SEARCH_SUCCESSFUL;
            } else if (saveHistory) {
                searchState &= ~SEARCH_SUCCESSFUL;
                searchState |= IS_REPORTED;
            }
            // Every non-empty search is reported, including the debounced ones that are not saved
            // to history.
            reportSearchResult(query, hasResult);
            boolean error = !hasResult;
            // The error kind depends only on connectivity at this moment: NET_EXCEPTION when
            // offline, NO_GAME otherwise.
            SearchError errorType = NetworkMonitor.peekInstance().isConnected() ?
                    SearchError.NO_GAME : SearchError.NET_EXCEPTION;
            showError(error, errorType);
        } else {
            //文本框为空时
            searchState = 0;
            this.gameListFragment.showSearchResult(null, query);
            showError(false, SearchError.NO_GAME);
            // History is reloaded because a saving search may have added an entry since the panel
            // was last shown; the adapter is refreshed only when the list is non-empty.
            this.searchHistory = loadHistory();
            if (this.searchHistory != null && this.searchHistory.size() != 0) {
                this.historyView.setVisibility(View.VISIBLE);
                this.historyAdapter.updateItems(this.searchHistory);
            }
        }

    }

    private void showError(boolean show, SearchError errorType) {
    }

    /**
     * Game status is synced before searching, so results reflect the current state. An empty
     * result becomes null, which is what the fragment receives.
     */
    private List<DisplayGame> querySearchResults(String query) {
        this.gameRepository.syncGameStatus();
        List<DisplayGame> results = this.gameRepository.searchGames(query);
        return results.isEmpty() ? null : results;
    }

    /**
     * On first show the input is empty, so this displays history. On return with text present, the
     * search runs again without being saved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.performSearch(false);
    }

    /**
     * Pending debounced searches are removed so none runs after destruction; the static state is
     * reset for the next instance and Glide's memory cache is cleared.
     */
    @Override
    protected void onDestroy() {
        searchState = 0;
        this.searchHandler.removeCallbacksAndMessages(null);
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    /**
     * The order is reversed so the newest entry comes first, e.g. raw "a;b;c" gives ["c","b","a"].
     * Java's split drops trailing empty strings, so "a;b;" gives ["b","a"]. An unchanged raw
     * string returns the same cached list object, and empty raw returns null.
     */
    private List<String> loadHistory() {
        String raw = this.historyStore.getSearchHistory();
        Logger.debug(TAG, String.format("[%s] - local search history:%s", "ActivitySearchGame", raw));

        if (this.lastHistoryRaw != null && this.lastHistoryRaw.equals(raw)) {
            return this.cachedHistory;
        }

        this.lastHistoryRaw = raw;
        List<String> history;
        if (!TextUtils.isEmpty(raw)) {
            history = new ArrayList<>(5);
            String[] items = raw.split(";");
            // 最近的记录排在最前面
            for (int i = 0; i < items.length; i++) {
                history.add(items[items.length - i - 1]);
            }
            this.cachedHistory = history;
            return history;
        }

        this.cachedHistory = null;
        return null;
    }

    /**
     * Keeps its own list, filled from the given list or left empty when that list is null.
     */
    private class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.HistoryViewHolder> {

        private final List<String> items;

        private SearchHistoryAdapter(List<String> initialItems) {
            this.items = new ArrayList<>(5);
            if (initialItems != null) {
                this.items.addAll(initialItems);
            }
        }

        /**
         * newItems must not be null; the only caller passes a list it has just checked as
         * non-empty.
         */
        private void updateItems(List<String> newItems) {
            this.items.clear();
            this.items.addAll(newItems);
            this.notifyDataSetChanged();
        }

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_search_history, parent, false);
            return new HistoryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
            String item = this.items.get(position);
            holder.textView.setText(item);
            // The listener is set again on each bind, so after recycling it always carries this
            // row's text.
            holder.textView.setOnClickListener(v -> this.onHistoryItemClick(item, v));
        }

        /**
         * setText also fires the text watcher, so a second, debounced search follows 500 ms after
         * this immediate one. The cursor moves to the end of the text, and neither search saves to
         * history.
         */
        private void onHistoryItemClick(String item, View v) {
            ActivitySearchGame.this.searchInput.setText(item);
            ActivitySearchGame.this.searchInput.setSelection(item.length());
            ActivitySearchGame.this.performSearch(false);
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        class HistoryViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            private HistoryViewHolder(@NonNull View itemView) {
                super(itemView);
                this.textView = itemView.findViewById(R.id.text_search_history);
            }
        }
    }

    /**
     * onMessage receives the activity from the base class and searches only while UiHelper does
     * not report it dead.
     */
    private static class SearchHandler extends WeakHandler<ActivitySearchGame> {

        private SearchHandler(ActivitySearchGame activity) {
            super(activity);
        }

        @Override
        protected void onMessage(ActivitySearchGame activity, Message msg) {
            if (!UiHelper.isActivityDead(activity)) {
                activity.performSearch(false);
            }
        }

        /**
         * Debounces by removing any pending message 1 before queueing a new one, e.g. typing "abc"
         * quickly gives a single search 500 ms after the "c".
         */
        void scheduleSearch() {
            this.removeMessages(1);
            this.sendEmptyMessageDelayed(1, 500);
        }
    }

    /**
     * Only afterTextChanged acts; every edit, including programmatic setText, restarts the 500 ms
     * debounce.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {
            searchHandler.scheduleSearch();
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    private enum SearchError {
        NET_EXCEPTION,
        NO_GAME
    }

    /**
     * Sends the trimmed query and whether any game was found as one statistics event.
     */
    private void reportSearchResult(String searchContent, boolean isSuccess) {
        SensorsStatistics.trackVarargsEvent("app_dream_search_result",
                "search_content", searchContent,
                "is_succeed", isSuccess);
    }
}
