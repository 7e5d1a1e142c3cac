/*
 * Typed getters and setters over one private SharedPreferences file, each pairing a key with a
 * default. Setters use apply, so the in-memory value changes at once and the disk write happens
 * asynchronously. Several keys differ from their method names, such as "cosmetic", "desktop",
 * "restore", "thirdCookie", "clearExit" and "trProvider". Renaming a key makes previously stored
 * values unreachable, and the getter falls back to its default.
 */
package com.fenledex;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private static final String FILE = "yunnuo_prefs";
    private final SharedPreferences p;

    /**
     * Uses the application context, so holding a Prefs does not keep an Activity alive.
     */
    public Prefs(Context c) { p = c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE); }

    /**
     * Gives direct access for keys that have no typed accessor here.
     */
    public SharedPreferences raw() { return p; }

    /**
     * Returns a fixed engine id when nothing has been saved.
     */
    public String engine() { return p.getString("engine", "baidu"); }
    public void setEngine(String s) { p.edit().putString("engine", s).apply(); }

    public boolean adblock() { return p.getBoolean("adblock", true); }
    public void setAdblock(boolean b) { p.edit().putBoolean("adblock", b).apply(); }
    public boolean adblockCosmetic() { return p.getBoolean("cosmetic", true); }
    public void setAdblockCosmetic(boolean b) { p.edit().putBoolean("cosmetic", b).apply(); }

    public boolean scripts() { return p.getBoolean("scripts", true); }
    public void setScripts(boolean b) { p.edit().putBoolean("scripts", b).apply(); }

    /** App 主题：亮/暗。默认亮。 */
    public boolean dark() { return p.getBoolean("dark", false); }
    public void setDark(boolean b) { p.edit().putBoolean("dark", b).apply(); }
    /** 页面内容夜间模式（默认关）。 */
    public boolean pageNight() { return p.getBoolean("pageNight", false); }
    public void setPageNight(boolean b) { p.edit().putBoolean("pageNight", b).apply(); }
    public boolean desktopUa() { return p.getBoolean("desktop", false); }
    public void setDesktopUa(boolean b) { p.edit().putBoolean("desktop", b).apply(); }
    /** 无痕模式（默认关）。 */
    public boolean incognito() { return p.getBoolean("incognito", false); }
    public void setIncognito(boolean b) { p.edit().putBoolean("incognito", b).apply(); }
    /** 重启后恢复上次的多个标签页。 */
    public boolean restoreTabs() { return p.getBoolean("restore", true); }
    public void setRestoreTabs(boolean b) { p.edit().putBoolean("restore", b).apply(); }
    /** 隐私：第三方 Cookie 开关（默认关）。 */
    public boolean thirdPartyCookie() { return p.getBoolean("thirdCookie", false); }
    public void setThirdPartyCookie(boolean b) { p.edit().putBoolean("thirdCookie", b).apply(); }
    /** 隐私：发送"请勿追踪"(DNT)（默认开）。 */
    public boolean dnt() { return p.getBoolean("dnt", true); }
    public void setDnt(boolean b) { p.edit().putBoolean("dnt", b).apply(); }
    /** 退出时清除数据（默认关）。 */
    public boolean clearOnExit() { return p.getBoolean("clearExit", false); }
    public void setClearOnExit(boolean b) { p.edit().putBoolean("clearExit", b).apply(); }

    /** 划词翻译通道：通道 id 或 "auto"（默认）。 */
    public String translateProvider() { return p.getString("trProvider", "auto"); }
    public void setTranslateProvider(String s) { p.edit().putString("trProvider", s).apply(); }
    /** 翻译服务地址（scheme://host[:port]），空表示各通道的官方地址。 */
    public String translateHost() { return p.getString("trHost", ""); }
    public void setTranslateHost(String s) { p.edit().putString("trHost", s).apply(); }

    /**
     * An empty string means no update URL has been set.
     */
    public String updateUrl() { return p.getString("updateUrl", ""); }
    public void setUpdateUrl(String u) { p.edit().putString("updateUrl", u).apply(); }

    /**
     * Per-id flags share the "sc_" prefix. Ids never stored count as enabled because the default
     * is true.
     */
    public boolean enabled(String id) { return p.getBoolean("sc_" + id, true); }
    public void setEnabled(String id, boolean b) { p.edit().putBoolean("sc_" + id, b).apply(); }

    /**
     * Returns "" when no URL has been saved yet.
     */
    public String lastUrl() { return p.getString("lastUrl", ""); }
    public void setLastUrl(String s) { p.edit().putString("lastUrl", s).apply(); }

    /** 多标签会话，用于重启恢复。 */
    public String session() { return p.getString("session", ""); }
    public void setSession(String s) { p.edit().putString("session", s).apply(); }
    /**
     * Removes the key, so session() returns "" afterwards.
     */
    public void clearSession() { p.edit().remove("session").apply(); }

    /** 重启后恢复上次页面。 */
    public boolean restoreLast() { return p.getBoolean("restoreLast", true); }
    public void setRestoreLast(boolean b) { p.edit().putBoolean("restoreLast", b).apply(); }

    /**
     * The stored value is an int that defaults to 0 when unset.
     */
    public int wallpaper() { return p.getInt("wallpaper", 0); }
    public void setWallpaper(int v) { p.edit().putInt("wallpaper", v).apply(); }
}
