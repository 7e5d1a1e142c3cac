package com.fenledex;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** 测试辅助：像用户一样驱动 MainActivity（点按钮、选菜单、看对话框与提示），并记下页面执行的全部 JS。 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Drive.JsLog.class)
public abstract class Drive {
    @Implements(WebView.class)
    public static class JsLog extends ShadowWebView {
        static final List<String> all = new ArrayList<>();
        @Implementation
        protected void evaluateJavascript(String js, ValueCallback<String> cb) { all.add(js); super.evaluateJavascript(js, cb); }
    }

    ActivityController<MainActivity> ctl;
    MainActivity act;
    Prefs prefs;

    private com.sun.net.httpserver.HttpServer server;

    @org.junit.After public void stopServer() { if (server != null) server.stop(0); }

    /** 在本机回环地址上起一个测试用 HTTP 服务，返回其地址。 */
    String serve(com.sun.net.httpserver.HttpHandler h) throws java.io.IOException {
        server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", h);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void reply(com.sun.net.httpserver.HttpExchange x, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes("UTF-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    @Before public void reset() { JsLog.all.clear(); prefs = new Prefs(org.robolectric.RuntimeEnvironment.getApplication()); }

    MainActivity start() { return start(null); }

    /** 启动并等后台加载（广告库、脚本、filter.js）完成。 */
    MainActivity start(Intent it) {
        ctl = Robolectric.buildActivity(MainActivity.class, it).setup();
        act = ctl.get();
        until(() -> { try {
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField("filterJs"); f.setAccessible(true);
            return ((String) f.get(act)).length() > 0;
        } catch (Exception e) { throw new RuntimeException(e); } });
        return act;
    }

    static void until(BooleanSupplier ok) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    FrameLayout tabsBox() { return act.findViewById(R.id.webContainer); }

    WebView web() {
        for (int i = 0; i < tabsBox().getChildCount(); i++)
            if (tabsBox().getChildAt(i).getVisibility() == View.VISIBLE) return (WebView) tabsBox().getChildAt(i);
        return null;
    }

    JsBridge bridge() { return (JsBridge) shadowOf(web()).getJavascriptInterface("YNBridge"); }

    String url() { return shadowOf(web()).getLastLoadedUrl(); }

    /** 在地址栏输入并回车。 */
    void type(String s) {
        TextView et = act.findViewById(R.id.etAddress);
        et.setText(s);
        et.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
    }

    /** 打开网页并让它加载完成。 */
    void visit(String url) {
        type(url);
        WebView w = web();
        shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
    }

    void tap(int id) { click(act.findViewById(id)); }

    static void click(View v) { v.performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** 选对话框列表中的一项。 */
    void pick(String item) {
        List<CharSequence> items = Arrays.asList(shadowOf(dialog()).getItems());
        int i = items.indexOf(item);
        assertTrue(item + " not in " + items, i >= 0);
        shadowOf(dialog()).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void menu(String item) { tap(R.id.btnMenu); pick(item); }

    /** 视图树中第一个满足条件的 type 视图。 */
    static <T extends View> T first(View v, Class<T> type, java.util.function.Predicate<T> ok) {
        if (type.isInstance(v) && ok.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type, ok);
                if (t != null) return t;
            }
        return null;
    }

    static <T extends View> T first(View v, Class<T> type) { return first(v, type, t -> true); }

    static TextView find(View v, String text) { return first(v, TextView.class, t -> t.getText().toString().contains(text)); }

    /** 最新对话框中含 text 的视图（没有则为 null）。 */
    TextView inDialog(String text) { return find(dialog().getWindow().getDecorView(), text); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static String js() { return String.join("\n", JsLog.all); }
}
