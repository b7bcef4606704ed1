/*
 * Pairs an Android Notification with its id, its creation time, an optional later time and a stage
 * from NotificationType: before, during or after a download. The id and build time are fixed when
 * the object is built. The notification, type and current time can be changed afterwards.
 */
package cn.valnetia.gamemaster.bean;

import android.app.Notification;

public class GameDownloadNotificationBean {

    private Notification notification;
    private final int noticeId;
    /**
     * Boxed Long, so it stays null until setCurrentTime is called.
     */
    private Long currentTime;
    private final long buildTime;
    private int notificationType;

    /**
     * buildTime is unboxed into a long field, so passing null throws a NullPointerException.
     */
    public GameDownloadNotificationBean(Notification notification, Long buildTime, int noticeId,
                                        @NotificationType int notificationType) {
        this.notification = notification;
        this.buildTime = buildTime;
        this.noticeId = noticeId;
        this.notificationType = notificationType;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public int getNoticeId() {
        return noticeId;
    }

    public Long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public long getBuildTime() {
        return buildTime;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(@NotificationType int notificationType) {
        this.notificationType = notificationType;
    }

    /**
     * Stage constants 1, 2 and 3 for before, during and after a download; the annotation marks int
     * parameters that take them.
     */
    public @interface NotificationType {
        int BEFORE_DOWNLOAD = 1;
        int IN_DOWNLOAD = 2;
        int AFTER_DOWNLOAD = 3;
    }

}
