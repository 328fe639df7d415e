package com.alnenex.signalwatchface;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;
import android.view.WindowInsets;

import com.alnenex.common.SignalSettings;
import com.alnenex.common.watchface.SignalWidgetTimer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the watch's part for the tests and the start example: makes the face's engine and drives
 * it as the system would; reads the frames it draws.
 */
final class FaceHost {
    static final int SIZE = 400;
    /** Settings fields, in SignalSettings' packed order, with their defaults. */
    static final String[] DEFAULTS = {"Analog", "0", "-1", "-1", "-11892224", "0.99", "10", "false",
            "1320", "420", "true", "true", "false", "false", "0", "Minute#0#-1&Minute@60"};

    private FaceHost() {
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A packed settings string: the defaults with the given fields (index, value, ...) changed. */
    static String settings(Object... changes) {
        String[] fields = DEFAULTS.clone();
        for (int ind = 0; ind < changes.length; ind += 2) fields[(Integer) changes[ind]] = String.valueOf(changes[ind + 1]);
        return String.join(";", fields);
    }

    static CanvasWatchFaceService.Engine start(boolean round) {
        SignalWatchFace service = Robolectric.buildService(SignalWatchFace.class).create().get();
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onPropertiesChanged(new Bundle());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, SIZE, SIZE);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        engine.onVisibilityChanged(true);
        idle();
        return engine;
    }

    /** The mode the face draws in now. */
    static SignalSettings.WatchFaceMode mode(CanvasWatchFaceService.Engine engine) {
        return ((SignalWidgetTimer.TimerDisplay) engine).getWatchFaceMode();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap frame(CanvasWatchFaceService.Engine engine) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        engine.onDraw(new Canvas(bitmap), new Rect(0, 0, SIZE, SIZE));
        return bitmap;
    }

    /** Draws the preview view at the size a layout gives it. */
    static Bitmap drawPreview(WatchfacePreview preview) {
        int size = preview.getResources().getDimensionPixelSize(R.dimen.watchface_preview_size);
        int spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        preview.measure(spec, spec);
        preview.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The point at an angle (0 at 12 o'clock) and a radius given for a face of radius 160. */
    private static int[] point(double angle, double radius) {
        double scaled = radius * SIZE / 320;
        return new int[]{(int) Math.round(SIZE / 2 + scaled * Math.sin(Math.toRadians(angle))),
                (int) Math.round(SIZE / 2 - scaled * Math.cos(Math.toRadians(angle)))};
    }

    static void tap(CanvasWatchFaceService.Engine engine, double angle, double radius) {
        int[] point = point(angle, radius);
        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, point[0], point[1], 0);
        idle();
    }

    /** Makes the local time hour:minute:00 from now on, through the default time zone. */
    static void localTime(int hour, int minute) {
        long day = 24L * 60 * 60 * 1000;
        long offset = Math.floorMod(hour * 3600000L + minute * 60000L - System.currentTimeMillis() % day, day);
        if (offset > day / 2) offset -= day;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    static void timeZoneChanged() {
        context().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
    }

    static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    static boolean bluish(int pixel) {
        return Color.blue(pixel) > Color.red(pixel) + 16 && Color.blue(pixel) > Color.green(pixel) + 8;
    }

    static boolean greenish(int pixel) {
        return Color.green(pixel) > Color.red(pixel) + 16 && Color.green(pixel) > Color.blue(pixel) + 16;
    }

    static boolean dark(int pixel) {
        return Color.red(pixel) < 24 && Color.green(pixel) < 24 && Color.blue(pixel) < 24;
    }

    interface PixelTest {
        boolean test(int pixel);
    }

    static int count(Bitmap bitmap, PixelTest test) {
        int found = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (test.test(bitmap.getPixel(x, y))) found++;
            }
        }
        return found;
    }

    /** The square around a widget, at an angle and a 160-face radius, as a bitmap of its own. */
    static Bitmap around(Bitmap frame, double angle, double radius, int half) {
        int[] point = point(angle, radius);
        return Bitmap.createBitmap(frame, point[0] - half, point[1] - half, 2 * half, 2 * half);
    }

    static void defaultSettings() {
        SignalSettings.fillSettingsFromString(settings());
    }

    /** Default settings, and no local receivers left from an earlier test's faces. */
    static void reset() {
        defaultSettings();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
