/*
 * Stand-in for the wearable support library's WatchFaceStyle, which no registry here serves: the
 * face's wishes to the watch's system UI (peek cards, status bar, taps). There is no such UI here,
 * so the builder takes them and the style carries nothing further.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    public static class Builder {
        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int peekMode) {
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            return this;
        }

        public Builder setShowUnreadCountIndicator(boolean show) {
            return this;
        }

        public Builder setShowSystemUiTime(boolean show) {
            return this;
        }

        public Builder setAcceptsTapEvents(boolean accepts) {
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle();
        }
    }
}
