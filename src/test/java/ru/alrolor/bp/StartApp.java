/*
 * Launches the app the way the launcher does and follows Main to the screen it opens, if it opens
 * one. It then renders that screen's window to target/start.png and prints which screen was drawn.
 * The 360x640dp xhdpi configuration gives a 720x1280 px window, and native graphics mode makes the
 * drawing produce real pixels.
 */
package ru.alrolor.bp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ru.alrolor.bp.activities.Main;

/**
 * The start command: BpApp from the manifest, Main from the launcher intent, then the screen Main
 * opens, drawn to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void launch() throws Exception {
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        // The started class is loaded by name from the intent; if Main started nothing, Main
        // itself is drawn.
        Activity shown = next == null ? main
                : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
        View root = shown.getWindow().getDecorView();
        // visible() attaches and lays out the window, so the decor view has a size here;
        // createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Shown: " + shown.getClass().getSimpleName() + ", picture: " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }
}
