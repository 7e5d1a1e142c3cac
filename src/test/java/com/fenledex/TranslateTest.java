package com.fenledex;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TranslateTest extends Drive {
    final List<String> hits = new CopyOnWriteArrayList<>();
    volatile boolean googleUp = true, memoryUp = true;

    /** 测试服务：两个通道各按自己的格式回答，译文带上通道标记。 */
    void channels() throws Exception {
        prefs.setTranslateHost(serve(x -> {
            String path = x.getRequestURI().getPath(), q = x.getRequestURI().getQuery().replaceAll(".*[?&]?q=([^&]*).*", "$1");
            hits.add(path);
            if (path.equals("/translate_a/single")) {
                if (googleUp) reply(x, 200, "[[[\"G:" + q + "\",\"" + q + "\",null,null,1]],null,\"en\"]");
                else reply(x, 500, "");
            } else reply(x, 200, memoryUp ? "{\"responseData\":{\"translatedText\":\"M:" + q + "\"},\"responseStatus\":200}"
                    : "{\"responseData\":{\"translatedText\":\"\"},\"responseStatus\":403}");
        }));
    }

    @Test public void selectionTranslationIsShownOnThePage() throws Exception {
        channels();
        start();
        bridge().requestTranslate("hello", 0);
        until(() -> js().contains("YN.showTranslation(\"G:hello\")"));
    }

    @Test public void wholePageTranslationAppliesEachBlock() throws Exception {
        channels();
        start();
        tap(R.id.btnTranslate);
        assertEquals("当前页面无需翻译", toast());
        visit("https://example.com/");
        tap(R.id.btnTranslate);
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("YN.translatePage()"));
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals("正在翻译 2 段文本…", toast());
        bridge().pageTexts("[\"one\",\"two\"]");
        until(() -> "已翻译 2 段".equals(toast()));
        assertTrue(js().contains("YN.applyTranslations([{\"i\":0,\"t\":\"G:one\"}])"));
        assertTrue(js().contains("YN.applyTranslations([{\"i\":1,\"t\":\"G:two\"}])"));
    }

    @Test public void chosenChannelAloneAutoFallsOverAllFailingSaysSo() throws Exception {
        channels();
        start();
        prefs.setTranslateProvider("mymemory");
        bridge().requestTranslate("a", 0);
        until(() -> js().contains("showTranslation(\"M:a\")"));
        assertFalse(hits.contains("/translate_a/single"));
        prefs.setTranslateProvider("auto");
        googleUp = false;
        bridge().requestTranslate("b", 0);
        until(() -> js().contains("showTranslation(\"M:b\")"));
        memoryUp = false;
        bridge().requestTranslate("c", 0);
        until(() -> js().contains("showTranslation(\"翻译失败，请检查网络\")"));
        bridge().pageTexts("[\"d\"]");
        until(() -> "翻译失败，请检查网络".equals(toast()));
    }
}
