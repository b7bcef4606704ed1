/*
 * Hosts a two-page ViewPager with a matching TabLayout, checks for an app upgrade at startup, and
 * starts a game install when an intent carries a package name. onCreate builds the fragments and
 * titles first, because initViews hands the fragment array to the pager adapter and setupTabs
 * reads the titles. Tab and page state meet in selectedTabIndex: both the tab listener and
 * selectTab restyle the previously recorded tab as unselected, store the new index, then restyle
 * and select the new tab and move the pager to it. A swipe reaches the tabs through
 * TabLayoutOnPageChangeListener, which in turn fires the selection listener.
 */
package cn.valnetia.gamemaster.finddreambox;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.AppStorage;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.data.AppPreferences;
import cn.valnetia.gamemaster.data.PortalGameManager;
import cn.valnetia.gamemaster.download.InstallHelper;
import cn.valnetia.gamemaster.upgrade.UpgradeManager;
import cn.valnetia.gamemaster.upgrade.UpgradeData.UpdateInfo;
import cn.valnetia.gamemaster.util.StatusBarHelper;
import cn.valnetia.gamemaster.util.UiHelper;
import cn.valnetia.gamemaster.ui.ActivityBase;

import com.google.android.material.tabs.TabLayout;
import com.brisario.viewcommon.util.DensityUtil;
import com.brisario.viewcommon.util.StringUtil;
import com.dalvolin.common.net.NetworkMonitor;
import com.dalvolin.dreambox.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityFindDreamBoxMain extends ActivityBase {

    /**
     * Pages keyed by position 0 and 1; createFragments fills this same instance, and it is then
     * passed to the pager adapter.
     */
    private SparseArray<Fragment> fragments = new SparseArray<>();

    private ViewPager viewPager;

    private List<String> tabTitles = new ArrayList<>();

    private TabLayout tabLayout;

    private ImageView updateRedPoint;

    private View updateIcon;

    /**
     * Index of the tab last styled as selected; it is read to deselect the old tab before being
     * overwritten, and onResume reapplies it.
     */
    private int selectedTabIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_dream_box_main);
        StatusBarHelper.setupStatusBar(this);
        initFragmentsAndTitles();
        initViews();
        // The result arrives later in onUpdateChecked, after initViews has already bound the
        // red-dot view.
        checkUpdate();
        AppPreferences.getInstance().activate();
        // Only the launch intent is handled here; intents delivered while the activity is alive
        // come through onNewIntent.
        installFromNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        installFromNotification(intent);
    }

    /**
     * The finished-download notification opens this activity with the package to install; the
     * install starts as the row's install tap starts it.
     */
    private void installFromNotification(Intent intent) {
        String packageName = intent.getStringExtra("extra_system_install");
        // An ordinary launch without this extra installs nothing.
        if (packageName != null) {
            InstallHelper.installGame(this, PortalGameManager.getInstance().getPortalGameByPackage(packageName));
        }
    }

    private void checkUpdate() {
        UpgradeManager.initialize(AppMain.getAppContext(),
                AppStorage.getDataClient().getServiceLocation(),
                NetworkMonitor.peekInstance())
                .checkNewVersion(this::onUpdateChecked);
    }

    /**
     * A null info means no newer version, which hides the red dot; a non-null info shows it.
     */
    private void onUpdateChecked(@Nullable UpdateInfo updateInfo) {
        boolean hasNewVersion = updateInfo != null;
        setUpdateRedPointVisible(hasNewVersion);
        // The dialog call is scheduled 800 ms later whether or not an update was found.
        MainHandler.getInstance().postDelayed(this::showUpdateDialog, 800);
    }

    private void showUpdateDialog() {
        UpgradeManager.getInstance().showUpgradeDialog(this, false, true);
    }

    private void setUpdateRedPointVisible(boolean visible) {
        // The view is null until initViews has run.
        if (updateRedPoint != null) {
            updateRedPoint.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void initFragmentsAndTitles() {
        fragments = createFragments();
        tabTitles = createTabTitles();
    }

    /**
     * Fills the existing field rather than a new array, so the returned object is the same one
     * assigned back in initFragmentsAndTitles.
     */
    private SparseArray<Fragment> createFragments() {
        fragments.put(0, new GameLibraryFragment());
        fragments.put(1, new HistoryFragment());
        return fragments;
    }

    /**
     * Title order must match the fragment keys, library at 0 and download history at 1, because
     * tab i moves the pager to item i.
     */
    private List<String> createTabTitles() {
        List<String> titles = new ArrayList<>();
        Resources resources = getResources();
        titles.add(resources.getString(R.string.fragment_type_game_library));
        titles.add(resources.getString(R.string.fragment_type_download_history));
        return titles;
    }

    private void initViews() {
        updateIcon = findViewById(R.id.iv_update);
        updateIcon.setOnClickListener(v -> onUpdateIconClick(v));
        updateRedPoint = findViewById(R.id.iv_update_red_point);
        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.layout_fragment_tab);
        SparseFragmentPagerAdapter pagerAdapter = new SparseFragmentPagerAdapter(getSupportFragmentManager(), fragments, 0);
        viewPager.setAdapter(pagerAdapter);
        // With two pages, a limit of one keeps both pages created.
        viewPager.setOffscreenPageLimit(1);
        pagerAdapter.notifyDataSetChanged();
        adjustStatusBarPadding();
        setupTabs();
    }

    /**
     * The red dot is hidden before the dialog call, whatever its outcome; a false result from
     * showUpgradeDialog shows a toast instead.
     */
    private void onUpdateIconClick(View v) {
        if (updateRedPoint != null) {
            updateRedPoint.setVisibility(View.GONE);
        }
        boolean showUpgradeDialogResult = UpgradeManager.getInstance().showUpgradeDialog(this, true, false);
        if (!showUpgradeDialogResult) {
            UiHelper.showToastById(R.string.more_version_new);
        }
    }

    /**
     * The top margin is the status bar height raised to at least 20dp, plus 15dp; for example, if
     * 20dp converts to 60px and 15dp to 45px, a reported height of 72 gives 117px and a reported 0
     * gives 105px.
     */
    private void adjustStatusBarPadding() {
        View statusBarInsteadView = findViewById(R.id.status_bar_instead);
        int defaultStatusBarHeight = DensityUtil.dpToPx(this, 20);
        int statusBarHeight = StatusBarHelper.getStatusBarHeight(this);
        statusBarHeight = statusBarHeight < defaultStatusBarHeight ? defaultStatusBarHeight : statusBarHeight;
        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) statusBarInsteadView.getLayoutParams();
        layoutParams.topMargin = statusBarHeight + DensityUtil.dpToPx(this, 15);
        statusBarInsteadView.setLayoutParams(layoutParams);
    }

    /**
     * Each title gets a FragmentTypeLayout as its custom tab view; hasTabOfType skips a title that
     * is already present, so a repeated title adds no second tab.
     */
    private void setupTabs() {
        if (getResources() == null) {
            return;
        }
        for (int i = 0; i < tabTitles.size(); i++) {
            String title = tabTitles.get(i);
            FragmentTypeLayout typeLayout = new FragmentTypeLayout(this);
            typeLayout.setGameType(title);
            boolean hasTab = hasTabOfType(title);
            if (!hasTab) {
                tabLayout.addTab(tabLayout.newTab().setCustomView(typeLayout));
            }
        }
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setInlineLabel(false);
        // Listeners are added on every call; initViews, called only from onCreate, is the one
        // caller.
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    private final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            handleSelection(tab);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        private void handleSelection(TabLayout.Tab tab) {
            // The old tab is restyled before selectedTabIndex is overwritten;
            // getSelectedTabPosition already reports the newly selected tab.
            TabLayout.Tab unselectTab = tabLayout.getTabAt(selectedTabIndex);
            if (unselectTab != null) {
                updateTabState(unselectTab, false, selectedTabIndex);
            }
            selectedTabIndex = tabLayout.getSelectedTabPosition();
            updateTabState(tab, true, selectedTabIndex);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored index on each resume so that tab styles and the pager agree,
        // including the first resume, when no tab has been styled yet.
        selectTab(selectedTabIndex);
    }

    /**
     * An index with no tab returns early, and any other index than 0 or 1 changes nothing; moving
     * from 0 to 1 restyles tab 0 as unselected, stores 1, then styles and selects tab 1 and moves
     * the pager to page 1.
     */
    public void selectTab(int index) {
        TabLayout.Tab selectTab = tabLayout.getTabAt(index);
        if (selectTab == null) {
            return;
        }
        TabLayout.Tab unselectTab = tabLayout.getTabAt(selectedTabIndex);
        switch (index) {
            case 0:
                if (unselectTab != null) {
                    updateTabState(unselectTab, false, selectedTabIndex);
                }
                selectedTabIndex = 0;
                updateTabState(selectTab, true, selectedTabIndex);
                break;
            case 1:
                if (unselectTab != null) {
                    updateTabState(unselectTab, false, selectedTabIndex);
                }
                selectedTabIndex = 1;
                updateTabState(selectTab, true, selectedTabIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Matches by title text with StringUtil.equals; tabs whose custom view is not a
     * FragmentTypeLayout never match.
     */
    private boolean hasTabOfType(String type) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tabAt = tabLayout.getTabAt(i);
            View customView = tabAt.getCustomView();
            if (customView instanceof FragmentTypeLayout) {
                FragmentTypeLayout flayout = (FragmentTypeLayout) customView;
                if (StringUtil.equals(type, flayout.getGameType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tabs without a custom view are left alone; only selection moves the pager, while deselection
     * just restyles, and position serves as both the tab index and the page index.
     */
    private void updateTabState(TabLayout.Tab tab, boolean isSelected, int position) {
        FragmentTypeLayout typeLayout = (FragmentTypeLayout) tab.getCustomView();
        if (typeLayout == null) {
            return;
        }
        typeLayout.setSelect(isSelected);
        if (isSelected) {
            tab.select();
            viewPager.setCurrentItem(position);
        }
    }
}
