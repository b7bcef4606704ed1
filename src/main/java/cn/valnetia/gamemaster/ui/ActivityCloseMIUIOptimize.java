/*
 * Two-page guide that walks the user to turning off a system optimization. A ViewPager shows the
 * steps, and two bottom buttons change with the page: they move between pages or open the system
 * Settings or the developer options. stepIndex mirrors the current page and decides which labels
 * and listeners the buttons get. Page changes and button presses go through trackEvent.
 */
package cn.valnetia.gamemaster.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.valnetia.gamemaster.permission.PermissionsManager;
import cn.valnetia.gamemaster.util.UiHelper;

import com.dalvolin.dreambox.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 关闭MIUI优化
 *
 */
public class ActivityCloseMIUIOptimize extends ActivityBase {

    private ViewPager pager;
    /**
     * 0 for the first page and 1 for the second. It is set only in initViews and onPageSelected.
     */
    private int stepIndex;
    private TextView leftButton;
    private TextView rightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_miui_optimize);
        initViews();
        this.trackEvent(false, "");
    }

    private void initViews() {
        findViewById(R.id.close).setOnClickListener(this::onCloseClicked);
        this.pager = findViewById(R.id.step_view_pager);
        PageAdapter pageAdapter = new PageAdapter(getLayoutInflater());
        pager.setAdapter(pageAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Nothing to do
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes and button presses both end here, so the buttons always match the visible
                // page.
                stepIndex = getStepForPage(position);
                updateButtons();
                trackEvent(false, "");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Nothing to do
            }
        });
        // The pager starts on page 0 without firing onPageSelected, so updateButtons is called
        // once by hand.
        this.stepIndex = 0;
        this.leftButton = findViewById(R.id.button_left);
        this.rightButton = findViewById(R.id.button_right);
        this.updateButtons();
    }

    private void onCloseClicked(View v) {
        finish();
        this.trackEvent(true, "close");
    }

    private void updateButtons() {
        // On page 1, left returns to page 0 and right opens the developer options. On any other
        // index, left advances to page 1 and right opens the Settings app.
        if (stepIndex == 1) {
            this.leftButton.setText(UiHelper.getStringById(this, R.string.close_miui_optimize_go_back_step));
            this.leftButton.setOnClickListener(this::onLastStepClicked);
            this.rightButton.setText(UiHelper.getStringById(this, R.string.close_miui_optimize_go));
            this.rightButton.setOnClickListener(this::onGoButtonClicked);
        } else {
            this.leftButton.setText(UiHelper.getStringById(this, R.string.close_miui_optimize_next_step));
            this.leftButton.setOnClickListener(this::onNextStepClicked);
            this.rightButton.setText(UiHelper.getStringById(this, R.string.go_setting));
            this.rightButton.setOnClickListener(this::onGoSettingClicked);
        }
    }

    private void onLastStepClicked(View v) {
        // setCurrentItem fires onPageSelected, which updates stepIndex and the buttons.
        pager.setCurrentItem(0);
        this.trackEvent(true, "last");
    }

    private void onGoButtonClicked(View v) {
        PermissionsManager.openDevelopmentSettings(this);
        this.trackEvent(true, "go2");
    }

    private void onNextStepClicked(View v) {
        pager.setCurrentItem(1);
        this.trackEvent(true, "next");
    }

    private void onGoSettingClicked(View v) {
        this.openSystemSettings();
        this.trackEvent(true, "go1");
    }

    private void openSystemSettings() {
        // Any exception from starting Settings, such as no activity handling the action, is
        // ignored, and the click then does nothing.
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    private void trackEvent(boolean clickButton, String label) {
        Map<String, String> map = new HashMap<>();
        if (clickButton) {
            map.put("button_click", label);
        } else {
            // The page number is 1-based, so stepIndex 1 gives "2".
            map.put("page_number", String.valueOf(stepIndex + 1));
        }
    }

    private int getStepForPage(int page) {
        switch (page) {
            // Any page other than 1 maps to step 0.
            default:
            case 0:
                return 0;
            case 1:
                return 1;
        }
    }

    /**
     * 页面适配器
     */
    private class PageAdapter extends PagerAdapter {

        /**
         * Both pages are inflated once in the constructor. The same two views are then added to
         * and removed from the pager as it scrolls.
         */
        private View[] pages;

        public PageAdapter(LayoutInflater inflater) {
            inflatePages(inflater);
        }

        private void inflatePages(LayoutInflater inflater) {
            pages = new View[2];
            for (int i = 0; i < 2; ++i) {
                // Inflated with no parent because instantiateItem adds the view to the pager
                // later. For index 1, the second layout replaces the first.
                View v = inflater.inflate(R.layout.close_miui_optimize_page_first, null, false);
                if (i == 1) {
                    v = inflater.inflate(R.layout.close_miui_optimize_page_second, null, false);
                }
                // Both page layouts must contain unhelpful_server, or findViewById returns null
                // and this call throws.
                v.findViewById(R.id.unhelpful_server).setOnClickListener(this::onUnhelpfulServerClicked);
                pages[i] = v;
            }
        }

        private void onUnhelpfulServerClicked(View v) {
            trackEvent(true, "CS");
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = pages[position];
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages[position]);
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return v == o;
        }
    }
}
