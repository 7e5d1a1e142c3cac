/*
 * Exposes methods that page JavaScript can call, each forwarding directly to MainActivity. gmXhr
 * also hands over the stored WebView along with the callback name cb.
 */
package com.fenledex;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** JS 桥：供网页调用的接口。 */
public class JsBridge {
    private final MainActivity act;
    private final WebView web;
    JsBridge(MainActivity act, WebView web) { this.act = act; this.web = web; }

    @JavascriptInterface public String getConfig() { return act.configJson(); }
    /**
     * Arguments reach jsSearch in reverse order, target first.
     */
    @JavascriptInterface public void search(String q, String target) { act.jsSearch(target, q); }
    @JavascriptInterface public void setEngine(String id) { act.jsSetEngine(id); }
    @JavascriptInterface public void openUrl(String url) { act.jsOpenUrl(url); }
    /**
     * Only the text is forwarded; secondary is not passed on.
     */
    @JavascriptInterface public void requestTranslate(String text, int secondary) { act.requestSelectionTranslate(text); }
    @JavascriptInterface public void pageTexts(String json) { act.handlePageTexts(json); }
    @JavascriptInterface public void toast(String msg) { act.toastMsg(msg); }
    @JavascriptInterface public void gmXhr(String cb, String method, String url, String body) { act.gmXhr(web, cb, method, url, body); }
    @JavascriptInterface public void addBookmark() { act.jsAddBookmark(); }
}
