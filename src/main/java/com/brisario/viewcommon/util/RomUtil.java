/*
 * Works out a ROM type and brand label from Build fields once and caches the result in a static
 * field. getBrand, getRomType, isMiui and isXiaomi all read that cached RomInfo.
 */
package com.brisario.viewcommon.util;

import android.os.Build;

import java.util.Locale;

/**
 * 根据Build信息识别ROM类型与品牌
 */
public class RomUtil {

    private static RomInfo romInfo;


    public static String getBrand() {
        return getRomInfo().brand;
    }

    public static RomType getRomType() {
        return getRomInfo().type;
    }

    public static RomInfo getRomInfo() {
        if (romInfo != null) {
            return romInfo;
        }
        romInfo = detectRomInfo();

        return romInfo;
    }

    private static RomInfo detectRomInfo() {
        // 华为/荣耀按BRAND判断，其余按MANUFACTURER判断
        String brand = Build.BRAND;
        // Two brand values are matched case-insensitively on Build.BRAND and stored lowercased; a
        // null BRAND fails both tests and falls through to the manufacturer check.
        if ("huawei".equalsIgnoreCase(brand) || "honor".equalsIgnoreCase(brand)) {
            return new RomInfo(RomType.EMUI, brand.toLowerCase(Locale.US));
        }

        String maybeBrand = Build.MANUFACTURER;
        // An empty or null MANUFACTURER yields UNKNOWN with a null brand.
        if (StringUtil.isEmpty(maybeBrand)) {
            return new RomInfo(RomType.UNKNOWN, null);
        }

        // Lowercasing with Locale.US lets mixed-case manufacturer values match the lowercase case
        // labels whatever the device locale is.
        maybeBrand = maybeBrand.toLowerCase(Locale.US);
        switch (maybeBrand) {
            case "xiaomi":
                return new RomInfo(RomType.MIUI, maybeBrand);
            case "meizu":
                return new RomInfo(RomType.MX, maybeBrand);
            case "vivo":
                return new RomInfo(RomType.FUNTOUCH, maybeBrand);
            case "oppo":
            case "realme":
                // Both labels here map to the OPPO type with one shared brand string, while the
                // other cases keep the lowercased manufacturer as their brand.
                return new RomInfo(RomType.OPPO, "oppo");
            case "nubia":
                return new RomInfo(RomType.NUBIA, maybeBrand);
            case "lenovo":
                return new RomInfo(RomType.LENOVO, maybeBrand);
            case "blackshark":
                return new RomInfo(RomType.BLACKSHARK, maybeBrand);
            case "motorola":
                return new RomInfo(RomType.MOTOROLA, maybeBrand);
            case "samsung":
                return new RomInfo(RomType.SAMSUNG, maybeBrand);
        }

        // Any manufacturer not listed falls through the switch to UNKNOWN.
        return new RomInfo(RomType.UNKNOWN, null);
    }

    public static boolean isMiui() {
        return RomType.MIUI == RomUtil.getRomType();
    }

    public static boolean isXiaomi() {
        // The literal is the receiver, so a null brand from an UNKNOWN result gives false instead
        // of throwing.
        return "xiaomi".equals(RomUtil.getBrand());
    }

    public enum RomType {
        MIUI,           //小米
        EMUI,           //华为
        MX,             //魅族
        FUNTOUCH,       //Vivo
        OPPO,           //OPPO、Realme
        NUBIA,          //nubia 努比亚
        LENOVO,         //联想
        BLACKSHARK,     //黑鲨游戏手机
        MOTOROLA,       //摩托罗拉
        SAMSUNG,        //三星
        UNKNOWN,        //未知
    }

    public static final class RomInfo {

        public final RomType type;
        public final String brand; // UNKNOWN时为null

        public RomInfo(RomType type, String brand) {
            this.type = type;
            this.brand = brand;
        }
    }
}
