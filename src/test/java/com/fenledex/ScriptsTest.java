package com.fenledex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ScriptsTest extends Drive {
    static String script(String name, String... meta) {
        StringBuilder sb = new StringBuilder("// ==UserScript==\n// @name " + name + "\n");
        for (String m : meta) sb.append("// @").append(m).append('\n');
        return sb.append("// ==/UserScript==\nconsole.log('").append(name).append(" ran');\n").toString();
    }

    @Test public void installFromFileRunsOnMatchingPagesUntilOffOrDeleted() throws Exception {
        File f = File.createTempFile("demo", ".user.js");
        Files.write(f.toPath(), script("Demo", "version 1.5", "description 演示脚本", "match *://*.example.com/*").getBytes("UTF-8"));
        start();
        tap(R.id.btnScript);
        click(inDialog("本地导入"));
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertEquals("已安装：Demo", toast());
        assertNotNull(inDialog("Demo  v1.5"));
        assertNotNull(inDialog("演示脚本"));
        visit("https://www.example.com/page");
        assertTrue(js().contains("Demo ran"));
        assertTrue(js().contains("function GM_xmlhttpRequest"));
        JsLog.all.clear();
        visit("https://example.org/");
        assertFalse(js().contains("Demo ran"));
        tap(R.id.btnScript);
        click(first(dialog().getWindow().getDecorView(), Switch.class));
        visit("https://www.example.com/page");
        assertFalse(js().contains("Demo ran"));
        tap(R.id.btnScript);
        ((android.view.View) inDialog("Demo  v1.5").getParent().getParent()).performLongClick();
        pick("删除该脚本");
        assertNull(inDialog("Demo  v1.5"));
    }

    @Test public void installFromUrlRunsAtDocumentStartAndGmXhrAnswers() throws Exception {
        String base = serve(x -> reply(x, 200, x.getRequestURI().getPath().endsWith(".user.js")
                ? script("Early", "run-at document-start", "include /^https:\\/\\/news\\./") : "pong"));
        start();
        tap(R.id.btnScript);
        click(inDialog("从网址安装"));
        first(dialog().getWindow().getDecorView(), EditText.class).setText(base + "/early.user.js");
        click(dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        until(() -> "已安装：Early".equals(toast()));
        assertNotNull(inDialog("Early  v"));
        type("https://news.example/");
        shadowOf(web()).getWebViewClient().onPageStarted(web(), "https://news.example/", null);
        assertTrue(js().contains("Early ran"));
        JsLog.all.clear();
        shadowOf(web()).getWebViewClient().onPageFinished(web(), "https://news.example/");
        assertFalse(js().contains("Early ran"));
        bridge().gmXhr("gm1", "GET", base + "/ping", "");
        until(() -> js().contains("__ynGmResponse(\"gm1\",200,\"pong\\n\")"));
    }

    @Test public void matchIncludeExcludeAndMetadataRules() {
        ScriptManager.Script s = ScriptManager.parse(script("R", "match https://*.site.com/a/*",
                "include http://plain.org/*", "include /\\.cn\\//", "exclude *://*/a/private*"));
        assertTrue(ScriptManager.applies(s, "https://site.com/a/b"));
        assertTrue(ScriptManager.applies(s, "https://x.y.site.com/a/b?q=1"));
        assertFalse(ScriptManager.applies(s, "http://site.com/a/b"));
        assertFalse(ScriptManager.applies(s, "https://badsite.com/a/b"));
        assertFalse(ScriptManager.applies(s, "https://site.com/b"));
        assertTrue(ScriptManager.applies(s, "http://plain.org/x/y"));
        assertTrue(ScriptManager.applies(s, "https://shop.cn/"));
        assertFalse(ScriptManager.applies(s, "https://site.com/a/private/1"));
        assertTrue(ScriptManager.matches("<all_urls>", "file:///x.html"));
        assertNull(ScriptManager.parse("console.log(1)"));
        assertNull(ScriptManager.parse("// ==UserScript==\n// @version 1\n// ==/UserScript==\n"));
    }

    @Test public void reinstallingKeepsOneEntryAndItsSwitch() {
        ScriptManager m = new ScriptManager();
        m.load(org.robolectric.RuntimeEnvironment.getApplication(), prefs);
        ScriptManager.Script a = m.importScript("a.js", script("Same", "namespace n", "version 1", "match *://*/*"));
        prefs.setEnabled(a.id, false);
        ScriptManager.Script b = m.importScript("b.js", script("Same", "namespace n", "version 2", "match *://*/*"));
        assertEquals(1, m.all().size());
        assertEquals("2", m.all().get(0).version);
        assertEquals("", m.buildJs("https://x.com/", false));
        prefs.setEnabled(b.id, true);
        ScriptManager again = new ScriptManager();
        again.load(org.robolectric.RuntimeEnvironment.getApplication(), prefs);
        assertTrue(again.buildJs("https://x.com/", false).contains("Same ran"));
    }
}
