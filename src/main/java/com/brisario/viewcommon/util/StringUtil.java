/*
 * String helpers: null-tolerant emptiness and equality checks, byte-to-hex formatting and a
 * null-tolerant toString. toHex builds its output through appendHex, which splits each byte into
 * two nibbles and maps each nibble through hexChar.
 */
package com.brisario.viewcommon.util;

public class StringUtil {
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        // Uses the objects' own equals, so a String and a StringBuilder holding the same
        // characters compare false.
        return a != null && b != null && a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Unlike equals, two nulls give false here.
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    /**
     * 将buf中的byte转为十六进制字符串。
     *
     * @param src       字节数组
     * @param begin     开始位置(inclusive)
     * @param end       结束位置(exclusive)
     * @param upperCase 是否大写，当为{@code true}的时候，字母使用大写
     * @return 该字节数组的十六进制表示字符串
     */
    public static String toHex(byte[] src, int begin, int end, boolean upperCase) {
        // Returns "" for a null or empty array, an empty range, or a begin at or past the array
        // length.
        if (src == null
                || begin >= end
                || src.length == 0
                || begin >= src.length) {
            return "";
        }

        // The capacity allows two characters for every byte of the whole array, not just of the
        // range.
        final int len = src.length << 1;
        final char a = upperCase ? 'A' : 'a';

        StringBuilder ret = new StringBuilder(len);
        appendHex(ret, src, begin, end, a);

        return ret.toString();
    }

    public static String toHex(byte[] src, boolean upperCase) {
        if (src == null || src.length == 0) {
            return "";
        }
        return toHex(src, 0, src.length, upperCase);
    }

    private static StringBuilder appendHex(StringBuilder stringBuilder, byte[] src, int begin, int end, char a) {
        for (int i = begin; i < end; i++) {
            int b = src[i];

            // Each byte is sign-extended to an int, so the 0xF mask is needed. For example, 0xAF
            // becomes -81; (-81 >> 4) & 0xF is 10, giving 'a', and -81 & 0xF is 15, giving 'f'.
            stringBuilder.append(hexChar((b >> 4) & 0xF, a));
            stringBuilder.append(hexChar((b >> 0) & 0xF, a));
        }

        return stringBuilder;
    }

    private static char hexChar(int i, int a) {
        if (i < 10) {
            return (char) ('0' + i);
        }
        return (char) (a + (i - 10));
    }

    /**
     * 获取对象的字符串形式，对象为null时返回"null"
     */
    public static String safeToString(Object object) {
        if (object == null) {
            return "null";
        } else {
            return object.toString();
        }
    }
}
