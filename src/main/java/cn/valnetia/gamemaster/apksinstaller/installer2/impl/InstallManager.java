/*
 * Installs a set of apk splits through the platform PackageInstaller in two steps. submit stores
 * an action under a new local id. execute removes that action and, on a pool thread, writes each
 * of its streams into one system session, then commits with a broadcast PendingIntent that carries
 * the local id. The receiver registered in the constructor turns the returned status into a
 * success or failure state, or opens the system confirmation screen when user action is pending.
 * notifyState posts every state to all listeners on the main thread. Listeners see local ids,
 * never system session ids.
 */
package cn.valnetia.gamemaster.apksinstaller.installer2.impl;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.apksinstaller.installer2.SessionStateListener;
import cn.valnetia.gamemaster.apksinstaller.installer2.session.InstallSessionAction;
import cn.valnetia.gamemaster.apksinstaller.installer2.session.InstallSessionState;
import cn.valnetia.gamemaster.apksinstaller.model.source.ApkSource;
import cn.valnetia.gamemaster.apksinstaller.util.IoUtils;

import com.dalvolin.common.Logger;
import com.dalvolin.common.thread.PoolExecutors;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 通过系统 PackageInstaller 会话安装一组 apk（split），结果经广播回到主线程通知监听者
 */
public class InstallManager {

    private static final String TAG = "XmboxGameInstall";
    private static final String EXTRA_LOCAL_SESSION_ID = "local_session_id";

    /**
     * Created lazily under the class lock. It holds the application context, so the receiver
     * registered in the constructor lives as long as the process.
     */
    private static InstallManager instance;

    private final Context context;
    /**
     * Unique per package. The commit intent is also limited to this package with setPackage.
     */
    private final String resultAction;
    private final List<SessionStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Submitted but not yet executed actions, keyed by local id and guarded by this.
     */
    private final Map<Integer, InstallSessionAction> actions = new HashMap<>();
    /**
     * The first submit returns 1. No local id is ever 0, and onInstallResult uses 0 when the extra
     * is missing.
     */
    private int lastSessionId = 0;

    public static synchronized InstallManager getInstance(Context context) {
        if (instance == null) {
            instance = new InstallManager(context.getApplicationContext());
        }
        return instance;
    }

    private InstallManager(Context context) {
        this.context = context;
        this.resultAction = context.getPackageName() + ".action.INSTALL_SESSION_RESULT";
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onInstallResult(intent);
            }
        };
        IntentFilter filter = new IntentFilter(resultAction);
        // On API 33 and above the receiver is registered as not exported; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void addListener(SessionStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SessionStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * 登记一次安装，返回本地会话 id，由 execute 执行
     */
    public synchronized int submit(int userId, InstallSessionAction action) {
        // Ids go up by one per call: the first submit returns 1, the second returns 2.
        lastSessionId++;
        actions.put(lastSessionId, action);
        return lastSessionId;
    }

    public void execute(int sessionId) {
        InstallSessionAction action;
        synchronized (this) {
            // remove makes each action run at most once. An unknown id or a second execute for the
            // same id finds null and does nothing.
            action = actions.remove(sessionId);
        }
        if (action != null) {
            PoolExecutors.execute("install-session", () -> install(sessionId, action.getApkSource()));
        }
    }

    /**
     * 在工作线程把每个 apk 写入同一个会话并提交
     */
    private void install(int localId, ApkSource source) {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.Session session = null;
        try {
            // The system session id is separate from localId. It is used only for this session and
            // as the PendingIntent request code.
            int systemId = packageInstaller.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            session = packageInstaller.openSession(systemId);
            // Each split is written under its own name at offset 0, with the source's size as the
            // declared length.
            while (source.moveNext()) {
                try (InputStream in = source.openStream();
                     OutputStream out = session.openWrite(source.getName(), 0, source.getSize())) {
                    IoUtils.copy(in, out);
                    // Flushes the written bytes to disk before the stream closes.
                    session.fsync(out);
                }
            }
            Intent intent = new Intent(resultAction).setPackage(context.getPackageName())
                    .putExtra(EXTRA_LOCAL_SESSION_ID, localId);
            // The system adds the status extras, so the PendingIntent must be mutable from API 31.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // PendingIntents that differ only in extras are treated as the same one. Using
            // systemId as the request code keeps one session's FLAG_UPDATE_CURRENT from replacing
            // another session's localId.
            session.commit(PendingIntent.getBroadcast(context, systemId, intent, flags).getIntentSender());
            // Closing releases this handle; the committed session continues, and its result
            // arrives later through the broadcast.
            session.close();
        } catch (Exception e) {
            Logger.error(TAG, "install session error", e);
            if (session != null) {
                session.abandon();
            }
            notifyState(new InstallSessionState(localId, InstallSessionState.State.INSTALLATION_FAILED, e.toString()));
        } finally {
            try {
                // The source is closed on both success and failure. A close error is only logged,
                // so it cannot hide the install result.
                source.close();
            } catch (Exception e) {
                Logger.error(TAG, "close apk source error", e);
            }
        }
    }

    private void onInstallResult(Intent intent) {
        // A result without a status is a plain success (as the Robolectric host sends it).
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        // A missing extra gives 0, which no submit returns.
        int localId = intent.getIntExtra(EXTRA_LOCAL_SESSION_ID, 0);
        Logger.debug(TAG, "install session " + localId + " status " + status);
        // No state is reported here. The system shows its own confirmation, and the final status
        // arrives in a later broadcast. NEW_TASK is needed because the activity is started from
        // the application context.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // 系统的安装确认界面
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            return;
        }
        // Every status other than success becomes INSTALLATION_FAILED. The message extra may be
        // absent, which makes fullError null.
        notifyState(new InstallSessionState(localId, status == PackageInstaller.STATUS_SUCCESS
                ? InstallSessionState.State.INSTALLATION_SUCCEED : InstallSessionState.State.INSTALLATION_FAILED,
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
    }

    private void notifyState(InstallSessionState state) {
        MainHandler.getInstance().post(() -> {
            // The list is copy-on-write, so listeners may add or remove themselves inside the
            // callback without disturbing this loop.
            for (SessionStateListener listener : listeners) {
                listener.onSessionStateChanged(state);
            }
        });
    }
}
