/*
 * Opens the launcher through Screens.launch, gives its window focus and idles so delayed work
 * runs, then walks the decor view twice: once to print labelled visible views, once to draw it
 * into a PNG. The qualifiers fix a landscape 780dp by 360dp screen at xhdpi.
 */
package org.ellelor.android.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric as the home screen does: the manifest's launcher intent opens
 * its activity, whose window then gets focus. Prints what the screen shows and writes a picture of
 * it to target/launcher.png. Not part of the test run: README.md gives the command that starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
public class StartApp {
    @Test public void start() throws IOException {
        ActivityController<? extends MainActivity> launcher = Screens.launch();
        // Without focus the launcher shows no toast, as LauncherTest checks, so this picture would
        // miss it.
        launcher.windowFocusChanged(true);
        Screens.idle(1500);
        View root = launcher.get().getWindow().getDecorView();
        print(root, "");
        // At xhdpi's 2x density the qualifiers make 1560 by 720 pixels; a zero size from layout
        // would make createBitmap throw. NATIVE graphics mode is what lets draw put real pixels in
        // the bitmap.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and the stream throws if target does not
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            // PNG is lossless, so Android ignores the quality 100.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: target/launcher.png");
    }

    private static void print(View view, String indent) {
        // Skips invisible and gone views along with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Any TextView, even one with empty text, yields a quoted string, so every visible
        // TextView is printed; other views print only with a content description.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!text.isEmpty() || view.getContentDescription() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + text
                    + (view.getContentDescription() == null ? "" : " [" + view.getContentDescription() + "]")
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
