/*
 * Static UI and utility helpers shared across the app. Activity starts go through
 * createActivityIntent and tryStartActivity, which add NEW_TASK for contexts that are not
 * activities and turn exceptions into a false result. Toasts go through showToast, which drops
 * empty text and hands calls from other threads to MainHandler. On the main thread it uses
 * SafeToast before Android O and an inflated, centered layout from O on. The remaining helpers
 * resolve resources with an application-context fallback, delete files and stale version folders,
 * render drawables into bitmaps, hide the keyboard and parse integers with a default.
 */
package cn.valnetia.gamemaster.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.ui.view.SafeToast;

import com.dalvolin.common.Logger;
import com.dalvolin.common.thread.ThreadUtils;
import com.dalvolin.dreambox.R;

import java.io.File;
import java.util.Locale;

public class UiHelper {

    /**
     * 为 true 时不使用自定义布局，直接使用系统默认样式的 Toast
     */
    private static boolean useSimpleToast = false;

    /**
     * 启动 Activity
     *
     * @param ctx     {@link Context}。注：如果不是 Activity，会在 startActivity 前添加 FLAG_ACTIVITY_NEW_TASK
     * @param cls     Activity 的类
     */
    public static void startActivity(Context ctx, Class<?> cls) {
        // Passes a null source, so no extra is attached.
        startActivityWithSource(ctx, cls, null);
    }

    public static void startActivityWithSource(Context ctx, Class<?> cls, String fromSource) {
        // A null context or class returns silently, and start failures are dropped too, so callers
        // get no signal either way.
        if (ctx == null) return;
        if (cls == null) return;
        Intent intent = createActivityIntent(ctx, cls);
        if (fromSource != null) {
            // Only a non-null source is attached, under a fixed extra key.
            intent.putExtra("cn.valnetia.gamemaster.intent.from.which", fromSource);
        }
        tryStartActivity(ctx, intent);

    }


    public static Intent createActivityIntent(@NonNull final Context ctx, @NonNull Class<?> cls) {
        Intent ret = new Intent(ctx, cls);
        // Starting an activity from a context that is not an activity throws unless NEW_TASK is
        // set, so the flag is added there.
        if (!(ctx instanceof Activity)) {
            ret.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return ret;
    }

    public static boolean startActivitySafely(Context ctx, Intent intent) {
        // Unlike startActivityWithSource, null input is logged and reported as false.
        if (ctx == null || intent == null) {
            Logger.error("Xmbox", "turn activity context or intent null");
            return false;
        }
        return tryStartActivity(ctx, intent);
    }

    /**
     * 试图起用一个Activity
     *
     * @param ctx    Context
     * @param intent Intent
     * @return 如果起用成功，返回true，否则返回false
     */
    private static boolean tryStartActivity(Context ctx, Intent intent) {
        // Any Exception, such as ActivityNotFoundException when no app handles the intent, becomes
        // false.
        try {
            ctx.startActivity(intent);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    // 相当于：
    // if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }



    /////////////

    public static void showToast(CharSequence text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public static void showToastById(int resId) {
        Context ctx = AppMain.getAppContext();
        // getString throws Resources.NotFoundException for an unknown id, and nothing here catches
        // it.
        String text = ctx.getString(resId);
        showToast(text, Toast.LENGTH_SHORT);
    }

    public static void showToast(CharSequence text, int duration) {
        // Null or empty text shows nothing.
        if (TextUtils.isEmpty(text))
            return;
        // Toasts are shown from the main thread; other threads pass the text and duration to
        // MainHandler.
        if (ThreadUtils.isMainThread()) {
            showToastInContext(AppMain.getAppContext(), text, duration);
        } else {
            MainHandler.getInstance().showMessage(text, duration);
        }
    }

    public static void showToastInContext(Context context, CharSequence text, int duration) {
        if (context == null) return;
        showToastApp(context, text, duration);
    }

    public static void showSystemOrCustomToast(Context context, CharSequence text, int duration){
        // Before O, SafeToast handles the toast; from O on, the icon layout is placed at the
        // bottom.
        if (AndroidVersionUtil.isBeforeAndroidO()) {
            SafeToast.showToast(context, text, duration);
        } else {
            Toast toast = createCustomIconToast(context, text, duration);
            toast.show();
        }
    }

    public static void showToastApp(Context context, CharSequence text, int duration) {
        // Converted to the application context, so any Context, including an activity, may be
        // passed in.
        final Context appContext = context.getApplicationContext();
        if (AndroidVersionUtil.isBeforeAndroidO()) {
            // Before O, SafeToast handles the toast; from O on, a centered toast is built here.
            SafeToast.showCenteredToastUnlessAndroid7(appContext, text, duration);
        } else {
            Toast toast = createCenteredToast(appContext, text, duration);
            toast.show();
        }
    }


    public static Toast createCustomIconToast(Context context, CharSequence text, int duration) {
        Toast toast;
        try {
            toast = new Toast(context);
            // Inflation or view lookup errors fall back to a plain system toast with the same
            // text, duration and bottom placement; the y-offset of 58 is in pixels.
            View layout = LayoutInflater.from(context).inflate(R.layout.toast_custom_icon, null);
            TextView textView = layout.findViewById(R.id.toast_text);
            textView.setText(text);
            toast.setView(layout);
            toast.setGravity(Gravity.BOTTOM, 0, 58);
            toast.setDuration(duration);
        } catch (Exception e) {
            toast = Toast.makeText(context, text, duration);
            toast.setGravity(Gravity.BOTTOM, 0, 58);
        }
        return toast;
    }

    public static Toast createCenteredToast(Context context, CharSequence text, int duration) {
        Toast toast;
        // When useSimpleToast is true, the custom layout is skipped; every path centres the toast.
        if (useSimpleToast) {
            toast = Toast.makeText(context, text, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            try {
                toast = new Toast(context);
                View layout = LayoutInflater.from(context).inflate(R.layout.toast_custom, null);
                TextView textView = layout.findViewById(R.id.toast_text);
                textView.setText(text);
                toast.setView(layout);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(duration);
            } catch (Exception e) {
                // An inflation failure falls back to the system toast, still centered.
                toast = Toast.makeText(context, text, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
            }
        }
        return toast;
    }

    /////////////


    public static boolean isActivityDead(Activity activity) {
        // A null, finishing or destroyed activity all count as dead.
        if (activity == null) return true;
        if (activity.isFinishing()) return true;
        return activity.isDestroyed();
    }

    public static Drawable getDrawableById(Context ctx, int resId) {
        Drawable ret;
        try {
            // A null context falls back to the application context, and a missing resource gives
            // null instead of throwing.
            ctx = getNonNullContext(ctx);
            ret = ContextCompat.getDrawable(ctx, resId);
        } catch (Resources.NotFoundException e) {
            ret = null;
        }
        return ret;
    }

    public static String getStringById(Context ctx, int resId) {
        Context context = getNonNullContext(ctx);
        return context.getString(resId);
    }

    public static int getColorById(int resId) {
        Resources res = AppMain.getAppContext().getResources();
        // Uses Resources.getColor(int) on the application context, so no theme is applied.
        return res.getColor(resId);
    }

    public static float getDimensionById(int resId) {
        Resources res = AppMain.getAppContext().getResources();
        return res.getDimension(resId);
    }

    public static boolean isChineseLocale(Context ctx) {
        ctx = getNonNullContext(ctx);
        Configuration configuration = ctx.getResources().getConfiguration();
        Locale locale = configuration.locale;
        String languageCode = locale.getLanguage();
        // Checks only the language code, so Chinese in any region, such as zh-CN or zh-TW, gives
        // true.
        return languageCode.endsWith("zh");
    }

    @NonNull
    public static Context getNonNullContext(Context ctx) {
        if (ctx == null) return AppMain.getAppContext();
        return ctx;
    }


    public static boolean deleteRecursively(@NonNull File dir) {
        // Depth-first: children are deleted before their directory, which must be empty before
        // delete can succeed.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null && children.length > 0) {
                for (String child : children) {
                    // Stops at the first failure and returns false, leaving the remaining entries
                    // in place.
                    if (!deleteRecursively(new File(dir, child))) {
                        return false;
                    }
                }
            }
        }
        // Also the base case: a file, or a directory whose listing is null or empty, is deleted
        // directly.
        return dir.delete();
    }

    /**
     * Entries are named "<gameName>_<action>_<version>". Every entry for gameName whose version
     * differs from currentVersionId is deleted; "downloadlist.info" is kept.
     */
    public static void deleteOldVersionDirs(File parentDir, String gameName, long currentVersionId) {
        if (gameName == null) {
            return;
        }
        // <游戏名>_版本号
        if (parentDir.isDirectory()) {
            String[] children = parentDir.list();
            if (children != null && children.length > 0) {
                for (String child : children) {
                    // The download list file in the same folder is never touched.
                    if ("downloadlist.info".equals(child)) {
                        continue;
                    }
                    // The version is the text after the last underscore and the name is the text
                    // before the one ahead of it: "a_b_download_12" gives "a_b" and 12.
                    int idx = child.lastIndexOf("_");
                    String ver = child.substring(idx + 1);
                    // A version that is not an integer parses to 0, so such an entry is deleted
                    // unless currentVersionId is 0.
                    int verId = UiHelper.parseIntOrDefault(ver, 0);
                    String gameNameDir;
                    try {
                        // With fewer than two underscores, the inner lastIndexOf gives -1 and
                        // substring throws. The whole entry name is then compared, so "game_12"
                        // matches only a gameName of "game_12".
                        gameNameDir = child.substring(0, child.lastIndexOf("_", idx - 1));
                    } catch (StringIndexOutOfBoundsException e) {
                        Logger.error("Xmbox", "Delete old version dir fail", e);
                        gameNameDir = child;
                    }
                    if (gameName.equals(gameNameDir)) {
                        // verId is widened to long for the comparison. Example: entries
                        // a_b_download_11 and a_b_download_12 with currentVersionId 12 delete only
                        // the first. Failed deletions are ignored.
                        if (verId != currentVersionId) {
                            File dir = new File(parentDir, child);
                            deleteRecursively(dir);
                        }
                    }

                }
            }
        }
    }

    /**
     * 检查URL是否合法
     *
     * @param url URL
     * @return 合法返回true，非法返回false
     */
    public static boolean isValidUrl(String url) {
        // Delegates to URLUtil.isValidUrl, which tests the string against the scheme prefixes it
        // accepts.
        return URLUtil.isValidUrl(url);
    }

    @Nullable
    public static NetworkInfo getActiveNetworkInfo(Context ctx) {
        // Null when there is no ConnectivityManager or no network is active.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            return cm.getActiveNetworkInfo();
        }
        return null;
    }


    public static Bitmap drawToBitmap(
            Drawable origin,
            int width,
            int height,
            float scaleX,
            float scaleY,
            int intrinsicWidthThreshold,
            boolean useARGB8888ForGeneratedBitmap) {
        // A width or height that is zero or negative gives null.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bmp = null;
        // ARGB_8888 is tried only when asked for. If it was not asked for, or ran out of memory,
        // RGB_565 is used, which takes half the memory but has no alpha.
        if (useARGB8888ForGeneratedBitmap) {
            try {
                bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                Logger.error("", "", e);
            }
        }
        if (bmp == null) {
            try {
                bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                Logger.error("", "", e);
            }
        }
        // Both allocations failed, so there is no bitmap to return.
        if (bmp == null) {
            return null;
        }
        Canvas canvas;
        try {
            canvas = new Canvas(bmp);
        } catch (OutOfMemoryError ignored) {
            // If even the Canvas cannot be allocated, the blank bitmap is returned.
            return bmp;
        }
        origin.setBounds(0, 0, width, height);
        try {
            // Drawables at least intrinsicWidthThreshold wide fill the bounds as they are.
            // Narrower ones are scaled about the centre; this includes drawables reporting -1 for
            // no intrinsic size when the threshold is non-negative. Example: 100x100 bounds with
            // scale 0.5 draw into the middle 50x50. A runtime error while drawing is ignored, and
            // the possibly partial bitmap is still returned.
            if (origin.getIntrinsicWidth() >= intrinsicWidthThreshold) {
                origin.draw(canvas);
            } else {
                canvas.save();
                canvas.scale(scaleX, scaleY, width * 0.5F, height * 0.5F);
                origin.draw(canvas);
                canvas.restore();
            }
        } catch (RuntimeException ignored) {
        }
        return bmp;
    }

    /**
     * 隐藏软键盘
     *
     * @param context 上下文
     * @param token   用于获取 windowToken 的 View
     */
    public static void hideSoftKeyboard(Context context, View token) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Flags of 0 hide the keyboard however it was shown.
            inputMethodManager.hideSoftInputFromWindow(token.getWindowToken(), 0);
        }
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            // Null or non-numeric text, or a value outside int range such as "3000000000", throws
            // NumberFormatException, which is logged before the default is returned.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            Logger.error("Xmbox", "parse int value error", e);
        }
        return defaultValue;
    }
}
