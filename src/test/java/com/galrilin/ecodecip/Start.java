/*
 * One Robolectric test with native graphics drives the run: Platform starts the activity, print
 * walks the page's view tree, and the same page is then drawn into a bitmap and saved as a PNG.
 */
package com.galrilin.ecodecip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric (README: mvn -q test -Dtest=Start): opens the screen,
 * lets three seconds pass, prints its visible texts and writes target/ecodecip-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        Platform platform = new Platform();
        platform.idle(3000);
        View page = platform.activity.page;
        print(page);
        // The bitmap takes the page's laid-out width and height, so the page must already be laid
        // out; a zero size would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/ecodecip-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Écran : target/ecodecip-screen.png");
        platform.close();
    }

    static void print(View v) {
        // Returning before the recursion skips a hidden view together with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field that has a hint shows the hint in brackets instead, and edit fields
            // print indented by two spaces.
            String shown = t.getText().length() == 0 && t.getHint() != null ? "[" + t.getHint() + "]" : t.getText().toString();
            if (!shown.isEmpty()) System.out.println(v instanceof EditText ? "  " + shown : shown);
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
