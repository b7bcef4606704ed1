/*
 * Base for the app's screens. Each instance registers itself in a shared static stack from
 * onCreate until onDestroy, colors the status bar, and swaps the support ActionBar for a custom
 * view whose back button and title it wires up. Permission results are passed on to
 * PermissionsManager. Both the custom back button and the Up item close the screen.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.valnetia.gamemaster.permission.PermissionsManager;
import cn.valnetia.gamemaster.util.StatusBarHelper;

import com.dalvolin.dreambox.R;

import java.util.Stack;

/**
 * Activity基类
 */
public abstract class ActivityBase extends AppCompatActivity {

    /**
     * Holds the activities that were created and not yet destroyed, in creation order. It is
     * shared by every subclass instance, so the last element is the newest live one.
     */
    private static final Stack<Activity> activityStack = new Stack<>();

    /**
     * ActionBar标题TextView
     * <p>
     * 子类应当首先判断此字段是否为{@code null}
     */
    protected TextView titleView;

    /**
     * 返回按钮的点击监听器
     */
    protected View.OnClickListener backClickListener;

    /**
     * ActionBar返回按钮的View
     */
    private View backButton;

    // 返回最顶部的Activity对象
    public static Activity getTopActivity() {
        // Returns the most recently created activity that has not been destroyed, or null when
        // none is alive. This need not be the one in the foreground.
        final int size = activityStack.size();
        if (size == 0) {
            return null;
        }
        return activityStack.get(size - 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityStack.push(this);
        int color = getResources().getColor(R.color.color_10182B);
        StatusBarHelper.setStatusBarColor(this, color);
        setupActionBar();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsManager.getInstance().onRequestPermissionsResult(permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityStack.remove(this);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        setTitleText(title);
    }

    private void setTitleText(CharSequence text) {
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    protected View setupActionBar() {
        View v = initCustomActionBar();
        // This must run after initCustomActionBar, which fills backButton and backClickListener.
        // When there is no ActionBar both stay null and nothing is bound.
        this.bindClickListener(this.backButton, this.backClickListener);
        return v;
    }

    protected void bindClickListener(View viewButton, View.OnClickListener clickListener) {
        if ((viewButton != null) && (clickListener != null)) {
            viewButton.setOnClickListener(clickListener);
        }
    }

    protected View initCustomActionBar() {

        ActionBar actionBar = null;
        try {
            actionBar = getSupportActionBar();
        } catch (Exception ignored) {
            // 获取ActionBar失败时忽略，按没有ActionBar处理
        }

        //noinspection ConstantConditions
        if (actionBar == null) {
            // With no ActionBar, or if the lookup threw, titleView, backButton and
            // backClickListener all stay null.
            return null;
        }

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        actionBar.setElevation(0);

        // Subclasses may return another layout. iv_back and text_title are optional in it, because
        // a missing view just leaves its field null.
        int layoutId = this.getActionBarLayout();

        actionBar.setCustomView(layoutId);
        View customView = actionBar.getCustomView();

        this.backButton = customView.findViewById(R.id.iv_back);

        this.titleView = customView.findViewById(R.id.text_title);
        if (this.titleView != null) {
            // The title is seeded here because onTitleChanged only reports later changes.
            this.titleView.setText(this.getTitle());
        }

        this.backClickListener = this::onBackClicked;

        return customView;
    }

    private void onBackClicked(View v) {
        this.goBack();
    }

    /**
     * Only the custom back button uses this hook, so subclasses override it to change what that
     * button does.
     */
    protected void goBack() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up item finishes directly rather than through goBack, so an overridden goBack does
        // not change it.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected int getActionBarLayout() {
        return R.layout.action_bar;
    }
}
