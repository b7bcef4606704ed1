/*
 * Runs an asynchronous check for a newer client version. check builds a request, wraps it in a
 * CheckTask together with the client's channel, version code and ignore list, and starts it. When
 * a response arrives, the task posts its handling to MainHandler. There it passes the callback
 * either an UpdateInfo built from the parsed response or null on failure. Each task notifies its
 * callback at most once.
 */
package cn.valnetia.gamemaster.upgrade;

import cn.valnetia.gamemaster.MainHandler;

import com.brisario.viewcommon.util.FileDirs;
import com.dalvolin.common.Logger;
import com.dalvolin.common.data.DownloadResult;
import com.dalvolin.common.data.ServiceConfig;
import com.dalvolin.common.data.ServiceLocation;
import com.dalvolin.common.io.FileAccess;
import com.dalvolin.common.io.FileAccessFactory;
import com.dalvolin.common.net.NetworkStateCallback;

import java.io.IOException;

public class UpgradeChecker {

    /**
     * Request arguments whose createSession turns a file name into a file-backed FileAccess
     * through FileDirs.getFile.
     */
    static class VersionRequest extends ServiceConfig.Arguments {
        VersionRequest(String product, String version, ServiceLocation location, NetworkStateCallback callback) {
            super(product, version, location, callback);
        }

        @Override
        public FileAccess createSession(String fileName) {
            return FileAccessFactory.forFile(FileDirs.getFile(fileName));
        }
    }

    static class CheckTask extends UpdateTask {

        private CheckCallback callback;
        private final String channel;
        private final int versionCode;
        private final IgnoreVersionList ignoreList;

        CheckTask(VersionRequest request, String channel, int versionCode, IgnoreVersionList ignoreList, CheckCallback callback) {
            super(request);
            this.callback = callback;
            this.channel = channel;
            this.versionCode = versionCode;
            this.ignoreList = ignoreList;
        }

        @Override
        protected void onResponse(final DownloadResult responseData) {
            // The superclass handles the response first; the result is then handled through
            // MainHandler instead of on the calling thread.
            super.onResponse(responseData);
            MainHandler.getInstance().post(() -> handleResult(responseData));
        }

        private void handleResult(DownloadResult responseData) {
            // Taking and clearing the callback makes any later handleResult call report "no
            // callback" through fail instead of notifying twice.
            CheckCallback callback = this.callback;
            this.callback = null;

            if (callback == null) {
                fail("no callback");
                return;
            }
            // Error codes: -1 means no data, -2 means parsing threw, and -3 means parsing returned
            // null. Each one ends with a null result to the callback.
            if (responseData == null || responseData.getData() == null) {
                notifyFailure(-1, callback);
                return;
            }
            UpdateResponse updateResponse;
            try {
                updateResponse = UpdateResponse.parse(responseData.getData());
            } catch (IOException | RuntimeException e) {
                notifyFailure(-2, callback);
                return;
            }
            Logger.debugLong("XmboxUpgrade", String.format("[%s] - data content:%s", "Checker", updateResponse));
            if (updateResponse != null) {
                // The ignore list, channel and current version code are handed to toUpdateInfo
                // instead of being applied here.
                callback.onCheckNewVersionResult(updateResponse.toUpdateInfo(this.channel, this.versionCode, this.ignoreList));
            } else {
                notifyFailure(-3, callback);
            }
        }

        /**
         * Logs through fail and then passes null, so callers must treat a null UpdateInfo as a
         * failed check.
         */
        private void notifyFailure(int errorCode, CheckCallback callback) {
            fail(String.format("notifyCallbackNullResult:%s", errorCode));
            callback.onCheckNewVersionResult(null);
        }

        /**
         * 启动任务
         */
        void start() {
            this.execute(null, true);
        }

    }

    /**
     * 版本检查的回调
     */
    public interface CheckCallback {

        void onCheckNewVersionResult(UpgradeData.UpdateInfo updateInfo);

    }

    /**
     * The product string is fixed. clientVersionName goes into the request arguments, while
     * channel and clientVersionCode stay on the task for building the result.
     */
    public static void check(ServiceLocation location, NetworkStateCallback networkCallback, IgnoreVersionList ignoreVersionCodeList, String clientVersionName, String channel, int clientVersionCode, CheckCallback callback) {
        VersionRequest request = new VersionRequest("dreambox_android", clientVersionName, location, networkCallback);
        CheckTask task = new CheckTask(request, channel, clientVersionCode, ignoreVersionCodeList, callback);
        task.start();
    }

}
