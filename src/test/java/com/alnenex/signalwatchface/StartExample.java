package com.alnenex.signalwatchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the apps as their hosts would (the watch's system, the phone's launcher) and writes what
 * they show to target/start/. Not part of the test run: mvn test -Dtest=StartExample#METHOD.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    /** The watch face, round and square: one interactive and one ambient frame each. */
    @Test
    public void watchFace() throws IOException {
        for (boolean round : new boolean[]{true, false}) {
            CanvasWatchFaceService.Engine engine = FaceHost.start(round);
            String shape = round ? "round" : "square";
            write(FaceHost.frame(engine), "watchface-" + shape + "-interactive.png");
            engine.onAmbientModeChanged(true);
            write(FaceHost.frame(engine), "watchface-" + shape + "-ambient.png");
        }
    }

    /** The watch's interval picker, as the face's configuration action opens it. */
    @Test
    public void config() throws IOException {
        write(window(Robolectric.buildActivity(SignalWatchfaceConfig.class).setup().get().getWindow().getDecorView()),
                "config.png");
    }

    /** The phone's interval editor, its launcher screen. */
    @Test
    public void constructor() throws IOException {
        write(window(Robolectric.buildActivity(TimeIntervalConstructor.class).setup().get().getWindow().getDecorView()),
                "constructor.png");
    }

    /** The face preview view, measured and drawn as a layout would. */
    @Test
    public void preview() throws IOException {
        write(FaceHost.drawPreview(new WatchfacePreview(RuntimeEnvironment.getApplication())), "preview.png");
    }

    private static Bitmap window(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void write(Bitmap bitmap, String name) throws IOException {
        File file = new File("target/start", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath());
    }
}
