package com.fenledex;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BrowserTest extends Drive {

    @Test public void startsWithHomeInOneTabAndDarkThemeFromMenu() {
        start();
        assertEquals(1, tabsBox().getChildCount());
        assertEquals(MainActivity.HOME, url());
        assertEquals(0xFFF5F7FB, ((ColorDrawable) act.findViewById(R.id.root).getBackground()).getColor());
        menu("开启夜间模式");
        assertTrue(prefs.dark());
        start();
        assertEquals(0xFF0D1015, ((ColorDrawable) act.findViewById(R.id.root).getBackground()).getColor());
    }

    @Test public void addressBarLoadsDomainsAndSearchesWords() {
        start();
        type("example.com/a");
        assertEquals("https://example.com/a", url());
        assertEquals("1", shadowOf(web()).getLastAdditionalHttpHeaders().get("DNT"));
        type("hello world");
        assertEquals("https://www.baidu.com/s?wd=hello+world", url());
        tap(R.id.ivClear);
        assertEquals("", ((TextView) act.findViewById(R.id.etAddress)).getText().toString());
    }

    @Test public void enginePickerAndHomePageBridge() throws Exception {
        start();
        tap(R.id.tvEngine);
        pick("必应");
        assertEquals("bing", prefs.engine());
        assertEquals("必应", ((TextView) act.findViewById(R.id.tvEngine)).getText().toString());
        bridge().setEngine("so");
        assertEquals("360搜索", ((TextView) act.findViewById(R.id.tvEngine)).getText().toString());
        bridge().search("cats", "google");
        assertEquals("https://www.google.com/search?q=cats", url());
        assertEquals("google", new org.json.JSONObject(bridge().getConfig()).getString("engine"));
        bridge().search("a b", "unknown");
        assertEquals("https://www.baidu.com/s?wd=a+b", url());
    }

    @Test public void storeKeepsOneEntryPerUrlNewestWhereTheListsReadIt() {
        Context c = org.robolectric.RuntimeEnvironment.getApplication();
        Store.addBookmark(c, "A", "u1");
        Store.addBookmark(c, "B", "u2");
        Store.addBookmark(c, "A2", "u1");
        assertEquals("[{\"t\":\"B\",\"u\":\"u2\"},{\"t\":\"A2\",\"u\":\"u1\"}]", Store.load(c, "bookmarks.json").toString());
        for (int i = 0; i <= 500; i++) Store.addHistory(c, "t", "h" + i);
        Store.addHistory(c, "t", "h3");
        assertEquals(500, Store.load(c, "history.json").length());
        assertEquals("h3", Store.load(c, "history.json").optJSONObject(0).optString("u"));
        assertEquals("h500", Store.load(c, "history.json").optJSONObject(1).optString("u"));
    }

    @Test public void tabsOpenSwitchCloseAndWindowsOpenTabs() {
        start();
        tap(R.id.btnTabs);
        click(inDialog("新建标签页"));
        assertEquals(2, tabsBox().getChildCount());
        tap(R.id.btnBack);
        assertEquals(1, tabsBox().getChildCount());
        WebView first = web();
        Message m = Message.obtain(new Handler(Looper.getMainLooper()));
        m.obj = first.new WebViewTransport();
        shadowOf(first).getWebChromeClient().onCreateWindow(first, false, true, m);
        assertEquals(2, tabsBox().getChildCount());
        assertNotSame(first, web());
        tap(R.id.btnTabs);
        click(inDialog("×"));
        assertEquals(1, tabsBox().getChildCount());
    }

    @Test public void menuItems() {
        start();
        tap(R.id.btnMenu);
        assertEquals(18, shadowOf(dialog()).getItems().length);
        int reloads = shadowOf(web()).getReloadInvocations();
        pick("刷新页面");
        assertEquals(reloads + 1, shadowOf(web()).getReloadInvocations());
        menu("分享此页");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(act).getNextStartedActivity().getAction());
        menu("下载内容");
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(act).getNextStartedActivity().getAction());
        menu("设置");
        assertEquals(SettingsActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        menu("使用帮助");
        assertEquals(MainActivity.HELP, url());
        assertEquals(2, tabsBox().getChildCount());
        menu("关于云诺");
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("v1.2.0"));
    }

    @Test public void bookmarksAddListOpenDelete() {
        start();
        bridge().addBookmark();
        assertEquals("当前页面无法收藏", toast());
        visit("http://example.com/");
        shadowOf(web()).getWebChromeClient().onReceivedTitle(web(), "Example");
        menu("添加书签");
        assertEquals("已添加书签", toast());
        tap(R.id.btnBookmark);
        assertNotNull(inDialog("Example"));
        type("other.org");
        tap(R.id.btnBookmark);
        ((android.view.View) inDialog("Example").getParent().getParent()).performClick();
        assertEquals("http://example.com/", url());
        tap(R.id.btnBookmark);
        click(inDialog("删除"));
        assertNotNull(inDialog("还没有书签"));
    }

    @Test public void historyRecordsListsClearsAndSkipsIncognito() {
        start();
        visit("http://a.example/");
        menu("历史记录");
        pick("新标签页\nhttp://a.example/");
        assertEquals("http://a.example/", url());
        menu("进入无痕模式");
        assertEquals("无痕", ((TextView) act.findViewById(R.id.tvEngine)).getText().toString());
        visit("http://b.example/");
        assertEquals(1, Store.load(act, "history.json").length());
        menu("历史记录");
        click(dialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL));
        assertEquals(0, Store.load(act, "history.json").length());
        visit("http://c.example/");
        android.webkit.WebView w = web();
        ctl.pause().stop().destroy();
        assertEquals(0, Store.load(act, "history.json").length());
        assertTrue(shadowOf(w).wasClearCacheCalled() && shadowOf(w).wasClearHistoryCalled());
    }

    @Test public void sessionComesBackAndViewIntentOpensLink() {
        start();
        visit("https://example.com/x");
        ctl.pause().stop();
        start();
        assertEquals("https://example.com/x", url());
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.example/")));
        assertEquals("http://link.example/", url());
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://second.example/")));
        assertEquals(2, tabsBox().getChildCount());
    }

    @Test public void desktopUaAndPageNightToggles() {
        start();
        menu("切换到桌面版");
        assertTrue(web().getSettings().getUserAgentString().contains("Windows NT"));
        menu("开启网页夜间");
        visit("https://example.com/");
        assertTrue(js().contains("YN.setNight(true)"));
    }

    @Test public void downloadsGoToDownloadManagerWithCookiesAndUa() {
        start();
        android.webkit.CookieManager.getInstance().setCookie("https://example.com/", "k=v");
        shadowOf(web()).getDownloadListener().onDownloadStart("https://example.com/f.zip", "UA-X", null, "application/zip", 10);
        assertEquals("开始下载：f.zip", toast());
        DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(0));
        assertTrue(r.getRequestHeaders().contains(android.util.Pair.create("User-Agent", "UA-X")));
        assertTrue(r.getRequestHeaders().contains(android.util.Pair.create("Cookie", "k=v")));
    }

    @Test public void fileInputGetsThePickedFile() {
        start();
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        assertTrue(shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), cb, null));
        Intent chooser = shadowOf(act).getNextStartedActivity();
        Uri file = Uri.parse("content://files/a.txt");
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, got[0]);
    }

    @Test public void errorsSslAndOtherSchemes() {
        start();
        android.webkit.WebViewClient c = shadowOf(web()).getWebViewClient();
        c.onReceivedError(web(), -2, "fail", "https://down.example/");
        assertTrue(shadowOf(web()).getLastLoadDataWithBaseURL().data.contains("href='https://down.example/'>重新加载"));
        boolean[] cancelled = {false};
        c.onReceivedSslError(web(), new android.webkit.SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals("证书异常，已阻止该连接", toast());
        assertTrue(c.shouldOverrideUrlLoading(web(), "mailto:a@b.c"));
        assertEquals("mailto:a@b.c", shadowOf(act).getNextStartedActivity().getDataString());
        assertFalse(c.shouldOverrideUrlLoading(web(), "https://ok.example/"));
        c.shouldOverrideUrlLoading(web(), "intent://x#Intent;scheme=yn;component=com.fenledex/.SettingsActivity;end");
        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals("yn://x", it.getDataString());
        assertTrue(it.getComponent() == null && it.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
