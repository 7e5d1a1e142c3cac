/*
 * Loads a gzipped domain list and a cosmetic stylesheet from app assets into one shared instance,
 * then answers whether a URL's host or any parent domain is listed. get creates and loads the
 * instance once, while peek returns it without creating it, so peek gives null before the first
 * get. isBlocked returns false until load has finished. A separate atomic counter, bumped by
 * callers through inc, is read or reset independently of the list.
 */
package com.fenledex;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class AdBlocker {
    private static AdBlocker INSTANCE;
    /**
     * Initial capacity is sized for a large list so the set rehashes less while loading.
     */
    private final HashSet<String> domains = new HashSet<>(140000);
    private String cosmetic = "";
    private final AtomicInteger blocked = new AtomicInteger(0);
    /**
     * Volatile, so a thread calling isBlocked without the lock sees true only after the set has
     * been filled.
     */
    private volatile boolean loaded = false;

    public static synchronized AdBlocker get(Context c) {
        if (INSTANCE == null) {
            INSTANCE = new AdBlocker();
            INSTANCE.load(c);
        }
        return INSTANCE;
    }

    public static AdBlocker peek() { return INSTANCE; }

    public synchronized void load(Context c) {
        // load is public and may be called again; this guard makes repeat calls do nothing.
        if (loaded) return;
        try {
            InputStream is = c.getAssets().open("adblock.txt.gz");
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    new GZIPInputStream(new BufferedInputStream(is)), "UTF-8"), 8192);
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Lines of three characters or fewer and lines starting with "!" are skipped.
                // Entries are trimmed but not lowercased, so only lowercase entries can match the
                // lowercased host.
                if (line.length() <= 3 || line.startsWith("!")) continue;
                domains.add(line);
            }
            br.close();
            cosmetic = readAsset(c, "cosmetic.txt");
        } catch (Exception e) {
            // 广告库加载失败时不影响其它功能
            cosmetic = "";
        }
        // Set even after an exception, so a failed load is not retried and lookups use whatever
        // entries were added before the failure.
        loaded = true;
    }

    private String readAsset(Context c, String n) {
        try {
            InputStream is = c.getAssets().open(n);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int r;
            while ((r = is.read(buf)) > 0) bos.write(buf, 0, r);
            is.close();
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) { return ""; }
    }

    /** 判定 URL 是否应被拦截（按主机名逐级向上匹配）。 */
    public boolean isBlocked(String url) {
        if (url == null || !loaded) return false;
        String host;
        try {
            host = Uri.parse(url).getHost();
        } catch (Exception e) { return false; }
        if (host == null) return false;
        host = host.toLowerCase(Locale.US);
        if (domains.contains(host)) return true;
        // Walks parent domains, e.g. "a.b.example.com" is checked as a whole, then
        // "b.example.com", "example.com", "com". A leading dot (index 0) or a trailing dot ends
        // the walk.
        int i = host.indexOf('.');
        while (i > 0 && i < host.length() - 1) {
            if (domains.contains(host.substring(i + 1))) return true;
            i = host.indexOf('.', i + 1);
        }
        return false;
    }

    public String cosmeticCss() { return cosmetic; }

    public int count() { return blocked.get(); }
    public void resetCount() { blocked.set(0); }
    public int inc() { return blocked.incrementAndGet(); }
    public int size() { return domains.size(); }
    public boolean isLoaded() { return loaded; }
}
