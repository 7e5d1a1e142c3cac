package com.fenledex;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AdBlockTest extends Drive {

    WebResourceResponse request(String url) {
        WebViewClient c = shadowOf(web()).getWebViewClient();
        return c.shouldInterceptRequest(web(), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    @Test public void listedHostsAndSubdomainsAreBlockedAndCounted() throws Exception {
        start();
        int before = AdBlocker.peek().count();
        assertEquals(-1, request("https://doubleclick.net/ad.js").getData().read());
        assertNotNull(request("https://stats.g.doubleclick.net/x"));
        assertNull(request("https://example.com/"));
        assertNull(request("https://notdoubleclick.net/"));
        assertEquals(before + 2, AdBlocker.peek().count());
        prefs.setAdblock(false);
        assertNull(request("https://doubleclick.net/ad.js"));
    }

    @Test public void filterScriptAndCosmeticCssOnlyWhileBothSwitchesAreOn() {
        start();
        visit("https://example.com/");
        assertTrue(js().contains("if (window.YN) return;"));
        assertTrue(js().contains("setCosmeticCss(\".ad,.ads,.adsbygoogle"));
        prefs.setAdblockCosmetic(false);
        JsLog.all.clear();
        visit("https://example.com/b");
        assertFalse(js().contains(".adsbygoogle"));
        prefs.setAdblockCosmetic(true);
        prefs.setAdblock(false);
        visit("https://example.com/c");
        assertFalse(js().contains(".adsbygoogle"));
    }
}
