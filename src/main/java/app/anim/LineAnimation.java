/*
 * A line drawn around its own midpoint whose stroke alpha fades as the animation runs. The
 * constructor stores the midpoint in center and each end as a vector from that midpoint, and draw
 * paints those vectors unchanged. The line therefore appears at its original place only when the
 * canvas origin sits at center. applyTransformation interpolates alpha between the two bounds, and
 * fadeBetween replaces those bounds before starting.
 */
package app.anim;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.Random;

public class LineAnimation extends Animation {
    public PointF center;
    public float offset;

    private final Paint paint = new Paint();
    private PointF startVector;
    private PointF endVector;
    private float startAlpha = 1.0f;
    private float endAlpha = 0.4f;

    public LineAnimation(int lineLength, PointF start, PointF end, int color, int lineWidth) {
        center = new PointF((start.x + end.x) / 2, (start.y + end.y) / 2);
        startVector = new PointF(start.x - center.x, start.y - center.y);
        endVector = new PointF(end.x - center.x, end.y - center.y);
        setColor(color);
        setStrokeWidth(lineWidth);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void draw(Canvas canvas) {
        canvas.drawLine(startVector.x, startVector.y, endVector.x, endVector.y, paint);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Linear step from startAlpha to endAlpha: with the defaults 1.0 and 0.4, a time of 0.5
        // gives 0.7, which setAlpha turns into 178.
        setAlpha(((endAlpha - startAlpha) * interpolatedTime) + startAlpha);
    }

    public void randomizeOffset(int lineLengthHalf) {
        // nextInt(h) returns 0 to h-1, so offset lands in 1..h, for example h=10 gives 1..10; a
        // non-positive h makes nextInt throw.
        offset = -new Random().nextInt(lineLengthHalf) + lineLengthHalf;
    }

    public void setAlpha(float alpha) {
        // The fraction is scaled onto Paint's 0-255 range and truncated, for example 0.4 gives
        // 102.
        paint.setAlpha((int) (alpha * 255));
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setStrokeWidth(int lineWidth) {
        paint.setStrokeWidth(lineWidth);
    }

    public void fadeBetween(float startAlpha, float endAlpha) {
        this.startAlpha = startAlpha;
        this.endAlpha = endAlpha;
        // The bounds are set before start so the first frame already reads the new values.
        super.start();
    }
}
