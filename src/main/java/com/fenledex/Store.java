package com.fenledex;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** 书签与历史：应用私有目录下的 JSON 数组文件，条目 {"t": 标题, "u": 网址}。 */
public class Store {
    private static final int MAX_HISTORY = 500;

    public static synchronized JSONArray load(Context c, String name) {
        try (FileInputStream in = new FileInputStream(new File(c.getFilesDir(), name))) {
            byte[] b = new byte[(int) in.getChannel().size()];
            int n = 0, r;
            while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
            return new JSONArray(new String(b, 0, n, "UTF-8"));
        } catch (Exception e) { return new JSONArray(); }
    }

    private static synchronized void save(Context c, String name, JSONArray arr) {
        try (FileOutputStream out = new FileOutputStream(new File(c.getFilesDir(), name))) {
            out.write(arr.toString().getBytes("UTF-8"));
        } catch (Exception ignored) {}
    }

    public static void clear(Context c, String name) { new File(c.getFilesDir(), name).delete(); }

    /** name 中除 url 以外的条目。 */
    private static JSONArray without(Context c, String name, String url) {
        JSONArray old = load(c, name), arr = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject e = old.optJSONObject(i);
            if (e != null && !url.equals(e.optString("u"))) arr.put(e);
        }
        return arr;
    }

    /** 同网址只留一条：新条目放在队尾（atEnd）或队首，最多 max 条。 */
    private static synchronized void put(Context c, String name, String title, String url, boolean atEnd, int max) {
        JSONArray rest = without(c, name, url), arr = new JSONArray();
        JSONObject o = new JSONObject();
        try { o.put("t", title == null || title.length() == 0 ? url : title); o.put("u", url); } catch (Exception ignored) {}
        if (!atEnd) arr.put(o);
        for (int i = 0; i < rest.length() && arr.length() < max; i++) arr.put(rest.opt(i));
        if (atEnd) arr.put(o);
        save(c, name, arr);
    }

    public static void addBookmark(Context c, String title, String url) { put(c, "bookmarks.json", title, url, true, Integer.MAX_VALUE); }

    public static void addHistory(Context c, String title, String url) { put(c, "history.json", title, url, false, MAX_HISTORY); }

    public static synchronized void removeBookmark(Context c, String url) { save(c, "bookmarks.json", without(c, "bookmarks.json", url)); }
}
