/*
 * Stand-in for the wearable support library's CanvasWatchFaceService, which no registry here
 * serves. It plays the watch's system for the face: only the members that the project's face
 * calls or overrides, enough for its code to run as on a watch.
 */
package android.support.wearable.watchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class CanvasWatchFaceService extends WallpaperService {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final int TAP_TYPE_TAP = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface TapType {
    }

    @Override
    public abstract Engine onCreateEngine();

    public class Engine extends WallpaperService.Engine {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private boolean mInAmbientMode;
        private boolean mDrawPosted;
        private Bitmap mSurface;

        /**
         * Draws one frame, as the watch does after invalidate(), on a canvas of the surface's size.
         */
        private final Runnable mDrawFrame = new Runnable() {
            @Override
            public void run() {
                mDrawPosted = false;
                if (mSurface != null) {
                    onDraw(new Canvas(mSurface), new Rect(0, 0, mSurface.getWidth(), mSurface.getHeight()));
                }
            }
        };

        /**
         * The watch's system UI would follow the style; there is none here.
         */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mInAmbientMode = inAmbientMode;
        }

        @Override
        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mSurface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void onTapCommand(@TapType int tapType, int x, int y, long eventTime) {
        }

        /**
         * Asks for a redraw: one onDraw call is posted to the main looper.
         */
        public void invalidate() {
            if (!mDrawPosted) {
                mDrawPosted = true;
                mHandler.post(mDrawFrame);
            }
        }
    }
}
