/*
 * A single JUnit test builds MainActivity through Robolectric's full lifecycle and renders its
 * window into a PNG. savePng gives the decor view a fixed 480 by 800 pixel size, draws it into an
 * ARGB bitmap and writes it out. The NATIVE graphics mode makes the canvas hold drawn pixels.
 */
package com.welvolor.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches MainActivity in Robolectric as Android would and writes its screen to
 * target/screen.png. Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        savePng(activity, new File("target/screen.png"));
    }

    public static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        // No real screen lays out this window, so exact measure and layout give it the same 480 by
        // 800 size that the bitmap has.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
