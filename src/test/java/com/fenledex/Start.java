package com.fenledex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** 启动器（不是测试）：在 Robolectric 中启动 MainActivity，打印当前标签页网址，截图写到 target/screen.png。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout box = act.findViewById(R.id.webContainer);
        for (int i = 0; i < box.getChildCount(); i++)
            if (box.getChildAt(i).getVisibility() == View.VISIBLE)
                System.out.println("当前标签页：" + ((WebView) box.getChildAt(i)).getUrl() + "（共 " + box.getChildCount() + " 个标签页）");
        View dv = act.getWindow().getDecorView();
        dv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        dv.layout(0, 0, 1080, 1920);
        Bitmap bm = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        dv.draw(new Canvas(bm));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bm.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("截图：target/screen.png");
    }
}
