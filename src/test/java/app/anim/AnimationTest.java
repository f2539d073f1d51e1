/*
 * Checks the line animation's geometry, fade and random offset range, the bounce interpolator's
 * curve, and the tablet cutoff at 600dp screen width. The line is built from two points and drawn
 * relative to their midpoint. Its fade is observed through the alpha of its paint field.
 */
package app.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import device.BounceInterpolator;
import device.TabletDetector;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class AnimationTest {
    /**
     * Reads the alpha of the animation's paint field by reflection.
     */
    private static int alpha(LineAnimation a) {
        return ((Paint) ReflectionHelpers.getField(a, "paint")).getAlpha();
    }

    @Test
    public void lineIsDrawnAroundTheOriginAndFades() {
        LineAnimation a = new LineAnimation(10, new PointF(0, 0), new PointF(10, 4), Color.RED, 2);
        // The center is the midpoint of (0,0) and (10,4), which is (5,2).
        assertEquals(5f, a.center.x, 0f);
        assertEquals(2f, a.center.y, 0f);
        Canvas canvas = new Canvas();
        a.draw(canvas);
        assertEquals(1, shadowOf(canvas).getLinePaintHistoryCount());
        // Drawing is relative to the center, so start (0,0) becomes (-5,-2) and end (10,4) becomes
        // (5,2).
        assertEquals(-5f, shadowOf(canvas).getDrawnLine(0).startX, 0f);
        assertEquals(2f, shadowOf(canvas).getDrawnLine(0).stopY, 0f);

        a.applyTransformation(0.5f, new Transformation());
        // The default fade at half progress gives 0.7 × 255 = 178.5, truncated to 178.
        assertEquals((int) (0.7f * 255), alpha(a));
        // After fadeBetween(0.2, 1), progress 0 maps to alpha 51 (0.2 × 255) and progress 1 maps
        // to 255.
        a.fadeBetween(0.2f, 1f);
        a.applyTransformation(0f, new Transformation());
        assertEquals((int) (0.2f * 255), alpha(a));
        a.applyTransformation(1f, new Transformation());
        assertEquals(255, alpha(a));
        for (int i = 0; i < 50; i++) {
            a.randomizeOffset(3);
            // Every one of fifty calls to randomizeOffset(3) must leave the offset within 1 to 3
            // inclusive.
            assertTrue(a.offset >= 1 && a.offset <= 3);
        }
    }

    @Test
    public void bounceHasTwoArcsAndZeroElsewhere() {
        BounceInterpolator b = new BounceInterpolator();
        assertEquals(0f, b.getInterpolation(0f), 1e-5f);
        // The first arc peaks at 0.6 at input 0.125 and the second at 0.3 at input 0.625. Inputs
        // 0.3 and 0.9 lie between or after the arcs and must give exactly zero.
        assertEquals(0.6f, b.getInterpolation(0.125f), 1e-5f);
        assertEquals(0.3f, b.getInterpolation(0.625f), 1e-5f);
        assertEquals(0f, b.getInterpolation(0.3f), 0f);
        assertEquals(0f, b.getInterpolation(0.9f), 0f);
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp")
    public void wideScreenIsATablet() {
        assertTrue(TabletDetector.isTablet(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(qualifiers = "w599dp-h900dp")
    public void narrowScreenIsNot() {
        assertFalse(TabletDetector.isTablet(RuntimeEnvironment.getApplication()));
    }
}
