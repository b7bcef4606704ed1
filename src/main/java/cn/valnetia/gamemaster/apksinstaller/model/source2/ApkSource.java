package cn.valnetia.gamemaster.apksinstaller.model.source2;

import java.io.InputStream;

/**
 * 安装包源 <br>
 * 有多种类型的安装包源，目前有：
 * <ul>
 * <li>寻常文件：可以当作 File 来访问的</li>
 * <li>通过 ContentProvider 访问的</li>
 * </ul>
 */
public interface ApkSource {

    /**
     * Each accessor may throw when the source cannot supply the value.
     */
    String getDisplayName() throws Exception;

    long getSize() throws Exception;

    InputStream openInputStream() throws Exception;
}
