package cn.valnetia.gamemaster;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import com.liulishuo.okdownload.OkDownloadProvider;

import stubs.GatewayServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, not a test (surefire leaves it out unless named with -Dtest=AppStart):
 * runs the app in Robolectric, its host, against the gateway replacement from stubs/. The
 * Application comes from the manifest; the activity is the manifest's launcher, or the one named by
 * -Dstart.activity. -Dstart.click="A,B" taps the views showing those texts in turn, as a person would.
 * It prints the texts the screen shows and writes a PNG of it under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    private static GatewayServer gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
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
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // What a device gives by itself: its providers, free space, and the user's yes to storage
        // access and to installing packages.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        ShadowStatFs.registerStats(AppStorage.getApksDir(), 1000000, 1000000, 1000000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        pump();
        for (String text : System.getProperty("start.click", "").split(",")) {
            if (!text.isEmpty()) {
                View view = findText(activity.getWindow().getDecorView(), text);
                System.out.println("== Click \"" + text + "\"" + (view == null ? ": not shown" : ""));
                if (view != null) {
                    view.performClick();
                    pump();
                }
            }
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + cls.getName() + " shows:");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/" + cls.getSimpleName() + ".png").getAbsoluteFile();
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
    private static void pump() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int ms = 0; ms < 5000; ms++) {
            Thread.sleep(1);
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            for (int i = 0; i < 100 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
        }
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE || !view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
