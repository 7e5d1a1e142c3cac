/*
 * Runs a multi-tab browser screen in which each tab owns a WebView stacked in one container, and
 * only the selected one is visible. Address-bar input goes through navigate and loadUrl, which
 * pick a direct load, an https guess or a search URL. BrowserClient and BrowserChrome update the
 * Tab records, the address bar and the progress bar, block requests and inject page scripts. An
 * asset thread fills blocker, scripts and filterJs after onCreate, so every user checks them for
 * null or empty first. Session state is kept in two ways: onSaveInstanceState holds all tab URLs,
 * and saveSession writes only the http(s) tabs to Prefs for the next cold start.
 */
package com.fenledex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 浏览器主界面
 */
public class MainActivity extends Activity {

    /**
     * Built-in start page. displayUrl shows an empty address bar for it, and goBack and
     * onNewIntent compare against it to tell whether a tab is still on the start page.
     */
    public static final String HOME = "file:///android_asset/home.html";
    /**
     * Help page. It is the only non-http URL that handleIntent accepts from an external VIEW
     * intent.
     */
    public static final String HELP = "file:///android_asset/help.html";

    /**
     * Request code for a page's file chooser, routed in onActivityResult to fileCallback; script
     * import uses the literal 2001 instead.
     */
    private static final int REQ_FILE = 1001;
    private static final int REQ_PERM = 1002;

    private Prefs prefs;
    private AdBlocker blocker;
    private ScriptManager scripts;
    private TranslateEngine translate;
    /**
     * Main-thread handler. Background threads in gmXhr and importScriptUrl post their results
     * through it, because WebView and Toast calls must happen on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The one custom dialog currently open (tabs, bookmarks or scripts), so that row click
     * handlers can close it through dismissDialog before reopening or navigating.
     */
    private AlertDialog activeDialog;

    // 视图
    private LinearLayout root, topbar, bottombar, addressWrap;
    private FrameLayout container;
    private EditText etAddress;
    private TextView tvEngine;
    private ImageView ivClear, ivLock;
    private ProgressBar progress;

    // 多标签
    static class Tab {
        /**
         * The WebView is created once per tab and destroyed only in closeTab or onDestroy.
         */
        WebView web;
        /**
         * Kept up to date by onReceivedTitle and onPageFinished, and used as the label in the tab
         * list, history and bookmarks.
         */
        String title = "新标签页";
        /**
         * Starts as HOME even for popup tabs from onCreateWindow, until onPageStarted records the
         * real URL.
         */
        String url = HOME;
        Tab(WebView w) { web = w; }
    }
    /**
     * Order matches the order of views added to container; selectTab hides every WebView except
     * the one at current.
     */
    private final ArrayList<Tab> tabs = new ArrayList<>();
    /**
     * Index into tabs of the visible tab, or -1 before the first tab exists; currentWeb treats any
     * out-of-range value as no tab.
     */
    private int current = -1;

    // 主题 / 文件回调
    private boolean uiDark;
    /**
     * Pending file-chooser callback from the page; it must be answered once, with a result or
     * null, and is cleared after that.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * URL from the launching VIEW intent, opened by openInitialTab in place of the session or home
     * page when there is no saved bundle.
     */
    private String pendingUrl;
    /**
     * Empty until the asset thread or injectEnd reads filter.js; empty means "not loaded yet", so
     * injectEnd retries.
     */
    private String filterJs = "";
    /**
     * Wallpaper index last seen by onResume, so the home page is reloaded only when the wallpaper
     * setting actually changes.
     */
    private int appliedWall = -1;

    // ---------------- 生命周期 ----------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Prefs are read before setTheme because the theme has to be chosen before setContentView
        // inflates the layout.
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        uiDark = prefs.dark();
        setTheme(uiDark ? R.style.Theme_YunNuo_Dark : R.style.Theme_YunNuo);
        setContentView(R.layout.activity_main);

        // The endpoint is set from prefs before checkOnLaunch so that the launch check uses the
        // configured update URL.
        SanjinUpdateManager.setEndpoint(prefs.updateUrl());
        SanjinUpdateManager.checkOnLaunch(this);

        translate = new TranslateEngine(prefs);

        // bindViews must run before applyPalette and refreshEngineLabel, which use the view fields
        // it assigns.
        bindViews();
        applyPalette();
        setupCookies();
        loadEngines();
        loadAssetsAsync();
        // handleIntent runs before the first tab opens, so openInitialTab can see pendingUrl.
        handleIntent(getIntent());

        // In incognito mode the saved bundle is ignored, so tabs from before a recreate are not
        // brought back.
        if (savedInstanceState == null || prefs.incognito()) {
            openInitialTab(null);
        } else {
            openInitialTab(savedInstanceState);
        }
    }

    private void bindViews() {
        root = findViewById(R.id.root);
        topbar = findViewById(R.id.topbar);
        bottombar = findViewById(R.id.bottombar);
        addressWrap = findViewById(R.id.addressWrap);
        container = findViewById(R.id.webContainer);
        etAddress = findViewById(R.id.etAddress);
        tvEngine = findViewById(R.id.tvEngine);
        ivClear = findViewById(R.id.ivClear);
        ivLock = findViewById(R.id.ivLock);
        progress = findViewById(R.id.progress);

        findViewById(R.id.btnBack).setOnClickListener(v -> goBack());
        // Clearing keeps focus in the field so the user can type a new address at once.
        ivClear.setOnClickListener(v -> { etAddress.setText(""); etAddress.requestFocus(); });
        tvEngine.setOnClickListener(v -> pickEngine());
        findViewById(R.id.btnTabs).setOnClickListener(v -> showTabs());
        findViewById(R.id.btnMenu).setOnClickListener(v -> showMenu());
        findViewById(R.id.btnHome).setOnClickListener(v -> loadUrl(HOME));
        findViewById(R.id.btnBookmark).setOnClickListener(v -> showBookmarks());
        findViewById(R.id.btnTranslate).setOnClickListener(v -> translatePage());
        findViewById(R.id.btnScript).setOnClickListener(v -> showScripts());
        findViewById(R.id.btnSettings).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));

        // Handles GO, DONE and a hardware Enter key alike; returning true consumes the event so
        // the IME default action does not also run.
        etAddress.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                navigate(etAddress.getText().toString());
                etAddress.clearFocus();
                hideKeyboard();
                return true;
            }
            return false;
        });
        etAddress.setOnFocusChangeListener((v, has) -> {
            // Gaining focus selects the whole URL so typing replaces it; losing focus puts back
            // the real URL of the visible tab and drops whatever was typed.
            if (has) { etAddress.selectAll(); ivClear.setVisibility(View.VISIBLE); }
            else {
                WebView w = currentWeb();
                if (w != null) etAddress.setText(displayUrl(w.getUrl()));
                ivClear.setVisibility(View.GONE);
            }
        });
    }

    /** 深色 / 浅色 双套配色 */
    private void applyPalette() {
        // Each colour below has one value for the dark theme and one for the light theme; uiDark
        // picks which.
        boolean d = uiDark;
        int bg = d ? 0xFF0D1015 : 0xFFF5F7FB;
        int bar = d ? 0xFF141920 : 0xFFFFFFFF;
        int pill = d ? 0xFF1D232C : 0xFFF1F4F9;
        int t1 = d ? 0xFFE8EAED : 0xFF111827;
        int t2 = d ? 0xFF8B949E : 0xFF6B7280;
        int icon = d ? 0xFFE8EAED : 0xFF3C4043;

        root.setBackgroundColor(bg);
        topbar.setBackgroundColor(bar);
        bottombar.setBackgroundColor(bar);
        if (progress != null) progress.setBackgroundColor(bar);
        addressWrap.setBackground(Ui.round(pill, 22, this));
        etAddress.setTextColor(t1);
        etAddress.setHintTextColor(t2);
        tvEngine.setTextColor(d ? 0xFF5B8CFF : 0xFF2F6BFF);
        etAddress.setBackgroundColor(Color.TRANSPARENT);

        int[] ids = {R.id.btnBack, R.id.btnTabs, R.id.btnMenu, R.id.btnHome,
                R.id.btnBookmark, R.id.btnTranslate, R.id.btnScript, R.id.btnSettings};
        for (int id : ids) {
            ImageButton b = findViewById(id);
            if (b != null) b.setColorFilter(icon);
        }
        ivClear.setColorFilter(t2);
        ivLock.setColorFilter(d ? 0xFF6B7280 : 0xFF9AA3AF);

        Window w = getWindow();
        w.setStatusBarColor(bar);
        w.setNavigationBarColor(bar);
        // The light-status-bar flag needs API 23. It is set on the light theme so the icons turn
        // dark and stay readable on the white bar, and cleared on the dark theme.
        if (Build.VERSION.SDK_INT >= 23) {
            View dv = w.getDecorView();
            int f = dv.getSystemUiVisibility();
            if (!d) f |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else f &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            dv.setSystemUiVisibility(f);
        }
    }

    private void setupCookies() {
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Incognito starts with an empty cookie jar; passing null as the callback means the call
        // does not report when removal is done.
        if (prefs.incognito()) cm.removeAllCookies(null);
    }

    private void loadEngines() { refreshEngineLabel(); }

    private void refreshEngineLabel() {
        String name = SearchEngines.get(prefs.engine()).name;
        // In incognito the engine label is replaced by the incognito marker, so that label is also
        // what tells the user the mode is on.
        tvEngine.setText(prefs.incognito() ? "无痕" : name);
    }

    private void loadAssetsAsync() {
        // Runs on a worker thread so that reading rule and script assets does not block onCreate.
        // The three fields become non-null or non-empty only later, which is why showScripts,
        // injectEnd and shouldInterceptRequest check them first.
        new Thread(() -> {
            blocker = AdBlocker.get(this);
            ScriptManager sm = new ScriptManager();
            sm.load(this, prefs);
            scripts = sm;
            filterJs = buildFilterJs();
        }).start();
    }

    /**
     * Reads assets/filter.js fully as UTF-8 and replaces the quoted placeholder '__YN_CSS__' with
     * an empty JS string, so the script starts with no CSS; cosmeticCssJs passes the real CSS
     * after it is injected. Any I/O or decoding error returns "", which injectEnd treats as "not
     * loaded".
     */
    private String buildFilterJs() {
        try {
            InputStream is = getAssets().open("filter.js");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            return new String(bo.toByteArray(), "UTF-8").replace("'__YN_CSS__'", "''");
        } catch (Exception e) { return ""; }
    }

    /**
     * Only VIEW intents whose data starts with "http" (including https) or is exactly HELP are
     * remembered; other schemes are ignored at launch.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri u = intent.getData();
            if (u != null) {
                String s = u.toString();
                if (s.startsWith("http") || s.equals(HELP)) pendingUrl = s;
            }
        }
    }

    /**
     * Order of fallbacks: tabs from the saved instance bundle, then the intent URL, then the
     * stored session, then a single HOME tab.
     */
    private void openInitialTab(Bundle saved) {
        if (saved != null && !prefs.incognito()) {
            String[] urls = saved.getStringArray("tabs");
            int idx = saved.getInt("idx", 0);
            if (urls != null && urls.length > 0) {
                // A null or empty saved URL becomes HOME, so each saved slot still produces one
                // tab.
                for (String u : urls) newTab(u == null || u.length() == 0 ? HOME : u);
                // The saved index is clamped into range; for example idx 5 with 3 restored tabs
                // selects index 2.
                selectTab(Math.max(0, Math.min(idx, tabs.size() - 1)));
                return;
            }
        }
        if (pendingUrl != null) { newTab(pendingUrl); return; }
        if (restoreSession()) return;
        newTab(HOME);
    }

    /** 保存当前 HTTP/HTTPS 标签，供下次启动恢复 */
    private void saveSession() {
        if (prefs == null || prefs.incognito()) return;
        try {
            String active = current >= 0 && current < tabs.size() ? tabs.get(current).url : null;
            if (active == null || active.startsWith("file://") || active.startsWith("about:")) {
                prefs.clearSession();
                return;
            }
            JSONArray arr = new JSONArray();
            int idx = 0;
            // Local and about: tabs are skipped, so idx has to be re-based onto the filtered
            // array. For tabs [file, A, B] with current 2: i=1 sets idx 0 and adds A, i=2 sets idx
            // 1 and adds B, and the saved idx 1 points at B.
            for (int i = 0; i < tabs.size(); i++) {
                String u = tabs.get(i).url;
                if (u == null || u.startsWith("file://") || u.startsWith("about:")) continue;
                if (i <= current) idx = arr.length();
                arr.put(u);
            }
            if (arr.length() == 0) {
                prefs.clearSession();
                return;
            }
            JSONObject o = new JSONObject();
            o.put("urls", arr);
            o.put("idx", Math.max(0, idx));
            // The timestamp is stored with the session but is not read by restoreSession.
            o.put("ts", System.currentTimeMillis());
            prefs.setSession(o.toString());
        } catch (Exception ignored) {}
    }

    /** @return true 表示已恢复上次会话 */
    private boolean restoreSession() {
        // Restoring needs the restore-last setting on and incognito off; any parse error returns
        // false so openInitialTab falls back to HOME.
        if (!prefs.restoreLast() || prefs.incognito()) return false;
        try {
            String raw = prefs.session();
            if (raw == null || raw.length() == 0) return false;
            JSONObject o = new JSONObject(raw);
            JSONArray arr = o.optJSONArray("urls");
            if (arr == null || arr.length() == 0) return false;
            int opened = 0;
            // At most the first 8 stored entries are examined, and empty strings among them are
            // skipped. For example 10 URLs open 8 tabs, and 8 entries with one empty open 7.
            for (int i = 0; i < arr.length() && i < 8; i++) {
                String u = arr.optString(i, "");
                if (u.length() == 0) continue;
                newTab(u);
                opened++;
            }
            if (opened == 0) return false;
            int idx = o.optInt("idx", 0);
            // The stored index is clamped to the tabs actually opened; because empty entries were
            // skipped, it can point one tab off from the one saved.
            selectTab(Math.max(0, Math.min(idx, tabs.size() - 1)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saves every tab URL, including local pages, together with the current index;
        // openInitialTab reads the same "tabs" and "idx" keys.
        try {
            String[] urls = new String[tabs.size()];
            for (int i = 0; i < tabs.size(); i++) urls[i] = tabs.get(i).url;
            out.putStringArray("tabs", urls);
            out.putInt("idx", current);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri u = intent.getData();
        if (u == null) return;
        String s = u.toString();
        // Unlike handleIntent, a later intent for HELP or any non-http URL is ignored here.
        if (!s.startsWith("http")) return;
        // A single untouched home tab is reused for the link; otherwise the link gets a new tab.
        if (tabs.size() == 1 && HOME.equals(tabs.get(0).url)) loadUrl(s);
        else newTab(s);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The session is saved on both pause and stop, so the latest tab state is stored even if
        // the process is killed while in the background.
        saveSession();
        for (Tab t : tabs) t.web.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // appliedWall starts at -1, so unless prefs.wallpaper() returns -1 the first resume
        // records the value, and reloads the visible tab if it is on the home page.
        if (appliedWall != prefs.wallpaper()) {
            appliedWall = prefs.wallpaper();
            WebView w = currentWeb();
            String u = w == null ? null : w.getUrl();
            if (u != null && u.startsWith(HOME)) w.reload();
        }
        for (Tab t : tabs) t.web.onResume();
        refreshEngineLabel();
        // The dark setting may have been changed in SettingsActivity; recreate applies the new
        // theme through onCreate.
        if (uiDark != prefs.dark()) { uiDark = prefs.dark(); recreate(); }
    }

    @Override
    protected void onDestroy() {
        // Data is cleared before the WebViews are destroyed because clearBrowsingData clears each
        // tab's cache, history and form data through tabs.
        if (prefs.incognito() || prefs.clearOnExit()) clearBrowsingData(false);
        for (Tab t : tabs) { container.removeView(t.web); t.web.destroy(); }
        tabs.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        WebView w = currentWeb();
        // Back steps through page history first, then closes the current tab, and only with a
        // single tab at the start of its history leaves the activity.
        if (w != null && w.canGoBack()) { w.goBack(); return; }
        if (tabs.size() > 1) { closeTab(current); return; }
        super.onBackPressed();
    }

    // ---------------- WebView 与标签 ----------------

    private WebView createWebView() {
        // Every tab and popup WebView is built here, so all of them share the same settings,
        // clients and bridge.
        WebView w = new WebView(this);
        w.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Together with setSupportMultipleWindows this sends window.open and target=_blank through
        // onCreateWindow, which opens them as new tabs.
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setSupportZoom(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setMediaPlaybackRequiresUserGesture(false);
        // User agent is computed from the desktop setting at creation; reloadAll resets it on
        // existing tabs when the setting changes.
        s.setUserAgentString(ua());
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setGeolocationEnabled(false);
        // Form autofill data is not saved while incognito is on when the WebView is created.
        s.setSaveFormData(!prefs.incognito());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(true);

        // Third-party cookie acceptance is set per WebView from the setting; errors from the
        // cookie manager are ignored so that tab creation still succeeds.
        try { CookieManager.getInstance().setAcceptThirdPartyCookies(w, prefs.thirdPartyCookie()); }
        catch (Exception ignore) {}

        // Exposes the JsBridge object to page JavaScript as "YNBridge"; it is given this WebView
        // so the bridge knows which tab a call came from.
        w.addJavascriptInterface(new JsBridge(this, w), "YNBridge");

        w.setWebViewClient(new BrowserClient());
        w.setWebChromeClient(new BrowserChrome());
        // Downloads are handed to DownloadManager through downloadFile instead of being loaded
        // into the tab.
        w.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
                downloadFile(url, ua, cd, mime);
            }
        });
        // The background colour matches the theme so a blank tab does not flash white in dark mode
        // before content paints.
        w.setBackgroundColor(uiDark ? 0xFF0D1015 : 0xFFFFFFFF);
        w.setOverScrollMode(View.OVER_SCROLL_NEVER);
        return w;
    }

    /**
     * The Tab is added and selected before loading, so callbacks for this load already find it
     * through tabOf and isCurrent.
     */
    private void newTab(String url) {
        WebView w = createWebView();
        Tab t = new Tab(w);
        t.url = url;
        tabs.add(t);
        container.addView(w);
        selectTab(tabs.size() - 1);
        w.loadUrl(url);
    }

    /**
     * Out-of-range indices are ignored. Selecting shows only the chosen WebView and refreshes the
     * address bar, engine label and back button for it.
     */
    private void selectTab(int index) {
        if (index < 0 || index >= tabs.size()) return;
        current = index;
        for (int i = 0; i < tabs.size(); i++)
            tabs.get(i).web.setVisibility(i == index ? View.VISIBLE : View.GONE);
        Tab t = tabs.get(index);
        etAddress.setText(displayUrl(t.url));
        refreshEngineLabel();
        updateBackState();
    }

    private void closeTab(int index) {
        if (index < 0 || index >= tabs.size()) return;
        Tab t = tabs.remove(index);
        container.removeView(t.web); t.web.destroy();
        // Closing the last tab immediately opens a new HOME tab, so tabs is never left empty after
        // a close.
        if (tabs.isEmpty()) { newTab(HOME); return; }
        // The tab that slid into the removed position is selected, or the new last one. For
        // example closing index 2 of 3 selects index 1.
        selectTab(Math.min(index, tabs.size() - 1));
    }

    private WebView currentWeb() {
        return (current >= 0 && current < tabs.size()) ? tabs.get(current).web : null;
    }

    private Tab tabOf(WebView w) {
        for (Tab t : tabs) if (t.web == w) return t;
        return null;
    }

    /**
     * Callbacks come from every tab's WebView, so UI updates check this to ignore background tabs.
     */
    private boolean isCurrent(WebView w) { return currentWeb() == w; }

    private String ua() {
        // Desktop mode sends a fixed desktop Chrome user agent; otherwise the system default gets
        // " YunNuo/1.0" appended.
        if (prefs.desktopUa()) return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
                + " (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36";
        String base;
        // If the default user agent cannot be read, a generic Android string is used as the base.
        try { base = WebSettings.getDefaultUserAgent(this); } catch (Exception e) { base = "Mozilla/5.0 (Linux; Android 10)"; }
        return base + " YunNuo/1.0";
    }

    /**
     * Null and any bundled asset page (home, help) display as empty so the hint text shows; every
     * other URL is shown as is.
     */
    private String displayUrl(String u) {
        if (u == null) return "";
        if (u.equals(HOME) || u.startsWith("file:///android_asset/")) return "";
        return u;
    }

    private void updateAddress(String url) {
        // While the user is typing in the address bar, page callbacks must not overwrite the text.
        if (etAddress.hasFocus()) return;
        etAddress.setText(displayUrl(url));
        ivClear.setVisibility(url == null || url.startsWith("file://") ? View.GONE : View.VISIBLE);
        refreshEngineLabel();
    }

    private void updateBackState() {
        WebView w = currentWeb();
        // && binds tighter than ||, so the button is lit when the current tab can go back or when
        // there is more than one tab to close.
        boolean can = w != null && w.canGoBack() || tabs.size() > 1;
        findViewById(R.id.btnBack).setAlpha(can ? 1f : 0.35f);
    }

    // ---------------- 导航 ----------------

    private void loadUrl(String url) {
        // Without a visible tab the URL opens in a new tab instead of being dropped.
        WebView w = currentWeb();
        if (w == null) { newTab(url); return; }
        // The DNT and Sec-GPC headers are added only to http(s) loads started through this method
        // when the setting is on.
        if (prefs.dnt() && url.startsWith("http")) {
            HashMap<String, String> h = new HashMap<>();
            h.put("DNT", "1"); h.put("Sec-GPC", "1");
            w.loadUrl(url, h);
        } else w.loadUrl(url);
    }

    private void navigate(String input) {
        String q = input == null ? "" : input.trim();
        if (q.length() == 0) return;
        if (q.startsWith("http://") || q.startsWith("https://") || q.startsWith("about:") || q.startsWith("file://")) {
            loadUrl(q); return;
        }
        if (q.matches("^[a-zA-Z0-9\\-._~%]+\\.[a-zA-Z]{2,}([:/?#].*)?$") && !q.contains(" ")) {
            loadUrl("https://" + q); return;
        }
        loadUrl(SearchEngines.get(prefs.engine()).url(q));
    }

    /**
     * Unlike onBackPressed, the last step reloads HOME instead of leaving, so the toolbar button
     * never closes the activity.
     */
    private void goBack() {
        WebView w = currentWeb();
        if (w != null && w.canGoBack()) w.goBack();
        else if (tabs.size() > 1) closeTab(current);
        else if (w != null && !HOME.equals(w.getUrl())) w.loadUrl(HOME);
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Errors from the input method service are ignored, because hiding the keyboard is
            // only cosmetic.
            imm.hideSoftInputFromWindow(etAddress.getWindowToken(), 0);
        } catch (Exception ignored) {}
    }

    // ---------------- 内容拦截 ----------------

    private boolean handleUrl(String url) {
        if (url == null) return true;
        if (url.startsWith("http://") || url.startsWith("https://")) return false;
        if (url.startsWith("file:///android_asset/")) return false;
        if (url.startsWith("about:") || url.startsWith("javascript:") || url.startsWith("data:")) return true;
        if (url.startsWith("intent:")) {
            try {
                // Component and selector are cleared and BROWSABLE is added, so the page's intent
                // can only reach activities that accept browsable links, not a specific component
                // it names.
                Intent it = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                it.addCategory(Intent.CATEGORY_BROWSABLE); it.setComponent(null); it.setSelector(null);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            } catch (Exception e) { toast("未找到可处理该链接的应用"); }
            return true;
        }
        // Remaining schemes (for example mailto: or tel:) are passed to ACTION_VIEW; if no app
        // handles them, a toast is shown.
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } catch (Exception e) { toast("无法打开该链接"); }
        return true;
    }

    /**
     * Gets the cosmetic CSS only when both ad-block settings are on and the blocker has loaded;
     * otherwise an empty string is sent, so the page script clears any earlier CSS.
     */
    private String cosmeticCssJs() {
        String css = "";
        try {
            if (prefs.adblock() && prefs.adblockCosmetic() && blocker != null) css = blocker.cosmeticCss();
        } catch (Exception ignored) {}
        // JSONObject.quote turns the CSS into a valid quoted JS string literal, escaping quotes
        // and newlines.
        return "try{window.YN&&window.YN.setCosmeticCss(" + JSONObject.quote(css) + ")}catch(e){}";
    }

    /**
     * Injected after each page finishes. The filter script is evaluated first, and the later
     * snippets call window.YN only if it exists, catching errors.
     */
    private void injectEnd(WebView w, String url) {
        // Retries loading filter.js once the blocker is ready, covering a page that finished
        // before the asset thread did.
        if (filterJs.length() == 0 && blocker != null) filterJs = buildFilterJs();
        if (filterJs.length() > 0) w.evaluateJavascript(filterJs, null);
        w.evaluateJavascript(cosmeticCssJs(), null);
        if (prefs.pageNight()) w.evaluateJavascript("try{window.YN&&window.YN.setNight(true)}catch(e){}", null);
        if (prefs.scripts() && scripts != null && url != null && !url.startsWith("file://")) {
            String js = scripts.buildJs(url, false);
            if (js.length() > 0) w.evaluateJavascript(js, null);
        }
    }

    private void showError(WebView w, String failUrl) {
        // The failed URL is HTML-encoded before going into the href attribute, so quotes or angle
        // brackets in it cannot break the markup of the retry link.
        String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>body{margin:0;height:100vh;display:flex;align-items:center;justify-content:center;"
                + "background:#f5f7fb;color:#111827;font-family:-apple-system,'PingFang SC',sans-serif}"
                + ".box{text-align:center;padding:30px}.t{font-size:17px;font-weight:600;margin-bottom:8px}"
                + ".s{font-size:13px;color:#6b7280;line-height:1.7;margin-bottom:20px}"
                + "a{display:inline-block;padding:11px 26px;border-radius:12px;color:#fff;text-decoration:none;"
                + "background:linear-gradient(135deg,#2f6bff,#00c2a8);font-size:14px}</style></head>"
                + "<body><div class='box'><div class='t'>网页打开失败</div>"
                + "<div class='s'>网络不可用，或该站点暂时无法访问<br>请检查网络后重试</div>"
                + "<a href='" + TextUtils.htmlEncode(failUrl) + "'>重新加载</a></div></body></html>";
        // A null base URL loads the page as data, and the retry link then navigates to failUrl
        // through the normal shouldOverrideUrlLoading path.
        w.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    // ---------------- 客户端 / 回调 ----------------

    private class BrowserClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads go through handleUrl so newer and older WebView versions decide the
            // same way.
            return handleUrl(request.getUrl().toString());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        /**
         * Runs for every sub-resource. A blocked URL gets an empty text response instead of a
         * network fetch, and is counted by inc(), which configJson reports as "blocked"; null lets
         * the WebView load normally.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (prefs.adblock() && blocker != null) {
                try {
                    if (blocker.isBlocked(request.getUrl().toString())) {
                        blocker.inc();
                        return new WebResourceResponse("text/plain", "utf-8",
                                new ByteArrayInputStream(new byte[0]));
                    }
                } catch (Exception ignore) {}
            }
            return null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Tab t = tabOf(view);
            if (t != null) t.url = url;
            if (isCurrent(view)) { updateAddress(url); progress.setVisibility(View.VISIBLE); progress.setProgress(5); }
            // The same user-script conditions as injectEnd, but called with true so scripts for
            // the page start can run before content loads.
            if (prefs.scripts() && scripts != null && url != null && !url.startsWith("file://")) {
                String js = scripts.buildJs(url, true);
                if (js.length() > 0) view.evaluateJavascript(js, null);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Tab t = tabOf(view);
            // If no title arrived through onReceivedTitle, the URL stands in, so history and the
            // tab list never show an empty label.
            if (t != null) { t.url = url; if (t.title == null || t.title.length() == 0) t.title = url; }
            injectEnd(view, url);
            if (isCurrent(view)) { updateAddress(url); updateBackState(); progress.setVisibility(View.GONE); }
            // Only http(s) pages are added to history, never local pages, and nothing is added
            // while incognito is on.
            if (!prefs.incognito() && url != null && url.startsWith("http"))
                Store.addHistory(MainActivity.this, t == null ? url : t.title, url);
            // Saving on each finished load of the visible tab keeps the stored session current
            // without waiting for onPause.
            if (isCurrent(view)) saveSession();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load; there is no way to proceed from here.
            handler.cancel();
            toast("证书异常，已阻止该连接");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures replace the page; a failed image or script leaves the page
            // in place.
            if (request.isForMainFrame()) showError(view, request.getUrl().toString());
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failUrl) {
            // The older callback has no frame information, so any error reported through it shows
            // the error page.
            showError(view, failUrl);
        }
    }

    private class BrowserChrome extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Tab t = tabOf(view);
            // Empty or null titles are ignored so an earlier title or the URL fallback is kept.
            if (t != null && title != null && title.length() > 0) t.title = title;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (isCurrent(view)) {
                progress.setProgress(newProgress);
                // The bar hides at 100, and onPageFinished also hides it in case 100 is not
                // reported.
                progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The alert is confirmed at once instead of on button press, so the page script
            // continues while the dialog is still showing.
            new AlertDialog.Builder(MainActivity.this).setMessage(message)
                    .setPositiveButton("确定", null).show();
            result.confirm();
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> cb, FileChooserParams params) {
            // An earlier chooser request that was never answered gets null first, because the
            // WebView expects each callback to be resolved.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = cb;
            try {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                // Any type of openable file is offered; the one selected comes back through
                // onActivityResult with REQ_FILE.
                startActivityForResult(Intent.createChooser(i, "选择文件"), REQ_FILE);
                return true;
            } catch (Exception e) { fileCallback = null; return false; }
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) { request.deny(); }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Location is refused for every origin, and retain=false means the refusal is not
            // remembered for that origin.
            callback.invoke(origin, false, false);
        }

        /**
         * The popup gets its own Tab and WebView; the transport hands that WebView to the opening
         * page, which then loads the target URL into it.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUser, Message resultMsg) {
            WebView w = createWebView();
            tabs.add(new Tab(w));
            container.addView(w);
            WebView.WebViewTransport tp = (WebView.WebViewTransport) resultMsg.obj;
            tp.setWebView(w); resultMsg.sendToTarget();
            // Selected after the transport is sent; the Tab keeps its default HOME url and title
            // until onPageStarted reports the real one.
            selectTab(tabs.size() - 1);
            return true;
        }
    }

    // ---------------- 菜单与功能 ----------------

    private void showMenu() {
        // The current toggle values are read once and used both for the labels and for the
        // actions, so each toggle flips exactly the state it showed.
        boolean dark = prefs.dark();
        boolean pageNight = prefs.pageNight();
        boolean desktop = prefs.desktopUa();
        boolean incog = prefs.incognito();
        String[] items = {
                "新建标签页", "刷新页面", "分享此页", "添加书签", "书签", "历史记录", "下载内容", "翻译此页",
                "脚本管理", "选择搜索引擎",
                dark ? "关闭夜间模式" : "开启夜间模式",
                pageNight ? "关闭网页夜间" : "开启网页夜间",
                desktop ? "切换到手机版" : "切换到桌面版",
                incog ? "退出无痕模式" : "进入无痕模式",
                "使用帮助", "设置", "检查更新", "关于云诺"
        };
        new AlertDialog.Builder(this).setTitle("菜单").setItems(items, (d, which) -> {
            // Each case number is the position of the label in items (18 entries, 0 to 17); adding
            // or reordering a label needs the same change here.
            switch (which) {
                case 0: newTab(HOME); break;
                case 1: if (currentWeb() != null) currentWeb().reload(); break;
                case 2: sharePage(); break;
                case 3: addBookmark(); break;
                case 4: showBookmarks(); break;
                case 5: showHistory(); break;
                case 6: openDownloads(); break;
                case 7: translatePage(); break;
                case 8: showScripts(); break;
                case 9: pickEngine(); break;
                // recreate applies the new theme through onCreate, and onResume then sees uiDark
                // equal to the setting.
                case 10: prefs.setDark(!dark); recreate(); break;
                case 11: prefs.setPageNight(!pageNight); reloadAll(); break;
                // reloadAll also puts the new user agent on every open tab before reloading.
                case 12: prefs.setDesktopUa(!desktop); reloadAll(); toast("已切换，刷新后生效"); break;
                case 13: toggleIncognito(!incog); break;
                case 14: newTab(HELP); break;
                case 15: startActivity(new Intent(this, SettingsActivity.class)); break;
                case 16: SanjinUpdateManager.checkNow(this); break;
                case 17: showAbout(); break;
            }
        }).show();
    }

    private void openDownloads() {
        try {
            startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
        } catch (Exception e) {
            toast("下载内容请在系统「下载」应用中查看");
        }
    }

    /**
     * Every tab gets the current user agent and reloads, so the settings read on load and in
     * injectEnd take effect.
     */
    private void reloadAll() { for (Tab t : tabs) { t.web.getSettings().setUserAgentString(ua()); t.web.reload(); } }

    private void toggleIncognito(boolean on) {
        prefs.setIncognito(on);
        CookieManager cm = CookieManager.getInstance();
        if (on) {
            // Entering incognito wipes cookies and tab caches. Leaving it restores nothing, it
            // only turns history and session saving back on.
            cm.removeAllCookies(null);
            for (Tab t : tabs) t.web.clearCache(true);
            toast("已进入无痕模式：不记录历史、不保存 Cookie");
        } else toast("已退出无痕模式");
        refreshEngineLabel();
        reloadAll();
    }

    private void pickEngine() {
        new AlertDialog.Builder(this).setTitle("选择搜索引擎")
                .setSingleChoiceItems(SearchEngines.names(), SearchEngines.indexOf(prefs.engine()), (d, which) -> {
                    prefs.setEngine(SearchEngines.LIST.get(which).id);
                    refreshEngineLabel();
                    d.dismiss();
                    toast("默认搜索引擎：" + SearchEngines.LIST.get(which).name);
                }).show();
    }

    /**
     * Builds the tab list dialog; each row captures its own index, so after a close the dialog is
     * rebuilt, because indices of later tabs have shifted.
     */
    private void showTabs() {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(uiDark ? 0xFF161B22 : 0xFFFFFFFF);
        int pad = Ui.dp(this, 12); list.setPadding(pad, pad, pad, pad);
        ScrollView sv = new ScrollView(this); LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL); sv.addView(inner);
        for (int i = 0; i < tabs.size(); i++) {
            final int idx = i; Tab t = tabs.get(i);
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10));
            // The current tab's row has a filled pill background, and the others use the plain
            // dialog colour.
            row.setBackground(Ui.round(i == current ? (uiDark ? 0xFF1D232C : 0xFFF1F4F9) : (uiDark ? 0x00000000 : 0xFFFFFFFF), 12, this));
            TextView tv = new TextView(this); tv.setText(t.title == null || t.title.length() == 0 ? t.url : t.title);
            tv.setTextSize(14); tv.setMaxLines(1); tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setTextColor(uiDark ? 0xFFE8EAED : 0xFF111827);
            row.addView(tv, new LinearLayout.LayoutParams(0, -2, 1));
            TextView close = new TextView(this); close.setText("×"); close.setTextSize(20);
            close.setGravity(Gravity.CENTER); close.setTextColor(uiDark ? 0xFF8B949E : 0xFF9AA3AF);
            close.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
            // After a close, the old dialog is dismissed and a new list is built from the updated
            // tabs.
            close.setOnClickListener(v -> { closeTab(idx); dismissDialog(); showTabs(); });
            row.addView(close);
            row.setOnClickListener(v -> { selectTab(idx); dismissDialog(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = Ui.dp(this, 6); inner.addView(row, lp);
        }
        TextView add = new TextView(this); add.setText("＋  新建标签页"); add.setTextSize(14);
        add.setTextColor(uiDark ? 0xFF5B8CFF : 0xFF2F6BFF); add.setGravity(Gravity.CENTER);
        add.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        add.setOnClickListener(v -> { newTab(HOME); dismissDialog(); });
        inner.addView(add);
        list.addView(sv, new LinearLayout.LayoutParams(-1, Ui.dp(this, 380)));
        // Stored in activeDialog so that row clicks can dismiss it.
        activeDialog = new AlertDialog.Builder(this).setView(list).setNegativeButton("关闭", null).create();
        activeDialog.show();
    }

    private void dismissDialog() {
        try { if (activeDialog != null) { activeDialog.dismiss(); activeDialog = null; } }
        catch (Exception ignore) {}
    }

    /**
     * Lists bookmarks from bookmarks.json with the last stored entry first. Each row captures its
     * URL, so deleting goes by URL and reopens the rebuilt list.
     */
    private void showBookmarks() {
        JSONArray arr = Store.load(this, "bookmarks.json");
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(uiDark ? 0xFF161B22 : 0xFFFFFFFF);
        int pad = Ui.dp(this, 12); list.setPadding(pad, pad, pad, pad);
        ScrollView sv = new ScrollView(this); LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL); sv.addView(inner);
        if (arr.length() == 0) {
            TextView empty = new TextView(this); empty.setText("还没有书签，浏览网页时点「添加书签」即可收藏");
            empty.setTextSize(13); empty.setTextColor(uiDark ? 0xFF8B949E : 0xFF6B7280);
            empty.setGravity(Gravity.CENTER); empty.setPadding(Ui.dp(this, 8), Ui.dp(this, 30), Ui.dp(this, 8), Ui.dp(this, 30));
            inner.addView(empty);
        }
        for (int i = arr.length() - 1; i >= 0; i--) {
            final JSONObject o = arr.optJSONObject(i); if (o == null) continue;
            // Title falls back to the URL when the "t" key is missing.
            final String url = o.optString("u"); final String title = o.optString("t", url);
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12));
            row.setBackground(Ui.round(uiDark ? 0xFF1D232C : 0xFFF6F8FC, 12, this));
            LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL);
            TextView tt = new TextView(this); tt.setText(title); tt.setTextSize(14); tt.setMaxLines(1);
            tt.setEllipsize(TextUtils.TruncateAt.END); tt.setTextColor(uiDark ? 0xFFE8EAED : 0xFF111827);
            TextView ut = new TextView(this); ut.setText(url); ut.setTextSize(11); ut.setMaxLines(1);
            ut.setEllipsize(TextUtils.TruncateAt.END); ut.setTextColor(uiDark ? 0xFF8B949E : 0xFF9AA3AF);
            texts.addView(tt); texts.addView(ut);
            row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
            TextView del = new TextView(this); del.setText("删除"); del.setTextSize(12);
            del.setTextColor(uiDark ? 0xFF8B949E : 0xFF9AA3AF);
            del.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4));
            del.setOnClickListener(v -> { Store.removeBookmark(this, url); dismissDialog(); showBookmarks(); });
            row.addView(del);
            row.setOnClickListener(v -> { loadUrl(url); dismissDialog(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = Ui.dp(this, 6); inner.addView(row, lp);
        }
        list.addView(sv, new LinearLayout.LayoutParams(-1, Ui.dp(this, 420)));
        activeDialog = new AlertDialog.Builder(this).setTitle("书签").setView(list)
                .setNegativeButton("关闭", null).create();
        activeDialog.show();
    }

    private void showHistory() {
        // Each history entry becomes a two-line label (title, then URL); entries that are not
        // objects leave null slots in both arrays.
        JSONArray arr = Store.load(this, "history.json"); String[] items = new String[arr.length()]; final String[] urls = new String[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i); if (o == null) continue;
            items[i] = o.optString("t", "") + "\n" + o.optString("u", ""); urls[i] = o.optString("u", "");
        }
        // An empty history shows a toast instead of an empty dialog.
        if (items.length == 0) { toast("暂无历史记录"); return; }
        new AlertDialog.Builder(this).setTitle("历史记录").setItems(items, (d, which) -> {
            // A null or empty URL (from a skipped entry) is ignored when tapped.
            if (urls[which] != null && urls[which].length() > 0) loadUrl(urls[which]);
        }).setNeutralButton("清空", (d, w) -> { Store.clear(this, "history.json"); toast("历史记录已清空"); })
                .setNegativeButton("关闭", null).show();
    }

    private void addBookmark() {
        WebView w = currentWeb();
        // Local pages, and tabs with no URL yet, cannot be bookmarked.
        if (w == null || w.getUrl() == null || w.getUrl().startsWith("file://")) { toast("当前页面无法收藏"); return; }
        // The tab's current title is stored; it falls back to the URL only if no tab owns the
        // WebView.
        Tab t = tabOf(w); Store.addBookmark(this, t == null ? w.getUrl() : t.title, w.getUrl());
        toast("已添加书签");
    }

    private void sharePage() {
        WebView w = currentWeb(); if (w == null) return; String url = w.getUrl(); if (url == null) return;
        Intent it = new Intent(Intent.ACTION_SEND); it.setType("text/plain"); it.putExtra(Intent.EXTRA_TEXT, url);
        try { startActivity(Intent.createChooser(it, "分享")); }
        catch (Exception e) { toast("没有可分享的应用"); }
    }

    private void showAbout() {
        new AlertDialog.Builder(this).setTitle("关于云诺")
                .setMessage("云诺浏览器  v1.2.0\n\n"
                        + "· 内置 EasyList + EasyPrivacy 离线拦截规则\n"
                        + "· 支持 Tampermonkey 用户脚本（GM_* 接口）\n"
                        + "· 划词翻译 / 整页翻译，可选翻译通道\n"
                        + "· 书签、历史仅保存在本机，不上传、不统计\n"
                        + "· 20 套主页壁纸，可随时切换\n\n"
                        + "包名：com.fenledex\n"
                        + "声明：本软件不含卡密、不含远程停机与强制更新控制。")
                .setPositiveButton("知道了", null).show();
    }

    // ---------------- 脚本管理 ----------------

    private void showScripts() {
        // The script manager is filled by the asset thread, and the dialog is refused until then.
        if (scripts == null) { toast("脚本引擎正在加载，请稍候"); return; }
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(uiDark ? 0xFF161B22 : 0xFFFFFFFF);
        int pad = Ui.dp(this, 12); list.setPadding(pad, pad, pad, pad);
        ScrollView sv = new ScrollView(this); LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL); sv.addView(inner);

        TextView hint = new TextView(this);
        hint.setText("已安装 " + scripts.all().size() + " 个脚本 · 兼容篡改猴元数据与 GM_* 接口");
        hint.setTextSize(12); hint.setTextColor(uiDark ? 0xFF8B949E : 0xFF6B7280);
        hint.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 10)); inner.addView(hint);

        for (final ScriptManager.Script s : scripts.all()) {
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            row.setBackground(Ui.round(uiDark ? 0xFF1D232C : 0xFFF6F8FC, 12, this));
            LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL);
            top.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = new TextView(this); name.setText(s.name + "  v" + s.version);
            name.setTextSize(14); name.setTextColor(uiDark ? 0xFFE8EAED : 0xFF111827);
            top.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            Switch sw = new Switch(this); sw.setChecked(prefs.enabled(s.id));
            // Enabling is stored per script id in prefs and does not reload open pages, so a
            // change shows on the next page load.
            sw.setOnCheckedChangeListener((b, on) -> { prefs.setEnabled(s.id, on);
                toast(on ? "已启用：" + s.name : "已停用：" + s.name); });
            top.addView(sw); row.addView(top);
            if (s.desc != null && s.desc.length() > 0) {
                TextView d = new TextView(this); d.setText(s.desc); d.setTextSize(11.5f);
                d.setTextColor(uiDark ? 0xFF8B949E : 0xFF6B7280);
                d.setPadding(0, Ui.dp(this, 3), 0, 0); row.addView(d);
            }
            row.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this).setTitle(s.name)
                        .setItems(new String[]{"删除该脚本"}, (dd, w) -> {
                            // Deleting removes the script and also its "sc_"+id preference key, so
                            // a later script with the same id starts from the default state.
                            scripts.delete(s); prefs.raw().edit().remove("sc_" + s.id).apply();
                            toast("已删除：" + s.name); dismissDialog(); showScripts();
                        }).show();
                return true;
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = Ui.dp(this, 8); inner.addView(row, lp);
        }

        LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL);
        TextView l1 = new TextView(this); l1.setText("＋ 本地导入"); l1.setTextSize(13);
        l1.setTextColor(uiDark ? 0xFF5B8CFF : 0xFF2F6BFF);
        l1.setPadding(Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        // The list is dismissed before the picker opens; importScriptUri reopens it after import.
        l1.setOnClickListener(v -> { dismissDialog(); importScriptFile(); });
        TextView l2 = new TextView(this); l2.setText("⌁ 从网址安装"); l2.setTextSize(13);
        l2.setTextColor(uiDark ? 0xFF5B8CFF : 0xFF2F6BFF);
        l2.setPadding(Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 8));
        l2.setOnClickListener(v -> { dismissDialog(); importScriptUrl(); });
        actions.addView(l1); actions.addView(l2); inner.addView(actions);

        list.addView(sv, new LinearLayout.LayoutParams(-1, Ui.dp(this, 420)));
        activeDialog = new AlertDialog.Builder(this).setTitle("脚本管理").setView(list)
                .setNegativeButton("关闭", null).create();
        activeDialog.show();
    }

    private void importScriptFile() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("*/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // 2001 is the request code that onActivityResult routes to importScriptUri.
        try { startActivityForResult(Intent.createChooser(i, "选择用户脚本"), 2001); }
        catch (Exception e) { toast("无法打开文件选择器"); }
    }

    private void importScriptUrl() {
        final EditText et = new EditText(this); et.setHint("https://example.com/script.user.js");
        et.setTextSize(13);
        new AlertDialog.Builder(this).setTitle("从网址安装脚本").setView(et)
                .setPositiveButton("安装", (d, w) -> {
                    final String url = et.getText().toString().trim();
                    // Only http(s) addresses are accepted; the download runs on a worker thread
                    // and its result is handled on the UI thread through ui.
                    if (!url.startsWith("http")) { toast("请输入正确的网址"); return; }
                    toast("正在下载脚本…");
                    new Thread(() -> {
                        final String code = Http.text(url, 1500000);
                        ui.post(() -> {
                            if (code == null || code.length() == 0) { toast("下载失败"); return; }
                            // The file name is the last path segment if it ends in ".js", for
                            // example ".../b.user.js" gives "b.user.js"; otherwise a timestamped
                            // name is used.
                            String fname = url.substring(url.lastIndexOf('/') + 1);
                            if (!fname.endsWith(".js")) fname = "script_" + System.currentTimeMillis() + ".js";
                            // A null result from importScript means the code was rejected, and a
                            // toast reports the failure.
                            ScriptManager.Script sc = scripts.importScript(fname, code);
                            toast(sc == null ? "安装失败" : "已安装：" + sc.name);
                            showScripts();
                        });
                    }).start();
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Reads the picked file fully as UTF-8 on the UI thread and always stores it under a new
     * timestamped name; any read error shows a toast.
     */
    private void importScriptUri(Uri uri) {
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            String code = new String(bo.toByteArray(), "UTF-8");
            String fname = "imported_" + System.currentTimeMillis() + ".js";
            ScriptManager.Script sc = scripts.importScript(fname, code);
            toast(sc == null ? "安装失败" : "已安装：" + sc.name);
            showScripts();
        } catch (Exception e) { toast("读取文件失败"); }
    }

    // ---------------- 翻译 ----------------

    private void translatePage() {
        WebView w = currentWeb(); if (w == null) return;
        if (w.getUrl() == null || w.getUrl().startsWith("file://")) { toast("当前页面无需翻译"); return; }
        toast("正在识别页面文本…");
        // The page-side YN.translatePage returns a count, or -1 if YN is missing or fails;
        // evaluateJavascript returns JSON, so a string count comes back in quotes, which are
        // stripped for the toast.
        w.evaluateJavascript("(function(){try{return window.YN?YN.translatePage():-1;}catch(e){return -1;}})()",
                value -> {
                    if (value == null || value.equals("-1") || value.equals("0"))
                        toast("没有可翻译的英文内容");
                    else toast("正在翻译 " + value.replace("\"", "") + " 段文本…");
                });
    }

    /**
     * Called from the page bridge with the selected text; the result is sent to the visible tab's
     * YN.showTranslation as a quoted JS string.
     */
    void requestSelectionTranslate(String text) {
        translate.translate(text, (out, fromNet) -> {
            WebView w = currentWeb(); if (w == null) return;
            w.evaluateJavascript("try{window.YN&&window.YN.showTranslation("
                    + JSONObject.quote(out) + ")}catch(e){}", null);
        });
    }

    /**
     * Takes a JSON array of page text segments, keeps at most the first 40, and sends translations
     * back one at a time by index.
     */
    void handlePageTexts(String json) {
        try {
            JSONArray arr = new JSONArray(json); List<String> texts = new ArrayList<>();
            for (int i = 0; i < arr.length() && i < 40; i++) texts.add(arr.optString(i, ""));
            translate.translateList(texts, new TranslateEngine.ListCallback() {
                @Override public void onItem(int index, String text) {
                    WebView w = currentWeb(); if (w == null) return;
                    // Each item is sent as a one-element [{i, t}] array, so the page can place
                    // each result as soon as it arrives.
                    JSONArray one = new JSONArray(); JSONObject o = new JSONObject();
                    try { o.put("i", index); o.put("t", text); } catch (Exception ignore) {}
                    one.put(o);
                    w.evaluateJavascript("try{window.YN&&window.YN.applyTranslations(" + one.toString() + ")}catch(e){}", null);
                }
                @Override public void onDone(int success) {
                    // success counts the segments translated; zero is reported as a network
                    // failure.
                    toast(success > 0 ? "已翻译 " + success + " 段" : "翻译失败，请检查网络");
                }
            });
        } catch (Exception e) { toastMsg("翻译失败"); }
    }

    // ---------------- 下载 ----------------

    private void downloadFile(String url, String ua, String cd, String mime) {
        try {
            // Write permission is requested only on API 23 to 28; the download is abandoned and
            // the user has to start it again after granting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERM);
                toast("请允许存储权限后重试下载");
                return;
            }
            // The file name is guessed from the URL, Content-Disposition and MIME type, and the
            // file is saved in the public Downloads folder.
            String name = URLUtil.guessFileName(url, cd, mime);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType(mime);
            req.addRequestHeader("User-Agent", ua);
            // The page's user agent and cookies for this URL are forwarded so that downloads
            // behind a login use the same session.
            String ck = CookieManager.getInstance().getCookie(url);
            if (ck != null) req.addRequestHeader("Cookie", ck);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(req);
            toast("开始下载：" + name);
        } catch (Exception e) { toast("下载失败：" + e.getMessage()); }
    }

    // ---------------- 清理 ----------------

    void clearBrowsingData(boolean noisy) {
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.removeAllCookies(null); cm.flush();
            for (Tab t : tabs) {
                t.web.clearCache(true); t.web.clearHistory(); t.web.clearFormData();
            }
            WebStorage.getInstance().deleteAllData();
            Store.clear(this, "history.json");
            if (noisy) toast("已清除 Cookie、缓存与历史记录");
        } catch (Exception e) { if (noisy) toast("清理完成"); }
    }

    // ---------------- JS 桥 ----------------

    String configJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("engine", prefs.engine());
            o.put("dark", prefs.dark());
            o.put("blocked", blocker == null ? 0 : blocker.count());
            o.put("incognito", prefs.incognito());
            o.put("wall", prefs.wallpaper());
        } catch (Exception ignore) {}
        return o.toString();
    }

    /**
     * Stores the engine chosen on the page as the default, then opens the search through
     * jsOpenUrl.
     */
    void jsSearch(String engine, String q) {
        prefs.setEngine(engine);
        // UI work is posted with runOnUiThread because these methods may be called off the main
        // thread.
        runOnUiThread(this::refreshEngineLabel);
        jsOpenUrl(SearchEngines.get(engine).url(q));
    }

    void jsSetEngine(String id) { prefs.setEngine(id); runOnUiThread(this::refreshEngineLabel); }
    void jsAddBookmark() { runOnUiThread(this::addBookmark); }

    void jsOpenUrl(final String u) {
        runOnUiThread(() -> {
            if (u == null || u.length() == 0) return;
            // Text starting with "http" is opened as a URL; any other text is searched with the
            // default engine.
            if (u.startsWith("http")) loadUrl(u);
            else loadUrl(SearchEngines.get(prefs.engine()).url(u));
        });
    }

    void toastMsg(final String s) { runOnUiThread(() -> toast(s)); }

    /** GM_xmlhttpRequest 代理原生实现 */
    void gmXhr(final WebView w, final String id, final String method, final String url, final String data) {
        // The request runs on a worker thread, and the result is posted to the UI thread for
        // evaluateJavascript.
        new Thread(() -> {
            // r[0] is placed into the script unquoted and r[1] is quoted as a JS string, so r[0]
            // must already be a valid JS literal.
            final String[] r = Http.request(method, url, data);
            ui.post(() -> {
                // If the tab that asked was closed while the request ran, the response is dropped.
                if (tabOf(w) == null) return;
                w.evaluateJavascript("try{window.__ynGmResponse(" + JSONObject.quote(id) + ","
                        + r[0] + "," + JSONObject.quote(r[1]) + ")}catch(e){}", null);
            });
        }).start();
    }

    /**
     * Copies the text to the clipboard as plain text.
     */
    void copy(String s) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", s));
        toast("已复制");
    }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Script import is handled first, and a cancelled picker does nothing.
        if (requestCode == 2001) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null)
                importScriptUri(data.getData());
            return;
        }
        if (requestCode == REQ_FILE && fileCallback != null) {
            // A cancelled or empty pick is reported as null, and the callback is cleared so the
            // next chooser request starts fresh.
            Uri u = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
            fileCallback.onReceiveValue(u == null ? null : new Uri[]{u});
            fileCallback = null;
        }
    }
}
