/*
 * Draws a squircle outline, a shape between a circle and a square set by squareFactor, around a
 * center given to setCenter. calcX and calcY give a point's offset from the center for an angle
 * and a radius. When radiusMax is positive, getX and getY serve those offsets from a cache that
 * fills one radius at a time. getArcPath joins such points into a Path for the draw methods, and
 * getAngle maps a touch point back to an angle. Angles are in degrees, with 0 at the top, growing
 * clockwise on screen.
 */
package com.alnenex.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;

@SuppressWarnings("ConstantConditions")
public class Squircle {
	private int mRadiusMax;
	private float mSquareFactor;
	private PointF[][] points;		//для хранения предрасчитанных значений угловых координат
	/**
	 * Null until setCenter is called. draw, drawArc, drawSector, getAngle and the getArcPath
	 * overloads without a center all read it, so setCenter must come first.
	 */
	private Point mCenter=null;
													
	public Squircle(float squareFactor, int radiusMax) {
		mRadiusMax=radiusMax;
		mSquareFactor=squareFactor;

		if (mRadiusMax > 0) {
			points = new PointF[360][mRadiusMax+1];
		}
	}
										
	//при изменении значения squareFactor или radiusMax сбрасываем кэшированные значения
	public void refreshCachedValues(float squareFactor, int radiusMax){
		mRadiusMax=radiusMax;
		mSquareFactor =squareFactor;

		if (mRadiusMax>0){
			points = new PointF[360][mRadiusMax+1];
		}
	}
	
	/**
	 * Fills one radius column at every whole-degree angle, so after one miss in getX or getY both
	 * axes are served from the cache. The radius must lie in 0..mRadiusMax, and the cache must
	 * exist.
	 */
	public void refreshCachedValues(int radius){
		for (int angle = 0; angle < 360; angle++) {
			points[angle][radius] = new PointF();
			points[angle][radius].x=calcX(angle, mSquareFactor, radius);
			points[angle][radius].y=calcY(angle, mSquareFactor, radius);
		}		
	}

	public void setCenter(final float x, final float y){
		if (mCenter==null){
			mCenter=new Point();
		}
		mCenter.set((int) x, (int) y);
	}
	
	
	public float getSquareFactor(){
		return mSquareFactor;
	}
	
	public int getProportionBase(){
		return mCenter==null ? 160 : mCenter.x;
	}
	

													
	public void draw(Canvas canvas, float radius, float step, Paint paint) {
		drawArc(canvas, radius, 0, 360, step, paint);
	}

	public void drawSector(Canvas canvas, float rInner, float rOuter, float angStart, float angStop, Paint paint){
	    float delta;
	    float maxAlpha = 180;
	    // With rInner 10 and rOuter 20, halfWidth is 5. Rings 10 and 20 get delta 0 and alpha 75,
	    // and ring 15 gets delta 1 and alpha 255.
	    float halfWidth = (rOuter - rInner)/2;
	    float r=rInner;

	    while (r<=rOuter){
			delta=1-Math.abs(halfWidth-(r-rInner))/halfWidth;
			paint.setAlpha((int) (maxAlpha * delta) + 75);
			drawArc(canvas, r, angStart, angStop, 1, paint);
			r++;
		}
	}

	public void drawArc(Canvas canvas, float radius, float angStart, float angStop, float step, Paint paint) {
		canvas.drawPath(getArcPath(radius,angStart,angStop,step), paint);
	}

	public Path getArcPath(float radius, float angStart, float angStop, float step) {
		return getArcPath(radius, angStart, angStop, step, true);
	}
	public Path getArcPath(float radius, float angStart, float angStop, float step, boolean clockwise) {
		return getArcPath(mCenter.x, mCenter.y, radius, angStart, angStop, step, clockwise);
	}

	public Path getArcPath(float centerX, float centerY, float radius, float angStart, float angStop, float step, boolean clockwise) {
		Path res = new Path();
		float ang = angStart;
		boolean done=false;

		if (angStart==0){
			res.moveTo(centerX, centerY-radius);
		} else {
			res.moveTo(getX(angStart, radius)+centerX, getY(angStart, radius)+centerY);
		}
		ang+=step;	//пропустим начальные точки т.к. они только что составили новый путь

		// For a wrapping arc such as 300 to 60 with step 10, the first loop adds 310..350, then
		// turns 360 into 0 and stops. The top point is added, and the loop below runs from 0 to
		// 60.
		if (angStart>angStop && clockwise){		//переход через 360
			while (!done) {
				if (ang>=359){
					done=true; ang=0;
				}

				float x = getX(ang, radius); float y = getY(ang, radius);
				res.lineTo(x + centerX, y + centerY);
				ang+=step;
			}
			ang=0;res.lineTo(centerX, centerY-radius);
			done=false;
		}

		// The point that first reaches or passes angStop is still added, so from 0 to 60 with step
		// 25 the last vertex is at 75. A negative step stops at or below angStop.
		while (!done) {
			if ((step>0 && ang>=angStop) || (step<0 && ang<=angStop)){done=true;}
			if (ang==360){
				ang=0;
			}

			float x = getX(ang, radius); float y = getY(ang, radius);
			res.lineTo(x + centerX, y + centerY);
			ang+=step;
		}
		return res;
	}

	public float getX(float angle, float radius) {
		int intAngle=Math.round(angle);
		if (intAngle<0) intAngle+=360; intAngle%=360;
		if (mRadiusMax<=0){
			return calcX(angle, mSquareFactor, radius);
		} else {
			int radInt=Math.round(radius);
			if (radInt>=mRadiusMax) radInt=mRadiusMax;
			if (points[intAngle][radInt]==null) refreshCachedValues(radInt);
			return points[intAngle][radInt].x;
		}
	}

	public float getY(float angle, float radius) {
		int intAngle=Math.round(angle);
		if (intAngle<0) intAngle+=360; intAngle%=360;
		if (mRadiusMax<=0){
			return calcY(angle, mSquareFactor, radius);
		} else {
			int radInt=Math.round(radius);
			if (radInt>=mRadiusMax) radInt=mRadiusMax;
			if (points[intAngle][radInt]==null) refreshCachedValues(radInt);
			return points[intAngle][radInt].y;
		}
	}

	/**
	 * Clamps the touch point into the view and narrows the angle range by horizontal zone, then by
	 * vertical zone. It returns the first angle whose point on the outer threshold rings lies
	 * within 1.5 px on both axes, or -1. For example, with a 320x320 view, center (160,160),
	 * threshold 20 and a touch at (300,50), the right half gives 0..181 and the upper half cuts it
	 * to 0..91.
	 */
	public int getAngle(float width, float height, int threshold, float x, float y){
		int angStart, angStop, angle = -1;

		if (x<=0) x=1; if (x>=width) x=width-1;
		if (y<=0) y=1; if (y>=height) y=height-1;

		if (x<threshold){
			angStart =219; angStop =321;
		} else if (x<mCenter.x){
			angStart =179; angStop =360;
		} else if (x>width-threshold){
			angStart =39; angStop =141;
		} else {
			angStart =0; angStop =181;
		}						

		if (y<threshold){
			if (angStart>=179 && angStart<309) angStart =309; if (angStop<=181 && angStop>51) angStop =51;
		} else if (y<mCenter.y){
			if (angStart>180 && angStart<269) angStart =269; if (angStop<=181 && angStop>91) angStop =91;
		} else if (y>height-threshold){
			if (angStart<129) angStart =129; if (angStop>230) angStop =230;
		} else {
			if (angStart<89) angStart =89; if (angStop>271) angStop =271;
		}							

		//сначала проверим 0 градусов
		if (Math.abs(x-mCenter.x)<=3 && angStop==360){
			for (int radius=135; radius<mRadiusMax; radius++){
				if (Math.abs(x-mCenter.x-getX(0f, radius))<=1.5 && Math.abs(y-mCenter.y-getY(0f, radius))<=1.5){
					return 0;
				}
			}
		}
		//не 0 градусов
		for (int radius=mRadiusMax-threshold; radius<mRadiusMax; radius++){
			for (int angle1=angStart; angle1<angStop; angle1++){
				if (Math.abs(x-mCenter.x-getX(angle1, radius))<=1.5 && Math.abs(y-mCenter.y-getY(angle1, radius))<=1.5){
					return angle1;
				}
			}
		}

		return angle;
	}

	private float calcX(final float angle, final float squareFactor, final float radius) {
		float res = radius;
		float a, t;
		if (angle==90 || angle==270){
			res=radius;
		} else if (angle==0 || angle==180){
			res=0;
		} else {
			t = (float) Math.tan(Math.toRadians(angle - 90));					//от оси X
			a = (float) Math.pow(t, 2);

			// This is the smaller root for x of x² + y² − (s²/r²)x²y² = r² along the ray y = t·x.
			// With s = 1 and |t| < 1 it reduces to ±r, the side of a square.
			res = (float) (radius*(Math.sqrt(-Math.sqrt(Math.pow(t, 4)-4*Math.pow(squareFactor, 2)*a+2*a+1)+a+1))/(Math.sqrt(2)*squareFactor*t));
		}
		//в четвертях 0-90 и 270-360 меняем знак
		if (angle>=0 && angle<90){
			res=-res;
		} else if (angle>=90 && angle<270){
			//знак не меняется
		} else {
			res=-res;
		}
		return res;
	}

	private float calcY(final float angle, final float squareFactor, final float radius){
		float res = radius, a, t;
		if (angle==90 || angle==270){
			res=0;
		} else if (angle==0 || angle==180){
			res=radius;
		} else {
			t = (float) Math.tan(Math.toRadians(angle - 90));		//от оси X
			a = (float) Math.pow(t, 2);
			res = (float) (radius*(Math.sqrt(-Math.sqrt(Math.pow(t, 4)-4*Math.pow(squareFactor, 2)*a+2*a+1)+a+1))/(Math.sqrt(2)*squareFactor));
		}
		//в четвертях 0-90 и 270-360 меняем знак
		if (angle>=0 && angle<90){
			res=-res;
		} else if (angle>=90 && angle<270){
			//знак не меняется
		} else {
			res=-res;
		}
		return res;
	}

}
