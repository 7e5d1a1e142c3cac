package com.fenledex;

import android.webkit.JavascriptInterface;

/** JS 桥：供网页调用的接口。 */
public class JsBridge {
    private final MainActivity act;
    JsBridge(MainActivity act) { this.act = act; }

    @JavascriptInterface public String getConfig() { return act.configJson(); }
    @JavascriptInterface public void search(String q, String target) { act.jsSearch(target, q); }
    @JavascriptInterface public void setEngine(String id) { act.jsSetEngine(id); }
    @JavascriptInterface public void openUrl(String url) { act.jsOpenUrl(url); }
    @JavascriptInterface public void requestTranslate(String text, int secondary) { act.requestSelectionTranslate(text); }
    @JavascriptInterface public void pageTexts(String json) { act.handlePageTexts(json); }
    @JavascriptInterface public void toast(String msg) { act.toastMsg(msg); }
    @JavascriptInterface public void gmXhr(String cb, String method, String url, String body) { act.gmXhr(cb, method, url, body); }
    @JavascriptInterface public void addBookmark() { act.jsAddBookmark(); }
}
