package com.fenledex;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.List;

/** 英译中：可选翻译通道，"auto" 依次尝试。网络请求在后台线程，回调在主线程。 */
public class TranslateEngine {
    public interface Callback { void onResult(String out, boolean fromNet); }
    public interface ListCallback { void onItem(int index, String text); void onDone(int success); }

    /** 通道 id、名称与官方地址（设置中的「翻译服务地址」可替换地址）。 */
    public static final String[] IDS = {"google", "mymemory"};
    public static final String[] NAMES = {"谷歌翻译", "MyMemory 翻译"};
    private static final String[] HOSTS = {"https://translate.googleapis.com", "https://api.mymemory.translated.net"};

    private final Prefs prefs;
    private final Handler ui = new Handler(Looper.getMainLooper());

    public TranslateEngine(Prefs prefs) { this.prefs = prefs; }

    public void translate(final String text, final Callback cb) {
        new Thread(() -> {
            final String r = run(text);
            ui.post(() -> cb.onResult(r == null ? "翻译失败，请检查网络" : r, r != null));
        }).start();
    }

    public void translateList(final List<String> texts, final ListCallback cb) {
        new Thread(() -> {
            int ok = 0;
            for (int i = 0; i < texts.size(); i++) {
                final int idx = i; final String r = run(texts.get(i));
                if (r == null) continue;
                ok++;
                ui.post(() -> cb.onItem(idx, r));
            }
            final int n = ok;
            ui.post(() -> cb.onDone(n));
        }).start();
    }

    /** 按所选通道翻译；全部失败返回 null。 */
    String run(String text) {
        String p = prefs.translateProvider();
        for (int i = 0; i < IDS.length; i++) {
            if (!"auto".equals(p) && !IDS[i].equals(p)) continue;
            String r = channel(i, text);
            if (r != null && r.length() > 0) return r;
        }
        return null;
    }

    private String channel(int i, String text) {
        try {
            String host = prefs.translateHost().length() > 0 ? prefs.translateHost().replaceAll("/+$", "") : HOSTS[i];
            String q = URLEncoder.encode(text, "UTF-8");
            String[] r = Http.request("GET", i == 0
                    ? host + "/translate_a/single?client=gtx&sl=en&tl=zh-CN&dt=t&q=" + q
                    : host + "/get?q=" + q + "&langpair=en%7Czh-CN", null);
            if (!"200".equals(r[0])) return null;
            if (i == 1) {
                JSONObject o = new JSONObject(r[1]);
                return o.optInt("responseStatus") == 200 ? o.getJSONObject("responseData").getString("translatedText") : null;
            }
            JSONArray parts = new JSONArray(r[1]).getJSONArray(0);
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < parts.length(); k++) sb.append(parts.getJSONArray(k).optString(0, ""));
            return sb.toString();
        } catch (Exception e) { return null; }
    }
}
