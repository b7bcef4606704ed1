/*
 * Shows status-bar notifications for three kinds of download per game: the game package itself, a
 * resource pack and a localization patch, chosen by state 0, 1 or 2. Each kind keeps an ordered
 * key list, whose index fixes the notification id, and a map from package name to a
 * GameDownloadNotificationBean. That bean holds the id, the first build time and the current
 * stage. showPreparing creates the bean and first notification, showDownloading and showFinished
 * reuse it under the same id, and cancelNotification drops it. Each show method loads the app icon
 * through Glide and posts from the load callback, with no large icon when loading fails.
 */
package cn.valnetia.gamemaster.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.GameDownloadNotificationBean;
import cn.valnetia.gamemaster.bean.GameDownloadNotificationBean.NotificationType;
import cn.valnetia.gamemaster.finddreambox.ActivityFindDreamBoxMain;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.util.UiHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dalvolin.dreambox.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadNotifier {

    /**
     * volatile so the double-checked lock in getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile DownloadNotifier instance;
    private NotificationManager mNotificationManager;
    /**
     * Package names in first-seen order for the game kind; nothing removes entries, so a package
     * keeps its index, and hence its notification id, for the life of this object.
     */
    private final List<String> gameKeys = new ArrayList<>();
    /**
     * Live notification record per package for the game kind; the resource and patch pairs below
     * work the same way.
     */
    private final HashMap<String, GameDownloadNotificationBean> gameBeans = new HashMap<>();
    private final List<String> resourceKeys = new ArrayList<>();
    private final HashMap<String, GameDownloadNotificationBean> resourceBeans = new HashMap<>();
    private final List<String> patchKeys = new ArrayList<>();
    private final HashMap<String, GameDownloadNotificationBean> patchBeans = new HashMap<>();
    private final HashMap<String, DisplayGame> games = new HashMap<>();

    private DownloadNotifier() {
        createChannel();
    }

    public static DownloadNotifier getInstance() {
        if (instance == null) {
            synchronized (DownloadNotifier.class) {
                if (instance == null) {
                    instance = new DownloadNotifier();
                }
            }
        }
        return instance;
    }

    private void createChannel() {
        // May be null; every later use of mNotificationManager checks for null first.
        mNotificationManager = (NotificationManager) AppMain.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager != null) {
            // The channel id GameDownloadProgress must match the id every builder below uses,
            // since on API 26 and later a notification on a channel that was never created is not
            // shown; IMPORTANCE_LOW posts without sound.
            NotificationChannel notificationChannel = new NotificationChannel("GameDownloadProgress",
                    "\u6e38\u620f\u4e0b\u8f7d\u8fdb\u5ea6\u63d0\u793a", NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    // state: 0 game package, 1 resource pack, 2 localization patch
    public void showPreparing(DisplayGame displayGame, int state) {
        if (displayGame == null) {
            return;
        }
        // The top activity supplies the PendingIntent, strings and Glide context; without a live
        // one the call is dropped and no bean is created, so later progress updates for this
        // package are ignored too.
        final Activity activity = ActivityBase.getTopActivity();

        if (UiHelper.isActivityDead(activity)) {
            return;
        }

        final Intent intent = new Intent(activity, ActivityFindDreamBoxMain.class);
        intent.putExtra("extra_jump_to_accel_game_list", "extra_jump_to_game");
        final PendingIntent pendingIntent = createContentIntent(activity, intent);
        if (pendingIntent == null) {
            return;
        }
        String content;
        if (state == 0) {
            content = String.format(activity.getString(R.string.prepare_download_notification_content), displayGame.getGameName());
        } else if (1 == state) {
            content = activity.getString(R.string.resource_download_notification_ready);
        } else if (2 == state) {
            content = activity.getString(R.string.hanhua_notification_ready);
        } else {
            // Any other state gets an empty title, and the callback below then matches no branch,
            // so nothing is posted.
            content = "";
        }

        // The icon loads asynchronously, and the notification is posted when the bitmap arrives,
        // or without it when it fails to load.
        Glide.with(activity.getApplicationContext()).asBitmap().load(displayGame.getAppIconUrl()).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // Progress 0 of 100 shows an empty determinate bar before any download progress is
                // reported.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "GameDownloadProgress")
                                .setAutoCancel(true).setProgress(100, 0, false).setContentTitle(content)
                                .setSmallIcon(R.mipmap.logo).setLargeIcon(resource).setContentIntent(pendingIntent);
                final Notification notification = builder.build();
                // This time becomes the bean's build time, and the later stages copy it back into
                // when, so the entry keeps its original timestamp.
                notification.when = System.currentTimeMillis();
                String packageName = displayGame.getPackageName();
                if (state == 0) {
                    postNotification(packageName, gameKeys, gameBeans, notification, notification.when, 0);
                } else if (1 == state) {
                    postNotification(packageName, resourceKeys, resourceBeans, notification, notification.when, 1);
                } else if (2 == state) {
                    postNotification(packageName, patchKeys, patchBeans, notification, notification.when, 2);
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                onResourceReady(null, null);
            }
        });
    }

    private void postNotification(String packageName, List<String> keys, HashMap<String, GameDownloadNotificationBean> beans, Notification notification, long buildTime, int state) {
        if (!keys.contains(packageName)) {
            keys.add(packageName);
        }
        // When a bean already exists for this package, nothing is posted, so a repeated preparing
        // call does not reset a notification in progress. Example: the third package seen for
        // resource packs has index 2 and gets id 1002.
        if (!beans.containsKey(packageName)) {
            // each state has its own id range: 0+, 1000+, 2000+
            GameDownloadNotificationBean bean = new GameDownloadNotificationBean(notification, buildTime,
                    keys.indexOf(packageName) + (state == 0 ? 0 : (state == 1 ? 1000 : 2000)), NotificationType.BEFORE_DOWNLOAD);
            beans.put(packageName, bean);
            notifySafely(mNotificationManager, bean.getNoticeId(), notification);
        }
    }


    /**
     * States other than 0, 1 and 2 cancel nothing.
     */
    public void cancelNotification(DisplayGame displayGame, int state) {
        if (displayGame == null) {
            return;
        }
        String pkg = displayGame.getPackageName();
        if (state == 0) {
            cancelByKey(pkg, gameBeans);
        } else if (1 == state) {
            cancelByKey(pkg, resourceBeans);
        } else if (2 == state) {
            cancelByKey(pkg, patchBeans);
        }
    }

    private void cancelByKey(String pkg, HashMap<String, GameDownloadNotificationBean> beans) {
        GameDownloadNotificationBean bean = beans.get(pkg);
        if (mNotificationManager != null && bean != null) {
            mNotificationManager.cancel(bean.getNoticeId());
        }
        // The bean is removed even when the manager is null, so showDownloading and showFinished
        // show nothing for this package until showPreparing runs again; the key stays, so the same
        // id comes back.
        beans.remove(pkg);
    }

    public void showDownloading(final DisplayGame displayGame, final int progress,
                                String speed, int state) {
        // speed becomes the notification's content text; a null speed drops the update.
        if (displayGame == null || speed == null) {
            return;
        }

        final Activity activity = ActivityBase.getTopActivity();
        if (UiHelper.isActivityDead(activity)) {
            return;
        }

        final Intent intent = new Intent(activity, ActivityFindDreamBoxMain.class);
        intent.putExtra("extra_jump_to_accel_game_list", "extra_jump_to_game");
        // The request code comes from the intent's URI, and this intent equals the one built in
        // showPreparing, so both map to the same PendingIntent.
        final PendingIntent pendingIntent = createContentIntent(activity, intent);

        String content = "";
        GameDownloadNotificationBean bean = null;
        if (pendingIntent == null) {
            return;
        }
        if (state == 0) {
            content = String.format(activity.getString(R.string.downloading_notification_content), displayGame.getGameName());
            bean = gameBeans.get(displayGame.getPackageName());
        } else if (1 == state) {
            content = activity.getString(R.string.resource_download_notification_downloading);
            bean = resourceBeans.get(displayGame.getPackageName());
        } else if (2 == state) {
            content = activity.getString(R.string.hanhua_notification_downloading);
            bean = patchBeans.get(displayGame.getPackageName());
        }
        // Updates apply only to a package whose preparing notification created a bean for this
        // kind; an unknown state also ends here with a null bean.
        if (bean == null) {
            return;
        }
        //1100 ms内不刷新进度条
        boolean skipProgressUpdate = false;
        // Example: with a bar last posted at 10000 ms, an update at 10900 ms is dropped and one at
        // 11100 ms goes through. The first update after preparing, while the bean is
        // BEFORE_DOWNLOAD, is never throttled.
        if (bean.getNotificationType() == NotificationType.IN_DOWNLOAD
                && System.currentTimeMillis() - bean.getCurrentTime() < 1100L) {
            skipProgressUpdate = true;
        }
        if (skipProgressUpdate) {
            return;
        }
        // A RuntimeException while posting to the main handler drops this update and leaves the
        // bean unchanged.
        try {
            showDownloadingOnUi(activity, displayGame, progress, content, speed, pendingIntent, bean);
        } catch (RuntimeException e) {
            return;
        }
    }

    private void showDownloadingOnUi(final Activity activity,
                                     final DisplayGame displayGame, final int progress,
                                     final String title, final String contentText,
                                     final PendingIntent pendingIntent,
                                     final GameDownloadNotificationBean bean) throws RuntimeException {
        // Glide's into must be called on the main thread, so the icon load is posted there rather
        // than started on the caller's thread.
        MainHandler.getInstance().post(() -> loadDownloadingIcon(activity, displayGame, progress,
                    title, contentText, pendingIntent, bean));
    }

    private void loadDownloadingIcon(final Activity activity,
                                     final DisplayGame displayGame, final int progress,
                                     final String title, final String contentText,
                                     final PendingIntent pendingIntent,
                                     final GameDownloadNotificationBean bean) {
        Glide.with(activity.getApplicationContext()).asBitmap().load(displayGame.getAppIconUrl()).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                buildDownloadingNotification(activity, displayGame, progress, title, contentText, pendingIntent, bean, resource);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                onResourceReady(null, null);
            }
        });
    }

    private void buildDownloadingNotification(Activity activity, DisplayGame displayGame,
                                              int progress, String title, String contentText,
                                              PendingIntent pendingIntent,
                                              GameDownloadNotificationBean bean, Bitmap resource) {
        // progress is drawn against a maximum of 100, so callers pass a percentage.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity,
                "GameDownloadProgress").setAutoCancel(true)
                .setProgress(100, progress, false)
                .setContentTitle(title).setContentText(contentText).setLargeIcon(resource).setSubText(displayGame.getGameName())
                .setSmallIcon(R.drawable.animation_download_icon).setContentIntent(pendingIntent);
        final Notification notification = builder.build();
        if (bean == null) {
            return;
        }
        notification.when = bean.getBuildTime();
        // The preparing notification uses this same id; it is cancelled only on the first progress
        // update, before the downloading notification takes its place.
        if (bean.getNotificationType() == NotificationType.BEFORE_DOWNLOAD && mNotificationManager != null) {
            mNotificationManager.cancel(bean.getNoticeId());
        }
        // Stamped when the notification is actually built, after the icon arrives; this is the
        // time the 1100 ms check in showDownloading compares against.
        bean.setCurrentTime(System.currentTimeMillis());
        bean.setNotification(notification);
        bean.setNotificationType(NotificationType.IN_DOWNLOAD);
        notifySafely(mNotificationManager, bean.getNoticeId(), notification);
    }

    /**
     * Exceptions from notify are swallowed, so the bean's stage and stored notification stay
     * updated even if nothing appears.
     */
    private void notifySafely(NotificationManager notificationManager, int id, Notification notification) {
        if (notificationManager != null) {
            try {
                notificationManager.notify(id, notification);
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    public void showFinished(final DisplayGame displayGame, final int state) {
        if (displayGame == null) {
            return;
        }
        final Activity activity = ActivityBase.getTopActivity();

        // Every title and text comes from the activity's resources, so a missing Resources object
        // ends the call too.
        if (UiHelper.isActivityDead(activity)
                || activity.getResources() == null) {
            return;
        }

        final Intent intent = new Intent(activity, ActivityFindDreamBoxMain.class);
        intent.putExtra("extra_system_install", displayGame.getPackageName());
        final PendingIntent pendingIntent = createContentIntent(activity, intent);

        String title = "";
        String content = "";
        // bean stays null for a package without a preparing notification or for an unknown state;
        // the icon still loads, but showFinishedNotification then posts nothing.
        GameDownloadNotificationBean bean = null;
        if (pendingIntent == null) {
            return;
        }
        if (state == 0) {
            title = String.format(activity.getResources()
                    .getString(R.string.download_finish_notification_content), displayGame.getGameName());
            content = activity.getResources().getString(R.string.apk_download_notification_done_content);
            bean = gameBeans.get(displayGame.getPackageName());
        } else if (1 == state) {
            title = activity.getResources().getString(R.string.resource_download_notification_done);
            content = activity.getResources().getString(R.string.activity_install_guide_accel);
            bean = resourceBeans.get(displayGame.getPackageName());
        } else if (2 == state) {
            title = activity.getResources().getString(R.string.hanhua_notification_done);
            content = activity.getResources().getString(R.string.activity_install_guide_accel);
            bean = patchBeans.get(displayGame.getPackageName());
        }
        // The lambda needs effectively final locals, so the values picked above are copied before
        // posting to the main thread.
        final String finalTitle = title;
        final String finalContent = content;
        final GameDownloadNotificationBean finalBean = bean;
        MainHandler.getInstance().post(() -> loadFinishedIcon(activity, displayGame, finalTitle,
                finalContent, pendingIntent, finalBean));
    }

    private void loadFinishedIcon(final Activity activity, final DisplayGame displayGame,
                                  final String title, final String content,
                                  final PendingIntent pendingIntent,
                                  GameDownloadNotificationBean bean) {
        Glide.with(activity.getApplicationContext()).asBitmap().load(displayGame.getAppIconUrl()).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(activity,
                        "GameDownloadProgress").setAutoCancel(true)
                                .setContentTitle(title).setContentText(content)
                                .setSubText(displayGame.getGameName()).setSmallIcon(R.mipmap.logo)
                                .setLargeIcon(resource).setContentIntent(pendingIntent);
                final Notification notification = builder.build();
                showFinishedNotification(bean, notification);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                onResourceReady(null, null);
            }
        });
    }

    public void showFinishedNotification(GameDownloadNotificationBean bean,
                                         Notification notification) {
        if (bean != null) {
            // Only a bean in IN_DOWNLOAD has its notification cancelled first; one still in
            // BEFORE_DOWNLOAD is replaced directly by notify under the same id.
            if (NotificationType.IN_DOWNLOAD == bean.getNotificationType()
                    && mNotificationManager != null){
                mNotificationManager.cancel(bean.getNoticeId());
            }
            notification.when = bean.getBuildTime();
            bean.setNotification(notification);
            // After this, a new showDownloading call is not throttled, since that check looks only
            // for IN_DOWNLOAD, and it would move the bean back to IN_DOWNLOAD.
            bean.setNotificationType(NotificationType.AFTER_DOWNLOAD);
            notifySafely(mNotificationManager, bean.getNoticeId(), notification);
        }
    }


    /**
     * Returns null on any failure, and every caller then returns without posting.
     */
    private static PendingIntent createContentIntent(Activity context, Intent intent) {
        PendingIntent result = null;
        try {
            // These intents differ only in extras, so the request code comes from them: each
            // package's finished notification keeps its own PendingIntent.
            result = PendingIntent.getActivity(context, intent.toUri(0).hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
            // Nothing
        }
        return result;
    }

    public void cacheGame(DisplayGame displayGame) {
        if (displayGame == null) {
            return;
        }
        // Replaces any game cached earlier under the same package name.
        games.put(displayGame.getPackageName(), displayGame);
    }
}
