/*
 * Draws a rounded level bar whose filled width and colour come from the ratio of a current value
 * to a maximum. The setters store the values, and onDraw paints the track and then the fill on
 * every frame.
 */
package com.dralario.pwdcheck.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A level bar: a grey track filled from the left in proportion to current / max, red below a
 * third, orange below two thirds, green above.
 */
public class SpringProgressView extends View {
    private float maxCount = 100;
    private float currentCount;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SpringProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This neither redraws nor re-clamps the current value, so set the maximum before calling
     * setCurrentCount.
     */
    public void setMaxCount(float maxCount) {
        this.maxCount = maxCount;
    }

    public void setCurrentCount(float currentCount) {
        // Values above the maximum are capped, so the fill never grows past the track width.
        this.currentCount = Math.min(currentCount, maxCount);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of half the height gives fully round ends.
        float radius = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
        // Example: a current value of 50 with a maximum of 100 gives 0.5. That is not below 2/3,
        // so the fill takes the middle colour and covers half the width.
        float section = currentCount / maxCount;
        paint.setColor(section < 1 / 3f ? Color.RED : section < 2 / 3f ? Color.rgb(255, 152, 0) : Color.rgb(76, 175, 80));
        canvas.drawRoundRect(0, 0, getWidth() * section, getHeight(), radius, radius, paint);
    }
}
