package com.zalromex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): runs the app from its launcher against the stand-in server and
 * reports what the screen shows: its texts, and a picture in target/start.png. With
 * -Dstart.session=empty it starts as a first launch; by default as the seed data's registered user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppRun app = new AppRun();
        if (!"empty".equals(System.getProperty("start.session"))) app.signedIn();
        app.launch();
        app.settle(() -> false, 8000);
        System.out.println("Screen: " + app.current.getClass().getSimpleName());
        for (String text : app.texts()) System.out.println("  " + text);
        View root = app.current.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }
}
