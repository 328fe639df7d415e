/*
 * Robolectric test, with native graphics, of the WatchfacePreview view. It draws the face from
 * reset settings and checks that paint sizes scale from the measured face. It then checks that a
 * new background setting and a new square factor each change the drawing.
 */
package com.alnenex.signalwatchface;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.alnenex.common.SignalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.alnenex.signalwatchface.FaceHost.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchfacePreviewTest {

    @Test
    public void drawsTheFaceAndFollowsBackgroundAndSquareFactor() {
        reset();
        WatchfacePreview preview = new WatchfacePreview(context());
        Bitmap first = drawPreview(preview);
        assertTrue(count(first, FaceHost::bluish) > 5000);
        // Sizes follow the measured face, whose base is 120, not the 160 it had before measuring.
        assertEquals(1.5f, ((Paint) field(preview, "mHandPaint")).getStrokeWidth(), 0.01);
        assertEquals(1.5f, ((Paint) field(preview, "mGaugePaint")).getStrokeWidth(), 0.01);
        // At that base the text size is 102, that is 0.85 × 120.
        assertEquals(102f, ((Paint) field(preview, "mNightTextPaint")).getTextSize(), 0.01);

        SignalSettings.fillSettingsFromString(settings(1, 1));
        // updateBackgroundImage applies key 1 set to 1, a green background.
        preview.updateBackgroundImage(context());
        Bitmap second = drawPreview(preview);
        assertTrue(count(second, FaceHost::greenish) > 5000);

        preview.updateSquareFactor(0.3f);
        assertFalse(second.sameAs(drawPreview(preview)));
    }
}
