package com.fenledex;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends Drive {
    String server(String version) throws Exception {
        return serve(x -> reply(x, 200, "{\"version\":\"" + version + "\",\"url\":\"https://dl.example/yn.apk\",\"notes\":\"新功能\"}"));
    }

    @Test public void newerVersionShowsDialogOnLaunchAndDownloadOpensTheLink() throws Exception {
        prefs.setUpdateUrl(server("1.10.0") + "/update.json");
        start();
        until(() -> dialog() != null && dialog().isShowing());
        assertEquals("新功能", shadowOf(dialog()).getMessage().toString());
        assertNotNull(inDialog("发现新版本 v1.10.0"));
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://dl.example/yn.apk", it.getDataString());
    }

    @Test public void sameVersionFromMenuIsUpToDate() throws Exception {
        prefs.setUpdateUrl(server("1.2.0"));
        start();
        menu("检查更新");
        until(() -> "已是最新版本".equals(toast()));
        assertFalse(dialog().isShowing());
    }

    @Test public void noEndpointAsksForOneAndDeadEndpointFailsOnlyWhenAsked() throws Exception {
        start();
        menu("检查更新");
        assertEquals("请先在设置中填写更新地址", toast());
        String dead = server("9.9.9");
        stopServer();
        prefs.setUpdateUrl(dead);
        org.robolectric.shadows.ShadowToast.reset();
        start();
        Thread.sleep(300);
        until(() -> true);
        assertNull(toast());
        assertFalse(dialog().isShowing());
        menu("检查更新");
        until(() -> "检查更新失败".equals(toast()));
    }
}
