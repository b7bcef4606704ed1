/*
 * A single Handler bound to the main looper. It runs toasts and delayed runnables on the main
 * thread and debounces game-status rescans through one message code. Handling that code calls
 * PortalGameManager.syncGameStatus.
 */
package cn.valnetia.gamemaster;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.valnetia.gamemaster.data.PortalGameManager;
import cn.valnetia.gamemaster.util.UiHelper;

/**
 * 主线程 Handler
 */
public class MainHandler extends Handler {

    private static final int MSG_IDLE_CHECK = 1;

    private static final MainHandler instance = new MainHandler();

    private MainHandler() {
        // getMainLooper works from any thread, so the eager static instance can be created on
        // whichever thread first loads the class.
        super(Looper.getMainLooper());
    }

    public static MainHandler getInstance() {
        return instance;
    }

    public boolean postRunnableDelayed(Runnable runnable, long delayMillis) {
        return postDelayed(runnable, delayMillis);
    }

    /**
     * 在主线程显示 Toast
     */
    public void showMessage(CharSequence text, int duration) {
        post(() -> UiHelper.showToastInContext(AppMain.getAppContext(), text, duration));
    }

    /**
     * 延迟重新扫描下载目录和已安装应用，重复调用时只保留最后一次
     */
    public void scheduleIdleCheck(long delayMillis) {
        // Dropping the pending message first makes only the last delay count. For example, calls
        // with 500 and then 1000 ms give a single sync 1000 ms after the second call.
        removeMessages(MSG_IDLE_CHECK);
        sendEmptyMessageDelayed(MSG_IDLE_CHECK, delayMillis);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_IDLE_CHECK) {
            PortalGameManager.getInstance().syncGameStatus();
        }
    }
}
