/*
 * Collects miscellaneous server settings one name/value pair at a time through parse. parse
 * switches on the key and puts the value into a list, a flag, a count, the base H5 URL or the
 * Google Installer config builder; unknown keys are ignored. Getters supply fallbacks. The service
 * location list is filled from a string array resource when it is empty, and the base H5 URL falls
 * back to a fixed default. Values change as pairs arrive, so what a getter returns depends on how
 * many pairs have been parsed.
 */
package cn.valnetia.gamemaster.bean;

import android.content.Context;
import android.text.TextUtils;

import cn.valnetia.gamemaster.util.StringListUtils;
import cn.valnetia.gamemaster.util.UiHelper;

import com.dalvolin.common.data.GoogleInstallerConfig;
import com.dalvolin.dreambox.R;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class SundryConfig {

    /**
     * Returned by getBaseH5Url whenever baseH5Url is null or empty.
     */
    private static final String DEFAULT_BASE_H5_URL = "https://pay.service.example";

    // 关闭官方下载的包名列表
    public static final String KEY_DISABLE_APP_OFFICAL_DOWNLOAD = "disable_app_offical_download";
    // 网络加速的UDP节点IP列表
    public static final String KEY_UDP_NODES = "udp_nodes";
    /**
     * Its value is split into pingIps.
     */
    public static final String KEY_ICMP_ECHO = "icmp_echo";
    // Google Installer 的配置
    public static final String KEY_GOOGLE_INSTALLER_PACKAGENAME = "google_installer_packageName";
    public static final String KEY_GOOGLE_INSTALLER_APP_LABEL = "google_installer_appLabel";
    public static final String KEY_GOOGLE_INSTALLER_APPCN = "google_installer_appCn";
    public static final String KEY_GOOGLE_INSTALLER_APPEN = "google_installer_appEn";
    public static final String KEY_GOOGLE_INSTALLER_ICONURL = "google_installer_iconUrl";
    public static final String KEY_GOOGLE_INSTALLER_VERSIONCODE = "google_installer_versionCode";
    public static final String KEY_GOOGLE_INSTALLER_VERSIONNAME = "google_installer_versionName";
    public static final String KEY_GOOGLE_INSTALLER_SIZE = "google_installer_size";
    public static final String KEY_GOOGLE_INSTALLER_MD5 = "google_installer_md5";
    public static final String KEY_GOOGLE_INSTALLER_DOWNLOADURL = "google_installer_downloadUrl";

    // 添加的服务器位置列表
    public static final String KEY_ADD_GAME_SERVICE_LOCATION = "add_game_service_location";

    // 在线客服接入模块的配置
    static final String KEY_SOBOT_CHAT_PERSON = "sobot_chat_person_show";
    /**
     * Package-private keys for the online customer service settings, read into the three fields
     * below.
     */
    static final String KEY_NEWUSER_SOBOT_SWITCH = "newuser_sobot_customer_switch";
    static final String KEY_SOBOT_CHAT_ANSWER_FAIL_TIMES = "sobot_chat_answer_fail_times";

    // H5 base url
    public static final String KEY_BASE_H5_URL = "h5_base_url";

    // 进行游戏下载加速的包名列表
    static final String GAME_DOWNLOAD_ACCEL = "game_download_accel";

    /**
     * parse fills this builder field by field; a caller reads it and builds the config once the
     * pairs are in.
     */
    public final GoogleInstallerConfig.Builder googleInstallerConfigBuilder = new GoogleInstallerConfig.Builder();
    //加速器关闭下载的包名
    ArrayList<String> appOfficialDownloadDisableList = new ArrayList<>();
    ArrayList<String> udpIps = new ArrayList<>();
    ArrayList<String> pingIps = new ArrayList<>();
    /**
     * Empty until filled by parse or by the resource fallback in getGameServiceLocationList.
     */
    ArrayList<String> gameServiceLocationList = new ArrayList<>();

    //H5 页面的 base url
    String baseH5Url = "";

    //游戏下载进行加速的包
    ArrayList<String> gameDownloadAccelList = new ArrayList<>(4);

    /**
     * 服务器返回的在线客服显示 人工客服
     */
    private boolean sobotPersonShow = true;
    /**
     * 服务器返回的新用户在线客服开关 false 关闭 true 开启
     */
    private boolean newUserSobotSwitch = true;
    /**
     * 服务器返回的答案连续错误次数
     */
    private int sobotChatAnswerFailTimes = 5;

    /**
     * Returns the live list, so changes made by the caller show up here.
     */
    public ArrayList<String> getAppOfficialDownloadDisableList() {
        return appOfficialDownloadDisableList;
    }

    public ArrayList<String> getGameServiceLocationList() {
        // Resource entries are added only while the list is empty. If this runs before
        // add_game_service_location is parsed, the list already holds the resource entries when
        // the server values arrive.
        if (gameServiceLocationList.size() == 0) {
            Context ctx = UiHelper.getNonNullContext(null);
            String[] servers = ctx.getResources().getStringArray(R.array.server_location_portal_sundry);
            gameServiceLocationList.addAll(Arrays.asList(servers));
        }
        return gameServiceLocationList;
    }

    public String getBaseH5Url() {
        // Covers both null and "", since parse stores the value unchecked.
        if (TextUtils.isEmpty(baseH5Url)) {
            return DEFAULT_BASE_H5_URL;
        }
        return baseH5Url;
    }

    /**
     * @return 服务器返回的结果: 是否显示 人工客服, true 表示 显示
     */
    public boolean isSobotPersonShow() {
        return sobotPersonShow;
    }

    /**
     * @return 服务器返回的结果，是否开启新用户在线客服
     */
    public boolean isNewUserSobotSwitch() {
        return newUserSobotSwitch;
    }

    /**
     * @return 服务器返回的结果: 答案连续错误次数，默认值 5
     */
    public int getSobotChatAnswerFailTimes() {
        return sobotChatAnswerFailTimes;
    }

    // HACK: 每添加一个key，都需要在这里添加一条记录
    public void parse(String name, String value) {
        // The switch is on a String, so a null name throws a NullPointerException; a name with no
        // case leaves everything unchanged.
        switch (name) {
            case KEY_DISABLE_APP_OFFICAL_DOWNLOAD:
                StringListUtils.splitStringToList(value, appOfficialDownloadDisableList);
                break;
            case KEY_UDP_NODES:
                StringListUtils.splitStringToList(value, udpIps);
                break;
            case KEY_ICMP_ECHO:
                StringListUtils.splitStringToList(value, pingIps);
                break;
            case KEY_GOOGLE_INSTALLER_PACKAGENAME:
                googleInstallerConfigBuilder.setPackageName(value);
                break;
            case KEY_GOOGLE_INSTALLER_APP_LABEL:
                googleInstallerConfigBuilder.setAppLabel(value);
                break;
            case KEY_GOOGLE_INSTALLER_APPCN:
                googleInstallerConfigBuilder.setAppCn(value);
                break;
            case KEY_GOOGLE_INSTALLER_APPEN:
                googleInstallerConfigBuilder.setAppEn(value);
                break;
            case KEY_GOOGLE_INSTALLER_ICONURL:
                googleInstallerConfigBuilder.setIconUrl(value);
                break;
            case KEY_GOOGLE_INSTALLER_VERSIONCODE:
                // Integer.parseInt throws NumberFormatException for a non-numeric value, and the
                // exception propagates out of parse.
                googleInstallerConfigBuilder.setVersionCode(Integer.parseInt(value));
                break;
            case KEY_GOOGLE_INSTALLER_VERSIONNAME:
                googleInstallerConfigBuilder.setVersionName(value);
                break;
            case KEY_GOOGLE_INSTALLER_SIZE:
                // The size is passed on as text, unlike the version code.
                googleInstallerConfigBuilder.setSize(value);
                break;
            case KEY_GOOGLE_INSTALLER_MD5:
                googleInstallerConfigBuilder.setMd5(value);
                break;
            case KEY_GOOGLE_INSTALLER_DOWNLOADURL:
                googleInstallerConfigBuilder.setDownloadUrl(value);
                break;
            case KEY_ADD_GAME_SERVICE_LOCATION:
                // The entries are split into the current list, which may already hold resource
                // entries.
                StringListUtils.splitCommaList(value, gameServiceLocationList);
                // normalizeDelimiters returns a list that replaces the field reference, so any
                // list reference a caller obtained earlier is no longer the one held here.
                gameServiceLocationList = StringListUtils.normalizeDelimiters(gameServiceLocationList);
                break;
            case KEY_SOBOT_CHAT_PERSON:
                // Only the exact text "true" gives true; "True", "1", "" or null give false, while
                // a key that never arrives keeps the default true.
                sobotPersonShow = parseBoolean(value);
                break;
            case KEY_NEWUSER_SOBOT_SWITCH:
                newUserSobotSwitch = parseBoolean(value);
                break;
            case KEY_SOBOT_CHAT_ANSWER_FAIL_TIMES:
                // Unparseable text falls back to 5, the same value the field starts with.
                sobotChatAnswerFailTimes = UiHelper.parseIntOrDefault(value, 5);
                break;
            case KEY_BASE_H5_URL:
                // Stored even when empty; getBaseH5Url then returns the default.
                baseH5Url = value;
                break;
            case GAME_DOWNLOAD_ACCEL:
                StringListUtils.splitCommaList(value, gameDownloadAccelList);
                break;
        }
    }

    static final String TRUE_STRING = "true";

    private boolean parseBoolean(String value) {
        // The call is made on the constant, so a null value returns false instead of throwing.
        return TRUE_STRING.equals(value);
    }
}
