/*
 * Places a round tap target on the watchface, with a bright form and an optional dim form, each
 * centred at a point the squircle gives for one angle and two radii. The constructor works out the
 * centres, frame paths and square tap boxes once; refreshFramePath rebuilds only the paths. The
 * draw methods pick the bright or dim form, and subclasses override skipDraw, draw and
 * processTapAction. Design sizes are scaled by the proportion base over 160. drawSymbol and the
 * subclasses change the caller's shared Paint objects and the text offset, then set them back
 * after drawing.
 */
package com.alnenex.common.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.alnenex.common.Squircle;

/*
 * Base Signal watchface micro-widget
 *
 * Subclasses override drawing and tap handling.
 */

public class SignalWidget {

    private Point mCenterBright;      // bright center
    private float mSizeDim;           // dim radius
    private Point mCenterDim;         // dim center
    private Path mPathBright;         // bright path
    private Path mPathDim;            // dim path
    private int mProportionBase;      // round / square sizing multiply base
    private float mSizeBright;        // bright radius
    /**
     * A square of side twice the size around the centre rather than the path's shape, so taps near
     * its corners also count.
     */
    private Rect mAreaBright;         // bounding box for bright taps
    private Rect mAreaDim;            // bounding box for dim taps
    /**
     * True only when both radius2 and size2 are positive; otherwise the dim centre, path and box
     * stay null.
     */
    private boolean mDisplayDim;      // do we display dim things, used for no dim case
    /**
     * Added to the text baseline in pixels; negative values raise the text.
     */
    private int mTextOffset;            // allow small offset in render of text, e.g. adjust for emoji
    private String mIdleText;           // symbol drawn by default

    private boolean mIdleTextDim;


    private float mSquareFactor;        // cached from the squircle

    public SignalWidget(Squircle squircle, float xCenter, float yCenter, float angleSweep, float radius1, float size1,
                        float radius2, float size2) {

        mSizeBright = size1;
        mSizeDim = size2;
        mProportionBase = squircle.getProportionBase();

        // The squircle's offset for angleSweep and radius1 is added to the given centre, and the
        // int cast then truncates the result toward zero.
        mCenterBright = new Point((int)(xCenter + squircle.getX(angleSweep, radius1)), (int)(yCenter + squircle.getY(angleSweep, radius1)));
        mPathBright = squircle.getArcPath(mCenterBright.x, mCenterBright.y, size1, 0, 360, 1, true);
        // Each edge is rounded separately; for centre (100,50) and size1 20.5 the box is
        // (80,30)-(121,71), since Math.round(120.5) is 121.
        mAreaBright = new Rect(Math.round(mCenterBright.x - size1), Math.round(mCenterBright.y - size1), Math.round(mCenterBright.x + size1), Math.round(mCenterBright.y + size1));

        mDisplayDim = false;
        if (radius2 > 0 && size2 > 0) {
            mDisplayDim = true;
            mCenterDim = new Point((int)(xCenter + squircle.getX(angleSweep, radius2)), (int)(yCenter + squircle.getY(angleSweep, radius2)));
            mPathDim = squircle.getArcPath(mCenterDim.x, mCenterDim.y, size2, 0, 360, 1, true);
            mAreaDim = new Rect(Math.round(mCenterDim.x - size2), Math.round(mCenterDim.y - size2), Math.round(mCenterDim.x + size2), Math.round(mCenterDim.y + size2));
        }

        mTextOffset = 0; // no text offset
        mIdleText = null; // no idle text by default
        mIdleTextDim = false; // don't show the idle text in dim mode by default

        mSquareFactor = squircle.getSquareFactor();
    }

    /**
     * Rebuilds the paths and square factor from a new squircle while keeping the centres and tap
     * boxes; the dim path is rebuilt only when a dim centre exists.
     */
    public void refreshFramePath(Squircle squircle) {
        mPathBright = squircle.getArcPath(mCenterBright.x, mCenterBright.y, mSizeBright, 0, 360, 1, true);
        if (mCenterDim != null) mPathDim = squircle.getArcPath(mCenterDim.x, mCenterDim.y, mSizeDim, 0, 360, 1, true);
        mSquareFactor = squircle.getSquareFactor();
    }

    public float getSquareFactor()  {
        return mSquareFactor;
    }

    public Point getCenterBright()  {
        return mCenterBright;
    }

    public boolean isPressed(boolean bright, float xPos, float yPos) {
        boolean pressed = false;
        if (bright) {
            // Rect.contains takes the left and top edges but not the right and bottom, after
            // rounding the touch point to whole pixels.
            pressed = mAreaBright.contains(Math.round(xPos), Math.round(yPos));
        }
        else {
            pressed = mAreaDim.contains(Math.round(xPos), Math.round(yPos));
        }
        return pressed;
    }

    public boolean processTapAction(Context context, boolean bright, float xPos, float yPos) {
        // Returns false, meaning the tap was not handled; subclasses return true when the tap
        // falls in their box.
        return false;
    }

    // by default, show all normal items
    public boolean skipDraw()   {
        return false;
    }

    public void draw(Canvas canvas, boolean bright, Paint paintText, Paint paintOutline) {
        // by default, will draw an idle symbol if one is present, overridable for other cases
        if (skipDraw() || mIdleText == null || mIdleText.isEmpty()) return;
        drawIdleText(canvas, bright, paintText, paintOutline);
    }

    // frame background as well as bright/dim frame line
    public void drawFrame(Canvas canvas, boolean bright, Bitmap centerBackground, Paint paintFill, Paint paintFrame, Paint paintOutline) {
        // The dim frame is drawn only when the constructor built a dim path.
        if (skipDraw()) return;
        if (bright) drawFrameBright(canvas, centerBackground, paintFill, paintFrame, paintOutline);
        else if (mDisplayDim) drawFrameDim(canvas, paintFill, paintFrame);
    }

    /**
     * Fills the bright path only; unlike the five-argument form, this one checks skipDraw itself.
     */
    public void drawFrameBright(Canvas canvas, Paint paintFill) {
        if (skipDraw()) return;
        canvas.drawPath(mPathBright, paintFill);
    }

    /**
     * The layers go fill, then watermark, then frame, then outline, so each later stroke sits on
     * top of the earlier ones.
     */
    public void drawFrameBright(Canvas canvas, Bitmap centerBitmap, Paint paintFill, Paint paintFrame, Paint paintOutline) {
        // draw the fill
        canvas.drawPath(mPathBright, paintFill);
        // draw the background
        if (centerBitmap != null)   {
            // A copy is used so that the alpha of 90 out of 255 does not change the caller's frame
            // paint.
            Paint watermarkPaint = new Paint(paintFrame);
            watermarkPaint.setAlpha(90);
            // Integer division centres the bitmap; a 41-pixel width gives a left edge of centre
            // minus 20.
            canvas.drawBitmap(centerBitmap, mCenterBright.x - centerBitmap.getWidth() / 2,
                    mCenterBright.y - centerBitmap.getHeight() / 2, watermarkPaint);
        }
        // draw the frame
        canvas.drawPath(mPathBright, paintFrame);
        // draw the border/outline
        canvas.drawPath(mPathBright, paintOutline);
    }

    /**
     * Needs mPathDim to be set, which drawFrame ensures by checking mDisplayDim; no outline is
     * drawn in this form.
     */
    public void drawFrameDim(Canvas canvas, Paint paintFill, Paint paintFrame) {
        canvas.drawPath(mPathDim, paintFill);
        canvas.drawPath(mPathDim, paintFrame);
    }

    public void drawText(Canvas canvas, boolean bright, String text, Paint paintText, Paint paintOutline) {
        if (skipDraw()) return;
        if (bright) drawTextBright(canvas, text, paintText, paintOutline);
        else if (mDisplayDim) drawTextDim(canvas, text, paintText);
    }

    public void drawTextBright(Canvas canvas, String text, Paint paintText, Paint paintOutline) {
        Rect valueBounds = new Rect();
        paintText.getTextBounds(text, 0, text.length(), valueBounds);
        // Puts the baseline half the text's height below the centre plus the offset, so the glyphs
        // sit about the centre: with a centre y of 100, a height of 30 and an offset of -11, the
        // baseline is at 104.
        float valueY = mCenterBright.y + valueBounds.height() / 2 + mTextOffset;
        canvas.drawText(text, mCenterBright.x, valueY, paintText);
        // The outline is drawn after the fill text so its stroke shows on top.
        canvas.drawText(text, mCenterBright.x, valueY, paintOutline);
    }

    public void drawTextDim(Canvas canvas, String text, Paint paint) {
        Rect valueBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), valueBounds);
        canvas.drawText(text, mCenterDim.x, mCenterDim.y + valueBounds.height()/2 + mTextOffset, paint);
    }

    public float getPropFloat(float value) {
        // Scales a design value by mProportionBase/160: with a base of 320, the value 54 becomes
        // 108.
        return (mProportionBase * value) / 160.0F;
    }

    public int getPropInt(float value) {
        // Rounds half up, so with a base of 200 the value -11 gives -13.75 and then -14.
        return Math.round(getPropFloat(value));
    }

    public void setTextOffset(int offset)   {
        mTextOffset = offset;
    }

    public void setIdleText(String idleText)    {
        mIdleText = idleText;
    }

    public void setIdleTextDim(boolean idleTextDim)    {
        mIdleTextDim = idleTextDim;
    }

    public void drawIdleText(Canvas canvas, boolean bright, Paint paintText, Paint paintOutline)    {
        // In bright mode the idle symbol is always drawn; in dim mode only when mIdleTextDim is
        // set. The opacity is 72 out of 255.
        if (bright || mIdleTextDim) drawSymbol(canvas, bright, mIdleText, 48 + 24, paintText, paintOutline);
    }

    public void drawSymbol(Canvas canvas, boolean bright, String text, int opacity, Paint paintText, Paint paintOutline) {
        if (skipDraw()) return;
        if (bright) {
            // Only bright mode forces a text size; dim mode uses whatever size the paint already
            // has.
            paintText.setTextSize(getPropFloat(54));
            // A default lift is applied only when no offset is set, so a nonzero offset already in
            // place is kept for this draw.
            if (mTextOffset == 0) setTextOffset(getPropInt(-11));
        } else {
            if (mTextOffset == 0) setTextOffset(getPropInt(-6));
        }
        // The outline paint gets the fill's size so both strokes line up.
        paintOutline.setTextSize(paintText.getTextSize());
        paintText.setAlpha(opacity);
        drawText(canvas, bright, text, paintText, paintOutline);

        // The offset goes back to 0 and the alpha to fully opaque, so text drawn afterwards with
        // the shared paints starts from defaults.
        setTextOffset(0);
        paintText.setAlpha(255);
    }
}
