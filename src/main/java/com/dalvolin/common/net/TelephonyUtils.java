/*
 * Works out the radio technology of the default data subscription as a TelephonyManager
 * NETWORK_TYPE_* code. getNetworkType starts from the public getNetworkType value. When a default
 * data subscription exists, it replaces that value with the subscription's data network type,
 * obtained through reflection. When the result is LTE, resolveNetworkType checks whether the
 * service state reports an NR link and, if so, upgrades the value to NR. Failures do not throw: a
 * missing service or permission gives UNKNOWN, and a reflection error keeps the best value found
 * so far.
 */
package com.dalvolin.common.net;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.lang.reflect.Method;

class TelephonyUtils {

    @SuppressLint("PrivateApi")
    @SuppressWarnings("JavaReflectionMemberAccess")
    public static int getNetworkType(@NonNull Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        // On Android 10 and later, a missing READ_PHONE_STATE permission makes the method return
        // UNKNOWN before it calls into TelephonyManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // checkSelfPermission 是安卓 23 之后开始的， 具体请看其方法定义
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return TelephonyManager.NETWORK_TYPE_UNKNOWN;
            }
        }
        // Baseline value, kept if the reflective lookup below is skipped or fails.
        int networkType = telephonyManager.getNetworkType();
        // 按默认数据卡的 subId 获取数据网络类型
        try {
            // -1 means no per-subscription lookup is made. Any exception from the lookup or the
            // reflective call is swallowed, leaving the baseline in place.
            int subId = getDefaultDataSubId();
            if (subId != -1) {
                // Looked up by reflection as a TelephonyManager method taking a subscription id;
                // setAccessible lets the call go ahead even if the method is not public.
                Method getDataNetworkType = TelephonyManager.class.getDeclaredMethod("getDataNetworkType", int.class);
                getDataNetworkType.setAccessible(true);
                networkType = (Integer) getDataNetworkType.invoke(telephonyManager, subId);
            }
        } catch (Throwable ignored) {
            // empty
        }
        if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
            // LTE 时检查是否实际为 NR（5G）
            networkType = resolveNetworkType(context, networkType);
        }
        return networkType;
    }

    @SuppressLint("PrivateApi")
    @SuppressWarnings("JavaReflectionMemberAccess")
    private static int resolveNetworkType(@NonNull Context context, int networkType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // 小于 29 的版本，直接返回原始 networkType
            return networkType;
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            // 无法获取 TelephonyManager, 返回原始 networkType
            return networkType;
        }

        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // 权限不足, 返回原始 networkType
            return networkType;
        }

        try {
            // Starts from the default ServiceState, and replaces it with the one for the default
            // data subscription when such a subscription exists.
            ServiceState serviceState = manager.getServiceState();
            int subId = getDefaultDataSubId();
            if (subId != -1) {
                Method getServiceStateForSubscriber = TelephonyManager.class.getDeclaredMethod(
                        "getServiceStateForSubscriber", int.class);
                getServiceStateForSubscriber.setAccessible(true);
                serviceState = (ServiceState) getServiceStateForSubscriber.invoke(manager, subId);
            }
            if (serviceState != null) {
                // NR detection relies on the text form of ServiceState, which isNrConnected
                // searches for known markers.
                String serviceStateStr = serviceState.toString();
                if (isNrConnected(serviceStateStr)) {
                    // 修正 5G
                    networkType = TelephonyManager.NETWORK_TYPE_NR;
                }
            }
        } catch (Throwable ignored) {
            // ignored
        }
        return networkType;
    }

    // 默认数据卡的 subId，Android 7.0 以下返回 -1
    private static int getDefaultDataSubId() {
        // Version N is API 24; below it, the -1 makes both callers skip their per-subscription
        // reflection.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? SubscriptionManager.getDefaultDataSubscriptionId() : -1;
    }


    /**
     * True only if the text contains nrState=NOT_RESTRICTED or nrState=CONNECTED; a null or empty
     * string, or one containing only nrState=NONE, gives false.
     */
    private static boolean isNrConnected(String serviceStateStr) {
        // example: Nr state: nrState=CONNECTED
        return !TextUtils.isEmpty(serviceStateStr) && (serviceStateStr.contains("nrState=NOT_RESTRICTED")  || serviceStateStr.contains("nrState=CONNECTED"));
    }


}
