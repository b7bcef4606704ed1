package cn.valnetia.gamemaster;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageParser;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;

import stubs.GatewayServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, not a test (surefire leaves it out unless named with -Dtest=AppStart):
 * runs the app in Robolectric, its host, against the gateway replacement from stubs/. The
 * Application comes from the manifest; the activity is the manifest's launcher, or the one named by
 * -Dstart.activity. -Dstart.click="A,B" runs steps in turn, as a person would: a tap on the view
 * showing a text (or id:name), type:text into the focused field, key:search, installer:ok (the
 * person's yes in the system installer). Activities the app starts open as on a device; toasts and
 * other programs' intents are printed; -Dstart.installed="a.apk,b.apk" installs packages first, as
 * adb install does. It prints the texts of the screen in front, its dialogs included, and writes a
 * PNG of it under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = AppStart.StagedSession.class)
public class AppStart {

    private static final File INSTALLED = new File("target/start/installed").getAbsoluteFile();

    private static GatewayServer gateway;

    private static int installs;

    private Application app;

    /** The last intent that handed a package file to the system installer. */
    private Intent installerIntent;

    private int toastsShown;

    /** The app's open activities, the one in front last. */
    private final LinkedList<ActivityController<?>> stack = new LinkedList<>();

    @BeforeClass
    public static void startGateway() throws Exception {
        // Windows placed by their gravity and size, as a device's window manager does.
        System.setProperty("robolectric.windowManager.useRequestedSize", "true");
        gateway = GatewayServer.start(null);
        System.setProperty("dreambox.gateway", gateway.baseUrl());
        System.out.println("Gateway replacement at " + gateway.baseUrl());
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("start.activity", "");
        Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        // What a device gives by itself: the manifest's providers, free space, and the user's yes to
        // storage access and to installing packages.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        ShadowStatFs.registerStats(AppStorage.getApksDir(), 1000000, 1000000, 1000000);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        INSTALLED.mkdirs();
        for (String file : System.getProperty("start.installed", "").split(",")) {
            if (!file.isEmpty()) {
                install(new File(file).getAbsoluteFile());
            }
        }
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        pump();
        for (String step : System.getProperty("start.click", "").split(",")) {
            List<View> windows = windows();
            if (step.startsWith("type:") || step.equals("key:search")) {
                View focused = windows.get(windows.size() - 1).findFocus();
                System.out.println("== " + step + (focused instanceof TextView ? "" : ": no text field has focus"));
                if (focused instanceof TextView && step.startsWith("type:")) {
                    ((TextView) focused).append(step.substring(5));
                } else if (focused instanceof TextView) {
                    ((TextView) focused).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                }
                pump();
            } else if (step.equals("installer:ok")) {
                System.out.println("== The installer's yes" + (installerIntent == null ? ": no installer open" : ""));
                if (installerIntent != null) {
                    // The installer reads the package through the URI it was granted, as on a device.
                    File file = File.createTempFile("package", ".apk", INSTALLED);
                    try (InputStream in = app.getContentResolver().openInputStream(installerIntent.getData())) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    installerIntent = null;
                    install(file);
                }
                pump();
            } else if (!step.isEmpty()) {
                View view = null;
                for (int i = windows.size() - 1; i >= 0 && view == null; i--) {
                    view = step.startsWith("id:") ? windows.get(i).findViewById(
                            app.getResources().getIdentifier(step.substring(3), "id", app.getPackageName())) : findText(windows.get(i), step);
                }
                System.out.println("== Tap \"" + step + "\"" + (view == null ? ": not shown" : ""));
                if (view != null) {
                    tap(view);
                }
                pump();
            }
        }
        List<View> windows = windows();
        Activity front = stack.getLast().get();
        Bitmap bitmap = Bitmap.createBitmap(windows.get(0).getWidth(), windows.get(0).getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            System.out.println("== " + (window == windows.get(0) ? front.getClass().getName() : ShadowDialog.getShownDialogs().stream()
                    .filter(d -> d.getWindow().getDecorView() == window).map(d -> "Over it, " + d.getClass().getName()).findFirst().orElse("Over it, a window")) + " shows:");
            printTexts(window);
            if (window != windows.get(0) && (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (255 * params.dimAmount), 0, 0, 0));
            }
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/start/" + front.getClass().getSimpleName() + ".png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screen written to " + png);
    }

    /**
     * Lets the gateway answers and the delayed posts (pull-to-refresh, upgrade check) arrive for
     * five seconds. The clock moves a millisecond at a time: scrollers re-post themselves until it has moved.
     */
    private void pump() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int ms = 0; ms < 5000; ms++) {
            Thread.sleep(1);
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            for (int i = 0; i < 100 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            host();
        }
    }

    /**
     * The host's part between tasks: each toast is printed as it shows; the app's own activities
     * that were started open (a singleTask one already open gets the intent and comes to front), and
     * a finished one gives way to the one below. Intents for other programs (installer, Settings, a
     * game) are printed; the installer's is kept for installer:ok.
     */
    private void host() throws Exception {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            Toast toast = toasts.get(toastsShown);
            System.out.println("== A toast shows:");
            if (toast.getView() == null) {
                System.out.println("  " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
            } else {
                printTexts(toast.getView());
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            ActivityInfo info = started.resolveActivityInfo(app.getPackageManager(), 0);
            if (info == null || !info.packageName.equals(app.getPackageName())) {
                System.out.println("== Another program opens: " + started.getAction() + " "
                        + (started.getData() != null ? started.getData() : started.getComponent()));
                if ("application/vnd.android.package-archive".equals(started.getType())) {
                    installerIntent = started;
                }
                continue;
            }
            ActivityController<?> open = null;
            for (ActivityController<?> controller : stack) {
                if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && controller.get().getClass().getName().equals(info.name)) {
                    open = controller;
                }
            }
            if (open == null) {
                ActivityController<?> below = stack.peekLast();
                if (below != null) {
                    below.pause();
                }
                stack.add(Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), started).setup());
                if (below != null) {
                    below.stop();
                }
            } else if (open == stack.getLast()) {
                open.newIntent(started);
            } else {
                closeAbove(open);
                open.newIntent(started).restart().resume();
            }
        }
        if (stack.size() > 1 && stack.getLast().get().isFinishing()) {
            ActivityController<?> below = stack.get(stack.size() - 2);
            closeAbove(below);
            below.restart().resume();
        }
    }

    private void closeAbove(ActivityController<?> below) {
        stack.getLast().pause().stop();
        while (stack.getLast() != below) {
            stack.removeLast().destroy();
        }
    }

    /**
     * Installs a package file (or a folder of a base apk and its splits) as the system does: into
     * the package manager with its activities and their intent filters, under the next app uid, then
     * tells the apps PACKAGE_ADDED.
     */
    private static void install(File file) {
        PackageParser.Package parsed = ShadowPackageParser.callParsePackage(file.toPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addPackageInternal(parsed);
        // The host gives every package its own uid; a device gives each app the next one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(parsed.packageName).applicationInfo.uid =
                Process.FIRST_APPLICATION_UID + 100 + installs++;
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", parsed.packageName, null)));
        System.out.println("== Installed " + parsed.packageName + " from " + file);
    }

    /**
     * The system's side of a PackageInstaller session: it keeps the apks the app writes in one
     * folder, and on commit installs them as one package (base and splits) before the host reports
     * success.
     */
    @Implements(PackageInstaller.Session.class)
    public static class StagedSession extends ShadowPackageInstaller.ShadowSession {
        private File staged;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            OutputStream host = super.openWrite(name, offsetBytes, lengthBytes);
            if (staged == null) {
                staged = Files.createTempDirectory(INSTALLED.toPath(), "session").toFile();
            }
            return new FilterOutputStream(new FileOutputStream(new File(staged, name))) {
                @Override
                public void write(byte[] bytes, int offset, int length) throws IOException {
                    out.write(bytes, offset, length);
                }

                @Override
                public void close() throws IOException {
                    super.close();
                    host.close();
                }
            };
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            install(staged);
            super.commit(statusReceiver);
        }
    }

    /** The windows in front, bottom first: the front activity's, then its dialogs and popups. */
    private List<View> windows() {
        List<View> all = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return all.subList(all.indexOf(stack.getLast().get().getWindow().getDecorView()), all.size());
    }

    /**
     * A finger's tap at the middle of the view, on the window that holds it.
     */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE || !view.isShown()) {
            return null;
        }
        if (view instanceof TextView && TextUtils.equals(text, shown((TextView) view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text a text view shows: its own, or its hint while it has none. */
    private static CharSequence shown(TextView view) {
        return view.length() > 0 ? view.getText() : view.getHint();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !TextUtils.isEmpty(shown((TextView) view))) {
            System.out.println("  " + shown((TextView) view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
