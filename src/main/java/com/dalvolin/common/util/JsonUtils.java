package com.dalvolin.common.util;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;

/**
 * Json相关操作
 */
public class JsonUtils {

    /**
     * 当设置{@code value}不为{@code null}时，以{@code name}的参数写入到{@code jw}中
     *
     * @param jw     {@link JsonWriter}实例
     * @param name   设置的name
     * @param value  设置的String值
     * @return {@link JsonWriter}
     * @throws IOException io流
     */
    public static JsonWriter writeStringIfNotNull(JsonWriter jw, String name, String value) throws IOException {
        // A null value writes neither name nor value, so the key is absent rather than null.
        if (value!= null){
            jw.name(name).value(value);
        }
        return jw;
    }

    /**
     * 读取一个boolean值
     *
     * @param jsonReader {@link JsonReader}实例
     * @return 读取的boolean值，若为null则返回{@code false}，
     *      若为字符串，仅当其为"true"（忽略大小写）时返回{@code true}，
     *      若为数字，非0时返回{@code true}
     * @throws IOException IO异常，或遇到其他类型的值
     */
    public static boolean readBoolean(JsonReader jsonReader) throws IOException {
        JsonToken token = jsonReader.peek();
        switch (token){
            case BOOLEAN:
                return jsonReader.nextBoolean();
            case NULL:
                // Consumes the null so the reader moves past it.
                jsonReader.skipValue();
                return false;
            case STRING:
                // Only the text true counts; "1" or "yes" give false.
                return "true".equalsIgnoreCase(jsonReader.nextString());
            case NUMBER:
                // A fractional number such as 0.5 makes nextLong throw instead of counting as
                // nonzero.
                long value = jsonReader.nextLong();
                return (value != 0);
            default:
                // Arrays and objects are left unconsumed.
                throw new IOException("Expected a boolean but was " + token);
        }
    }

    /**
     * 读取{@link JsonReader}对象到String中
     *
     * @param jsonReader {@link JsonReader}实例
     * @return 如果json token is {@link JsonToken#NULL}，则跳过
     * 并返回{@code null}, 否则将String返回
     * @throws IOException io异常
     */
    public static String readNullableString(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL){
            jsonReader.skipValue();
            return null;
        } else {
            return jsonReader.nextString();
        }
    }
}
