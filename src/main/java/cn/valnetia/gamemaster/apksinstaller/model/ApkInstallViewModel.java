/*
 * Validates a .apks file, unpacks it on a pool thread into an "apks" directory next to it, gathers
 * the .apk files found there and, back on the main thread, submits them as a single install
 * session to the shared InstallManager. The view model registers itself as a session listener in
 * the constructor and unregisters in onCleared. Because the manager reports every session to every
 * listener, state changes are matched against the stored sessionId. Outcomes reach InstallCallback
 * as onSuccess or as error codes -1 (missing file), -2 (wrong extension), -3 (unzip failed), -4
 * (aborted) and -5 (other install failure), and either final install state deletes the unpacked
 * directory.
 */
package cn.valnetia.gamemaster.apksinstaller.model;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.apksinstaller.util.FileNameUtils;
import cn.valnetia.gamemaster.apksinstaller.installer2.InstallSessionBuilder;
import cn.valnetia.gamemaster.apksinstaller.installer2.SessionStateListener;
import cn.valnetia.gamemaster.apksinstaller.installer2.session.InstallSessionAction;
import cn.valnetia.gamemaster.apksinstaller.installer2.session.InstallSessionState;
import cn.valnetia.gamemaster.apksinstaller.installer2.impl.InstallManager;
import cn.valnetia.gamemaster.apksinstaller.model.source.ApkSource;
import cn.valnetia.gamemaster.util.ApkZipExtractor;
import cn.valnetia.gamemaster.util.UiHelper;

import com.brisario.viewcommon.util.FileUtil;
import com.brisario.viewcommon.util.LogUtil;
import com.brisario.viewcommon.util.StringUtil;
import com.dalvolin.common.Logger;
import com.dalvolin.common.thread.PoolExecutors;
import com.dalvolin.dreambox.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * APK安装功能的ViewModel
 */

public class ApkInstallViewModel extends AndroidViewModel implements SessionStateListener {
    private interface Constants {
        String TAG = "XmboxGameInstall";
    }

    /**
     * Called on the caller's thread for -1 and -2, through the main handler for -3, and from
     * onSessionStateChanged for success, -4 and -5.
     */
    private final InstallCallback callback;

    //for安装完成后删除apk
    private volatile File apkDir;

    private final MutableLiveData<List<InstallSessionState>> sessions = new MutableLiveData<>();

    /**
     * Shared instance from getInstance, so the listener added here outlives this object unless
     * onCleared removes it.
     */
    private final InstallManager installer;

    // 本次提交的会话 id，InstallManager 的结果会发给所有监听者
    private volatile int sessionId;

    public interface InstallCallback
    {
        void onSuccess();
        void onFailure(int code ,String message);
    }
    /**
     * The listener is registered before any submit, so no state change of a later session can be
     * missed.
     */
    public ApkInstallViewModel(@NonNull Application application,InstallCallback callback) {
        super(application);
        this.installer = InstallManager.getInstance(getApplication());
        this.installer.addListener(this);
        this.callback = callback;
    }

    /**
     * Both checks run synchronously before any background work. For example, "game.apks" passes to
     * extraction, while "game.zip" is rejected with -2.
     */
    public void installFromZip(final File file) {
        if (!file.exists())
        {
            this.callback.onFailure(-1,"File not exists.");
            return;
        }
        Logger.debug(Constants.TAG, "installPackagesFromZip " + file.getAbsolutePath());
        final String ext = FileNameUtils.getExtension(file.getName());
        if (!StringUtil.equals("apks",ext))
        {
            this.callback.onFailure(-2,"File is not apks.");
            return;
        }
        //开始解压文件并获取里面的apk
        PoolExecutors.execute("copy-apk", new Runnable(){
            @Override
            public void run()
            {
                //解压文件
                unzipApks(file);
                //取得解压后apk保存的目录
                String apksDirName= file.getParent()+ File.separator+"apks";
                // Written on the pool thread and read later in onSessionStateChanged, which is why
                // the field is volatile. For example, /data/x/game.apks gives /data/x/apks, the
                // same path unzipApks wrote to.
                apkDir = new File(apksDirName);
                Logger.debug(Constants.TAG, "apkDir " + apkDir.getAbsolutePath());
                // After a failed unzip, unzipApks has already deleted this directory, so the check
                // fails and no install starts.
                if (apkDir.isDirectory())
                {
                    String[] exts = { ".apk" };
                    File[] files = apkDir.listFiles((dir,name)->{
                        for (String e : exts)
                        {
                            if (name.endsWith(e)) return true;
                        }
                        return false;
                    });
                    // listFiles returns null if the directory cannot be read, and then nothing is
                    // posted. An empty array is still posted, so doInstall receives an empty list.
                    if (files != null)
                    {
                        int fileCount = files.length;
                        for (int i = 0; i < fileCount; i++) {
                            Logger.info(Constants.TAG, "file " + files[i].getName());
                        }
                        // doInstall is moved to the main thread.
                        MainHandler.getInstance().post(()->{installApks(files);});
                    }
                }
            }

            private void installApks(File[] apkFiles) {
                doInstall(Arrays.asList(apkFiles));
            }
        });
    }

    /**
     * 针对 source 指定的单一或多个文件（列表），开始安装
     */
    private void doInstall(List<File> files) {
        Logger.debug(Constants.TAG, "doInstall files " + files.size());
        ApkSource source = new InstallSessionBuilder(getApplication())
                .setFiles(files).setOverwrite(false).build();
        int userId = 0;
        InstallSessionAction action = new InstallSessionAction(source);
        // The id is stored before execute() so that state changes for this session can be matched
        // against it.
        sessionId = installer.submit(userId, action);
        installer.execute(sessionId);
    }


    /**
     * 解压apks文件，并异常处理
     */
    private void unzipApks(File apksFile){
        // This must build the same path that installFromZip later lists, or no APKs would be
        // found.
        String outputDirName= apksFile.getParent()+File.separator+"apks";
        try {
            Logger.debug(Constants.TAG, "Unzip file start.");
            ApkZipExtractor.unzipFile(apksFile.getAbsolutePath(),outputDirName);
            Logger.debug(Constants.TAG, "Unzip file succeed.");
        } catch (IOException e) {
            LogUtil.logError("", "unzip file error", e);
            // Removes the partial output so the caller's isDirectory check fails.
            FileUtil.deleteRecursively(new File(outputDirName));
            // The toast and the -3 callback are posted to the main thread because this method runs
            // on the pool thread.
            MainHandler.getInstance().post(()->{onUnzipFailed();});
        }
    }

    private void onUnzipFailed() {
        UiHelper.showToastById(R.string.toast_unzip_failed);
        this.callback.onFailure(-3,"Unzip file failed.");
    }

    @Override
    protected void onCleared() {
        // Without this, the singleton manager keeps calling and referencing a cleared view model.
        installer.removeListener(this);
    }

    @Override
    public void onSessionStateChanged(InstallSessionState session) {
        Logger.debug(Constants.TAG, "onSessionStateChanged state=" + session.getState());
        // Skips sessions submitted elsewhere; only the last id submitted here is matched.
        if (session.getSessionId() != sessionId) {
            return;
        }
        // Only the two final states act. Any other state is ignored, and the directory is kept
        // until one of them arrives.
        switch (session.getState()) {
            case INSTALLATION_SUCCEED:
                this.callback.onSuccess();
                FileUtil.deleteRecursively(this.apkDir);
                break;

            case INSTALLATION_FAILED:
                String fullError = session.getFullError();
                Logger.debug(Constants.TAG, "INSTALLATION_FAILED fullError=" + fullError);
                FileUtil.deleteRecursively(this.apkDir);
                // 安装被中止时使用单独的错误码通知
                if (fullError != null && fullError.startsWith("INSTALL_FAILED_ABORTED")) {
                    // A fullError beginning with INSTALL_FAILED_ABORTED gives -4. A null or any
                    // other fullError gives -5 with getErrorMessage().
                    this.callback.onFailure(-4,"INSTALL_FAILED_ABORTED");
                }
                else
                {
                    this.callback.onFailure(-5,session.getErrorMessage());
                }
        }
    }
}
