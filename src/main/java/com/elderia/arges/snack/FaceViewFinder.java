/*
 * Paints a translucent white layer over the whole view except an oval cut from the rectangle given
 * to setFinderWindow. The path and the color are read and written under a lock on path. Only
 * setBackgroundColor asks for a redraw.
 */
package com.elderia.arges.snack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 人脸识别区域框控件, 在椭圆形取景框以外的区域绘制半透明背景.
 */
public class FaceViewFinder extends View {
    /* 反白填充区域色彩 */
    public static final int COLOR_DIM      = Color.argb(51, 255, 255, 255);
    /**
     * This color is more opaque than COLOR_DIM: alpha 119 against 51 out of 255.
     */
    public static final int COLOR_BRIGHT   = Color.argb(119, 255, 255, 255);

    private final Path path = new Path();
    private int backgroundColor = COLOR_DIM;

    public FaceViewFinder(Context context) {
        super(context);
    }

    public FaceViewFinder(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public int getBackgroundColor() {
        synchronized (path) {
            return backgroundColor;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (path) {
            // XOR with the current clip keeps the area inside the view but outside the oval.
            canvas.clipPath(path, Region.Op.XOR);
            canvas.drawColor(backgroundColor);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        synchronized (path) {
            backgroundColor = color;
        }
        invalidate();
    }

    /**
     * This does not invalidate the view, so the new oval appears on the next redraw, such as the
     * one after setBackgroundColor.
     */
    public void setFinderWindow(Rect rect) {
        synchronized (path) {
            path.reset();
            path.addOval(new RectF(rect), Path.Direction.CW);
        }
    }
}
