/*
 * Maps a mobile network subtype code to the coarse generation in NetworkStateCallback.NetworkType.
 * LTE, the value 19 and the unknown code are first replaced by the telephony service's own
 * reading. A single switch then picks 5G, 4G, 3G or 2G. Any other code, including one that is
 * still unknown, maps to UNKNOWN.
 */
package com.dalvolin.common.net;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 移动网络子类型到联网类型的映射
 */
class MobileNetworkTypes {

    static NetworkStateCallback.NetworkType fromSubtype(Context ctx, int subtype) {
        // LTE may really be NR, and 0 means unknown: ask the telephony service
        if (subtype == TelephonyManager.NETWORK_TYPE_LTE || subtype == 19
                || subtype == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            // Once replaced, only the code from the telephony service decides the result, so an
            // LTE input can come back as MOBILE_5G.
            subtype = TelephonyUtils.getNetworkType(ctx);
        }
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkStateCallback.NetworkType.MOBILE_5G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN and 19 count as 4G, the same as LTE.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19:
                return NetworkStateCallback.NetworkType.MOBILE_4G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkStateCallback.NetworkType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkStateCallback.NetworkType.MOBILE_2G;
            default:
                return NetworkStateCallback.NetworkType.UNKNOWN;
        }
    }
}
