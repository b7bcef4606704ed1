/*
 * Lets an update check ask whether a version code is skipped.
 */
package cn.valnetia.gamemaster.upgrade;

public interface VersionFilter {

    /**
     * VersionCode是否被忽略了
     */
    boolean isIgnored(int versionCode);

}
