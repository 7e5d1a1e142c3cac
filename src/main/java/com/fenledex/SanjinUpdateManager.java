package com.fenledex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

/** 检查更新：只提示，不强制。更新地址返回 {"version","url","notes"}。 */
public class SanjinUpdateManager {
    private static String endpoint = "";

    public static void setEndpoint(String url) { endpoint = url == null ? "" : url.trim(); }

    /** 启动时静默检查：仅在有新版本时弹窗。 */
    public static void checkOnLaunch(Activity a) { check(a, false); }

    public static void checkNow(Activity a) { check(a, true); }

    private static void check(final Activity a, final boolean noisy) {
        final String url = endpoint;
        if (url.length() == 0) { if (noisy) toast(a, "请先在设置中填写更新地址"); return; }
        if (noisy) toast(a, "正在检查更新…");
        new Thread(() -> {
            JSONObject o = null;
            String[] r = Http.request("GET", url, null);
            try { if ("200".equals(r[0])) o = new JSONObject(r[1]); } catch (Exception ignored) {}
            final JSONObject j = o;
            a.runOnUiThread(() -> {
                if (a.isFinishing()) return;
                if (j == null || j.optString("version").length() == 0) { if (noisy) toast(a, "检查更新失败"); return; }
                String mine;
                try { mine = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; }
                catch (Exception e) { mine = "0"; }
                if (compare(j.optString("version"), mine) <= 0) { if (noisy) toast(a, "已是最新版本"); return; }
                final String dl = j.optString("url");
                new AlertDialog.Builder(a).setTitle("发现新版本 v" + j.optString("version"))
                        .setMessage(j.optString("notes", ""))
                        .setPositiveButton("下载", (d, w) -> {
                            try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dl))); }
                            catch (Exception e) { toast(a, "无法打开下载地址"); }
                        })
                        .setNegativeButton("稍后", null).show();
            });
        }).start();
    }

    /** 逐段按数字比较版本号。 */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(num(x, i), num(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int num(String[] p, int i) {
        try { return i < p.length ? Integer.parseInt(p[i].replaceAll("\\D", "")) : 0; } catch (Exception e) { return 0; }
    }

    private static void toast(Activity a, String s) { Toast.makeText(a, s, Toast.LENGTH_SHORT).show(); }
}
