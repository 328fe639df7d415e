package com.alnenex.signalwatchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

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

    private static Bitmap draw(WatchfacePreview preview) {
        int size = preview.getResources().getDimensionPixelSize(R.dimen.watchface_preview_size);
        int spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        preview.measure(spec, spec);
        preview.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void drawsTheFaceAndFollowsBackgroundAndSquareFactor() {
        resetSettings();
        WatchfacePreview preview = new WatchfacePreview(context());
        Bitmap first = draw(preview);
        assertTrue(count(first, FaceHost::bluish) > 5000);

        SignalSettings.fillSettingsFromString(settings(1, 1));
        preview.updateBackgroundImage(context());
        Bitmap second = draw(preview);
        assertTrue(count(second, FaceHost::greenish) > 5000);

        preview.updateSquareFactor(0.3f);
        assertFalse(second.sameAs(draw(preview)));
    }
}
