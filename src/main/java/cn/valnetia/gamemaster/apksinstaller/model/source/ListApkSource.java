/*
 * Adapts a list of source2 ApkSource objects to this package's iteration contract, taking them in
 * list order. moveNext takes the head of the list as current, and stream, size and name delegate
 * to it, using openInputStream and getDisplayName. close keeps the interface's no-op default.
 */
package cn.valnetia.gamemaster.apksinstaller.model.source;

import androidx.annotation.NonNull;

import com.dalvolin.common.Logger;

import java.io.InputStream;
import java.util.List;

/**
 * 一个使用own引用ApkSource列表的ApkSource实现。
 */
public class ListApkSource implements ApkSource {
    private interface Constants {
        String TAG = "XmboxGameInstall";
    }

    private List<cn.valnetia.gamemaster.apksinstaller.model.source2.ApkSource> sources;
    private cn.valnetia.gamemaster.apksinstaller.model.source2.ApkSource current;

    /**
     * 构造方法
     *
     * @param sources 构造引用源的列表。不能为NULL。
     */
    public ListApkSource(List<cn.valnetia.gamemaster.apksinstaller.model.source2.ApkSource> sources) {
        this.sources = sources;
    }

    @Override
    public boolean moveNext() {
        // The list passed in is consumed: each call removes its first element, so it shrinks to
        // empty and cannot be iterated a second time.
        if (sources.size() == 0)
            return false;
        current = sources.remove(0);
        return true;
    }

    @Override
    public InputStream openStream() throws Exception {
        return current.openInputStream();
    }

    @Override
    public long getSize() throws Exception {
        return current.getSize();
    }

    @NonNull
    @Override
    public String getName() throws Exception {
        return current.getDisplayName();
    }

    @Override
    public String getAppName() {
        try {
            // Returns a display name only when exactly one source is still waiting in the list.
            // With none or several waiting, or if reading the name throws, it returns null.
            return (sources.size() == 1) ? sources.get(0).getDisplayName() : null;
        } catch (Exception e) {
            Logger.warn(Constants.TAG, "Unable to get app name", e);
            return null;
        }
    }
}
