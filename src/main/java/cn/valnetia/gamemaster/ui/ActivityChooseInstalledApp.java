/*
 * Lets the user pick an installed app to report. A background task collects user-installed,
 * non-system apps other than this one into a list that the RecyclerView adapter shares, while an
 * animated "loading" text runs. When the task ends, the list is shown and the animation stops.
 * Pressing a row's submit button shows a feedback dialog and records a statistics event carrying
 * the app's label.
 */
package cn.valnetia.gamemaster.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.gamemaster.dialog.FeedbackSuccessDialog;
import cn.valnetia.gamemaster.statistic.SensorsStatistics;
import cn.valnetia.gamemaster.util.UiHelper;

import com.brisario.viewcommon.util.IoUtil;
import com.dalvolin.common.thread.PoolExecutors;
import com.dalvolin.dreambox.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择已安装的应用
 *
 */
public class ActivityChooseInstalledApp extends ActivityBase {

    /**
     * LoadAppsTask fills this on a worker thread, and the adapter reads it through the same
     * reference. The adapter is notified only once, in onPostExecute.
     */
    private final List<InstalledApp> appList = new ArrayList<>();
    /**
     * An AsyncTask can run only once, so this instance is started once from onCreate and cancelled
     * in onDestroy.
     */
    private final LoadAppsTask loadTask = new LoadAppsTask(this);
    private InstalledAppAdapter adapter;
    private RecyclerView recyclerView;
    private View loadingView;
    private TextView loadingTextView;
    private String loadingMessage;
    private ValueAnimator loadingAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_installed_app);

        recyclerView = findViewById(R.id.recycler_view);
        adapter = new InstalledAppAdapter(this);
        // The list itself is passed rather than a copy, which is how rows added later reach the
        // adapter.
        adapter.setApps(this.appList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        loadingView = findViewById(R.id.loading_view);

        //加载中
        loadingMessage = getString(R.string.activity_choose_installed_app_loading);
        loadingTextView = findViewById(R.id.tv_loading);

        // 启动加载任务
        this.loadTask.executeOnExecutor(PoolExecutors.getExecutor("choose-app"));
    }

    @Override
    protected void onDestroy() {
        // After cancel(true), onPostExecute is not called, so the animator is also cancelled here.
        this.loadTask.cancel(true);
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }
        super.onDestroy();
    }

    private void showLoadingAnimation() {
        // onPreExecute runs on the main thread, where runOnUiThread runs the action at once. So
        // loadingAnimator is set before the background work starts, and onPostExecute can cancel
        // it.
        runOnUiThread(this::startLoadingAnimation);
    }

    private void startLoadingAnimation() {
        // Counts from 0 to 4 over 1200 ms and repeats forever, so each step lasts about 300 ms.
        // For example, value 2 shows the message with two dots.
        loadingAnimator = ValueAnimator.ofInt(0, 4);
        final String oneDotMessage = loadingMessage + ".";
        final String twoDotMessage = loadingMessage + ". .";
        final String threeDotMessage = loadingMessage + ". . .";
        loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loadingAnimator.setDuration(1200L);
        loadingAnimator.addUpdateListener(
                animation -> updateLoadingText(oneDotMessage, twoDotMessage, threeDotMessage, animation));
        loadingAnimator.start();
    }

    private void updateLoadingText(
            String oneDotMessage, String twoDotMessage, String threeDotMessage, ValueAnimator animation) {
        // The value 4 is reached only at the very end of a cycle, so it shows like 0, with no
        // dots, before the loop restarts.
        int step = (Integer) animation.getAnimatedValue();
        switch (step) {
            case 0:
            case 4:
                loadingTextView.setText(loadingMessage);
                break;
            case 1:
                loadingTextView.setText(oneDotMessage);
                break;
            case 2:
                loadingTextView.setText(twoDotMessage);
                break;
            case 3:
                loadingTextView.setText(threeDotMessage);
                break;
        }
    }

    /**
     * One row of the list. Its icon is null when loading it ran out of memory.
     */
    static class InstalledApp {
        private final String packageName;
        private final String label;
        private Drawable iconDrawable;

        public InstalledApp(String packageName, String label, Drawable iconDrawable) {
            this.packageName = packageName;
            this.label = label;
            this.iconDrawable = iconDrawable;
        }

        public String getLabel() {
            return this.label;
        }

        public Drawable getIcon() {
            return this.iconDrawable;
        }
    }

    private static class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly so that a pending task does not keep a destroyed activity alive. Each
         * callback skips its work once the activity is gone.
         */
        private final WeakReference<ActivityChooseInstalledApp> activityRef;

        private LoadAppsTask(ActivityChooseInstalledApp activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Shows the loading view and hides the list while the apps load.
            ActivityChooseInstalledApp activity = this.activityRef.get();
            if (activity != null) {
                activity.loadingView.setVisibility(View.VISIBLE);
                activity.showLoadingAnimation();
                activity.recyclerView.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityChooseInstalledApp activity = this.activityRef.get();
            if (activity != null) {
                this.loadInstalledApps(activity);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ActivityChooseInstalledApp activity = this.activityRef.get();
            if (activity != null) {
                activity.recyclerView.setVisibility(View.VISIBLE);
                // The shared list is already complete, so one notify shows every row at once.
                activity.adapter.notifyDataSetChanged();
                activity.loadingAnimator.cancel();
                activity.loadingView.setVisibility(View.GONE);
            }
        }

        private void loadInstalledApps(ActivityChooseInstalledApp activity) {
            String selfPackageName = activity.getPackageName();
            PackageManager packageManager = activity.getPackageManager();
            if (packageManager == null) {
                // Each early return leaves the list empty, and onPostExecute then shows a list
                // with no rows.
                return;
            }
            List<ApplicationInfo> appInfoList;
            try {
                // Flags 0 asks for the basic application info with no extra data.
                appInfoList = packageManager.getInstalledApplications(0);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return;
            }
            if ((appInfoList == null) || appInfoList.isEmpty()) {
                return;
            }
            for (ApplicationInfo appInfo : appInfoList) {
                // The checks below each drop an app: a uid outside the range IoUtil accepts, a
                // system app, this app itself, or an empty label or package name.
                if (!IoUtil.isInUidRange(appInfo.uid)) {
                    // 不在uid的范围内
                    continue;
                }
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    // 是系统应用
                    continue;
                }
                if (IoUtil.equalsSafe(selfPackageName, appInfo.packageName)) {
                    // 是程序自己
                    continue;
                }
                Drawable iconDrawable = null;
                try {
                    // An icon too large to decode leaves iconDrawable null, and the adapter then
                    // shows its default icon.
                    iconDrawable = appInfo.loadIcon(packageManager);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                String label = appInfo.loadLabel(packageManager).toString();
                if (TextUtils.isEmpty(label) || TextUtils.isEmpty(appInfo.packageName)) {
                    continue;
                }
                InstalledApp app = new InstalledApp(appInfo.packageName, label, iconDrawable);
                activity.appList.add(app);
            }
        }
    }

    private static class InstalledAppAdapter extends RecyclerView.Adapter<AppViewHolder> {
        private final Activity activity;
        private final Drawable defaultIcon;
        private List<InstalledApp> apps;

        public InstalledAppAdapter(Activity activity) {
            this.activity = activity;
            // Loaded once and shared by every row that has no icon of its own.
            this.defaultIcon = UiHelper.getDrawableById(activity, R.drawable.game_list_loading_icon);
        }

        public void setApps(List<InstalledApp> list) {
            this.apps = list;
        }

        @NonNull
        @Override
        public AppViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View itemView = inflater.inflate(R.layout.item_choose_installed_apk, viewGroup, false);
            return new AppViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull AppViewHolder appViewHolder, int position) {
            // Each bind replaces the icon, name and click listener, so a recycled holder keeps
            // nothing from its previous app.
            appViewHolder.bind(this.apps.get(position), this.defaultIcon, this.activity);
        }

        @Override
        public int getItemCount() {
            return this.apps.size();
        }
    }

    private static class AppViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        public TextView nameView;
        public Button submitButton;

        public AppViewHolder(View itemView) {
            super(itemView);

            this.iconView = itemView.findViewById(R.id.iv_app_icon);
            this.nameView = itemView.findViewById(R.id.tv_app_name);
            this.submitButton = itemView.findViewById(R.id.bt_submit);
        }

        public void bind(InstalledApp installedApp, Drawable defaultDrawable, Activity activity) {

            Drawable icon = installedApp.getIcon();
            if (icon != null) {
                this.iconView.setImageDrawable(icon);
            } else {
                this.iconView.setImageDrawable(defaultDrawable);
            }
            this.nameView.setText(installedApp.getLabel());

            // The listener captures the app bound now, so a recycled holder always reports the app
            // it was last bound to.
            this.submitButton.setOnClickListener(v -> this.onSubmitClicked(activity, installedApp, v));
        }

        private void onSubmitClicked(Activity activity, InstalledApp installedApp, View v) {
            FeedbackSuccessDialog feedbackSuccessDialog = new FeedbackSuccessDialog(activity);

            // The OK button only dismisses the dialog.
            feedbackSuccessDialog.setCustomButton(R.string.ok, (v1) -> dismissDialog(feedbackSuccessDialog, v1));
            feedbackSuccessDialog.setTitleResource(R.string.dialog_feedback_success_title);
            feedbackSuccessDialog.setSecondTitleResource(R.string.dialog_feedback_success_seccond_title);
            feedbackSuccessDialog.show();
            // The event is recorded after the dialog is shown. Its game_name is the app's label,
            // not its package name.
            this.recordFeedback(installedApp);
        }

        private static void dismissDialog(FeedbackSuccessDialog dialog, View v) {
            dialog.dismiss();
        }

        private void recordFeedback(InstalledApp installedApp) {
            Map<String, String> map = new HashMap<>(1);
            map.put("game_name", installedApp.getLabel());
            SensorsStatistics.trackMapEvent("app_dream_search_unsupported_game_submit", map);
        }
    }
}
