/*
 * Maps animation time to two parabolic arcs, with zero output everywhere else.
 */
package device;

import android.view.animation.Interpolator;

/**
 * Bouncing interpolator for animations.
 */
public class BounceInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        // Bounce interpolator implementation
        if (t < 0.25f) {
            // Peaks at 0.6 when t is 0.125, and gives 0 at t 0 and at t 0.25.
            return 0.6f + (float) Math.pow(t - 0.125, 2.0) * -38.4f;
        } else if (t >= 0.5f && t < 0.75f) {
            return 0.3f + (float) Math.pow(t - 0.625, 2.0) * -19.2f;
        } else {
            return 0;
        }
    }
}
