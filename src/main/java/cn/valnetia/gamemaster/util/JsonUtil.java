/*
 * Parses JSON into any type, including generic ones given as a Type. Any exception is logged and
 * yields null, so callers must check the result.
 */
package cn.valnetia.gamemaster.util;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.dalvolin.common.Logger;

import java.lang.reflect.Type;

public class JsonUtil {
    /**
     * 该方法用于处理泛型的json转为bean
     */
    @Nullable
    public static <T> T fromJson(String json, Type type) {
        T result = null;
        try {
            result = new Gson().fromJson(json, type);
        } catch (Exception e) {
            Logger.error("", "fromJson(String, Type) error", e);
        }
        return result;
    }
}
