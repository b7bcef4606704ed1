/*
 * Static check for whether an Activity can no longer host UI, treating null, finishing and
 * destroyed alike.
 */
package com.brisario.viewcommon.util;

import android.app.Activity;

public class ActivityUtil {
    /**
     * 对Activity的一些常用的方法进行统一封装
     */

    /**
     * 判断activity是否为null、正在finish或已经销毁
     */
    public static boolean isActivityGone(Activity activity){
        if (activity == null){
            return true;
        }
        //如果activity被标记为finish，直接返回true
        if (activity.isFinishing()){
            return true;
        }
        return activity.isDestroyed();
    }
}
