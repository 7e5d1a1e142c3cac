package com.fenledex;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends Drive {

    @Test public void rowsChangePrefsAndTakeEffectOnReturn() {
        start();
        tap(R.id.btnSettings);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        View screen = s.getWindow().getDecorView();
        click((View) find(screen, "广告拦截").getParent());
        assertFalse(prefs.adblock());
        click((View) find(screen, "夜间模式").getParent());
        assertTrue(prefs.dark());
        click((View) find(screen, "搜索引擎").getParent());
        pick("必应");
        assertEquals("bing", prefs.engine());
        assertNotNull(find(screen, "必应"));
        click((View) find(screen, "翻译通道").getParent());
        pick("MyMemory 翻译");
        assertEquals("mymemory", prefs.translateProvider());
        click((View) find(screen, "主页壁纸").getParent());
        pick("壁纸 3");
        assertEquals(2, prefs.wallpaper());
        click((View) find(screen, "更新地址").getParent());
        first(dialog().getWindow().getDecorView(), EditText.class).setText("http://updates.example/u.json");
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("http://updates.example/u.json", prefs.updateUrl());

        android.webkit.WebView home = web();
        int reloads = shadowOf(home).getReloadInvocations();
        ctl.pause().resume();
        assertEquals(reloads + 1, shadowOf(home).getReloadInvocations());
        until(() -> ctl.get() != act);
        act = ctl.get();
        assertEquals(0xFF0D1015, ((ColorDrawable) act.findViewById(R.id.root).getBackground()).getColor());
        assertEquals("必应", ((TextView) act.findViewById(R.id.tvEngine)).getText().toString());
    }
}
