package com.fenledex;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

/** 搜索引擎列表（id 与 home.html 一致）。 */
public class SearchEngines {
    public static class Engine {
        public final String id, name, base;
        Engine(String id, String name, String base) { this.id = id; this.name = name; this.base = base; }
        public String url(String q) {
            try { return base + URLEncoder.encode(q, "UTF-8"); } catch (Exception e) { return base + q; }
        }
    }

    public static final List<Engine> LIST = Arrays.asList(
            new Engine("baidu", "百度", "https://www.baidu.com/s?wd="),
            new Engine("bing", "必应", "https://www.bing.com/search?q="),
            new Engine("google", "谷歌", "https://www.google.com/search?q="),
            new Engine("sogou", "搜狗", "https://www.sogou.com/web?query="),
            new Engine("so", "360搜索", "https://www.so.com/s?q="));

    public static int indexOf(String id) {
        for (int i = 0; i < LIST.size(); i++) if (LIST.get(i).id.equals(id)) return i;
        return -1;
    }

    /** 未知 id 返回默认的百度。 */
    public static Engine get(String id) { int i = indexOf(id); return LIST.get(Math.max(i, 0)); }

    public static String[] names() {
        String[] n = new String[LIST.size()];
        for (int i = 0; i < n.length; i++) n[i] = LIST.get(i).name;
        return n;
    }
}
