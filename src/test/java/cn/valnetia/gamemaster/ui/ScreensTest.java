/*
 * Robolectric tests that start four screens and check what they show and do: the installed-apps
 * pager, the app chooser with its loading animation and feedback dialog, the install guide, and
 * the MIUI optimisation guide. The package-list tests first register fake packages with the shadow
 * package manager through installApps. Each test builds its activity with
 * Robolectric.buildActivity(...).setup(), which takes it to the resumed state. It then finds views
 * by id, clicks them and idles the main looper so posted work has run before the asserts. After
 * each test, ProcessState.endApp runs in the @After hook.
 */
package cn.valnetia.gamemaster.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import cn.valnetia.gamemaster.ProcessState;
import cn.valnetia.gamemaster.dialog.FeedbackSuccessDialog;

import com.dalvolin.dreambox.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 8 screens, each started by intent as the manifest declares it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Robolectric application, whose package manager and content resolver the tests change
     * before building screens.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers one fake package. The label is set as nonLocalizedLabel, so it reads back without
     * a string resource, and system=true only sets FLAG_SYSTEM.
     */
    private void install(String pkg, String label, int uid, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private void installApps() {
        // Zed and apple share uid 10100, so only their labels separate them. Beta has the lower
        // uid 10050, and Sys carries the system flag. Root has uid 1001 and no system flag, yet
        // the first test expects it on the System page.
        install("com.example.zed", "Zed", 10100, false);
        install("com.example.apple", "apple", 10100, false);
        install("com.example.beta", "Beta", 10050, false);
        install("com.example.sys", "Sys", 10020, true);
        install("com.example.root", "Root", 1001, false);
    }

    @After
    public void endApp() throws Exception {
        ProcessState.endApp();
    }

    @Test
    public void installedApps_userAppsUnderGeneralByUidThenLabel_restUnderSystem() {
        installApps();
        ActivityInstalled activity = Robolectric.buildActivity(ActivityInstalled.class).setup().get();
        // Page 0 of the adapter must be titled General. The General and System lists are then
        // taken as the first two ListView children of the pager.
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals("General", pager.getAdapter().getPageTitle(0));
        List<ListView> pages = new ArrayList<>();
        // Only ListView children are collected, so any other view the pager holds does not shift
        // the page indexes.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof ListView) {
                pages.add((ListView) pager.getChildAt(i));
            }
        }
        List<String> general = labels(pages.get(0));
        // Beta comes first because its uid 10050 is the lowest. Zed and apple tie on uid 10100,
        // and "Zed" sorts before "apple" because 'Z' (90) is below 'a' (97), so the expected order
        // needs a case-sensitive label comparison. Only the first three entries are compared.
        assertEquals(Arrays.asList("Beta", "Zed", "apple"), general.subList(0, 3));
        List<String> system = labels(pages.get(1));
        // containsAll is used because neither the order nor the full content of the System page is
        // pinned.
        assertTrue(system.containsAll(Arrays.asList("Sys", "Root")));
        // A null convertView makes the adapter inflate a fresh row. Row 0 is Beta, as the order
        // above shows.
        View row = pages.get(0).getAdapter().getView(0, null, pages.get(0));
        assertEquals("com.example.beta", ((TextView) row.findViewById(R.id.text_package_name)).getText().toString());
        assertEquals("10050", ((TextView) row.findViewById(R.id.text_uid)).getText().toString());
    }

    /**
     * Reads each row through the adapter instead of the ListView's children, so rows that were
     * never laid out are still counted.
     */
    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            labels.add(((TextView) row.findViewById(R.id.text_app_label)).getText().toString());
        }
        return labels;
    }

    @Test
    public void chooseInstalledApp_loadingAnimates_listsUserApps_submitShowsFeedbackSuccess() {
        installApps();
        // AsyncTask work is queued on this executor and only runs at runAll, so the screen stays
        // in its loading state while the animation is checked.
        PausedExecutorService loader = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loader);
        // Frames follow the looper's clock, so the loading animation advances with it.
        ShadowChoreographer.setPaused(true);
        ActivityChooseInstalledApp activity = Robolectric.buildActivity(ActivityChooseInstalledApp.class).setup().get();
        TextView loading = activity.findViewById(R.id.tv_loading);
        String first = loading.getText().toString();
        // Thirty idles of 20 ms move the looper clock 600 ms, giving the animator frames in which
        // to change the loading text.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertNotEquals(first, loading.getText().toString());

        // Leaving while the list loads stops the animation
        ActivityController<ActivityChooseInstalledApp> left = Robolectric.buildActivity(ActivityChooseInstalledApp.class).setup();
        // The animator is read by its field name, so renaming loadingAnimator in the activity
        // breaks this test. The second activity is destroyed while its load is still held by the
        // paused executor.
        ValueAnimator animator = ReflectionHelpers.getField(left.get(), "loadingAnimator");
        left.destroy();
        assertFalse(animator.isStarted());

        // runAll runs the queued loads for both activities. Idling the main looper then delivers
        // their results.
        loader.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // RecyclerView only creates child rows after a measure and layout pass, so without this
        // exact 1080x1920 pass getChildCount would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_app_name)).getText().toString());
        }
        // The three user apps are listed in any order. Sys and Root, which the first test places
        // under System, are left out.
        assertEquals(3, names.size());
        assertTrue(names.containsAll(Arrays.asList("Zed", "apple", "Beta")));

        // Submitting on the first row must open a showing FeedbackSuccessDialog, and its
        // custom_button must dismiss it.
        list.getChildAt(0).findViewById(R.id.bt_submit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FeedbackSuccessDialog && dialog.isShowing());
        dialog.findViewById(R.id.custom_button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void installGuide_opensByIntent_withLayoutAsIs() {
        Intent intent = new Intent(context, ActivityInstallGuide.class);
        // A non-null resolve proves the manifest declares ActivityInstallGuide.
        assertNotNull(context.getPackageManager().resolveActivity(intent, 0));
        ActivityInstallGuide activity = Robolectric.buildActivity(ActivityInstallGuide.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.activity_install_guide_back).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_install_guide_miui_tips).getVisibility());
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.install_game_icon)).getDrawable());
    }

    @Test
    public void miuiGuide_nextPreviousSettingsClose() {
        // The screen is built with the development-settings value at 1.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        ActivityCloseMIUIOptimize activity = Robolectric.buildActivity(ActivityCloseMIUIOptimize.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.step_view_pager);
        TextView left = activity.findViewById(R.id.button_left);
        TextView right = activity.findViewById(R.id.button_right);
        // On step 0 the left button offers the next step, and the right button opens the general
        // Settings screen.
        assertEquals(activity.getString(R.string.close_miui_optimize_next_step), left.getText().toString());

        right.performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Idling lets the pager move to step 1. The left button then offers going back, and the
        // right button opens the developer options.
        left.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.close_miui_optimize_go_back_step), left.getText().toString());
        right.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The left button returns to step 0, and the right button's text goes back to go_setting.
        left.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.go_setting), right.getText().toString());

        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }
}
