/*
 * Splits comma-separated text into a list the caller supplies, and rewrites hyphens as commas in
 * lists of strings.
 */
package cn.valnetia.gamemaster.util;

import android.text.TextUtils;

import java.util.ArrayList;

public class StringListUtils {


    public static void splitStringToList(final String str, ArrayList<String> strings) {
        // Removes space characters only, not tabs: " a, ,b" becomes "a,,b" and then [a, b].
        splitCommaList(str.replaceAll(" ", ""), strings);
    }

    public static void splitCommaList(String str, ArrayList<String> strings) {
        // The list is cleared first, so afterwards it holds only this call's result, which is
        // empty for null or empty input.
        strings.clear();
        if (TextUtils.isEmpty(str)) {
            return;
        }
        for (String s : str.split(",")) {
            if (!TextUtils.isEmpty(s)) {
                strings.add(s);
            }
        }
    }

    /**
     * 把 ArrayList 中的每一个字符串的左右空格都去掉；
     * 然后 `-` 都替换为 `,`
     *
     * @param list 原始数据
     * @return 处理后的数据，调用者自行进一步处理
     */
    public static ArrayList<String> normalizeDelimiters(ArrayList<String> list) {
        ArrayList<String> result = new ArrayList<>();
        for (String s : list) {
            s = s.trim();
            // The pattern "-" matches a literal hyphen. Example: " 1-3 " becomes "1,3".
            s = s.replaceAll("-", ",");
            result.add(s);
        }
        return result;
    }
}
