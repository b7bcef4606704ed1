/*
 * Keyword lists for finding a game in search: hot search terms, full pinyin and short pinyin, read
 * from a DisplayGame's "keyWords" object. Each getter returns the stored list itself, so callers
 * share it with this object.
 */
package cn.valnetia.gamemaster.bean;

import java.util.List;

/**
 * 游戏搜索关键字
 */
public class PinyinSearchWords {

    /**
     * Any of the three lists may be null if the JSON omits it, since they are stored as given.
     */
    private final List<String> hotSearch;
    private final List<String> fullPinyin;
    private final List<String> shortPinyin;

    public List<String> getHotSearch() {
        return hotSearch;
    }

    public List<String> getFullPinyin() {
        return fullPinyin;
    }

    public List<String> getShortPinyin() {
        return shortPinyin;
    }

    public PinyinSearchWords(List<String> hotSearch, List<String> fullPinyin, List<String> shortPinyin) {
        this.hotSearch = hotSearch;
        this.fullPinyin = fullPinyin;
        this.shortPinyin = shortPinyin;
    }

    @Override
    public String toString() {
        return "PinyinSearchWords{" +
                "hotSearch=" + hotSearch +
                ", fullPinyin=" + fullPinyin +
                ", shortPinyin=" + shortPinyin +
                '}';
    }

}
