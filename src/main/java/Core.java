import java.awt.Color;
import java.awt.Graphics;
import java.util.Random;

/**
 * What every part shares: the drawing target, the fixed frame time, and the integer maths the
 * units use. Angles run in fullCircle steps, counter-clockwise from +x with y up, and sin and cos
 * give 256 for 1.0.
 */
final class Core
{
    static Graphics graphics;
    static final int frameTime = 50;
    static int frameCounter;
    static final int fullCircle = 256;
    // Results of the last bezier call, in the units of its points.
    static int curveX;
    static int curveY;
    private static final Random generator = new Random();
    
    static int abs(final int value) {
        return value < 0 ? -value : value;
    }
    
    static int max(final int first, final int second) {
        return first > second ? first : second;
    }
    
    /**
     * max is exclusive; an empty range gives min.
     */
    static int random(final int min, final int max) {
        if (max <= min) {
            return min;
        }
        // The bound given to nextInt is always positive here, as the check above requires.
        return min + generator.nextInt(max - min);
    }
    
    static int sin(final int angle) {
        // A quarter turn is 64, so sin(64) gives 256 and sin(128) gives 0.
        return (int)Math.round(Math.sin(angle * 2 * Math.PI / fullCircle) * 256);
    }
    
    static int cos(final int angle) {
        return (int)Math.round(Math.cos(angle * 2 * Math.PI / fullCircle) * 256);
    }
    
    static int atan2(final int x, final int y) {
        // Takes x before y, the reverse of Math.atan2; negative results wrap, so straight down (0,
        // -1) gives 192.
        final int angle = (int)Math.round(Math.atan2(y, x) * fullCircle / (2 * Math.PI));
        return (angle % fullCircle + fullCircle) % fullCircle;
    }
    
    static int toAngle(final int degrees) {
        // Truncates: 90 gives 64, 1 gives 0.
        return degrees * fullCircle / 360;
    }
    
    static void setColor(final int argb) {
        graphics.setColor(new Color(argb, true));
    }
    
    /**
     * Quadratic curve through (x0, y0) and (x2, y2) pulled toward (x1, y1); t runs from 0 to 256.
     */
    static void bezier(final int x0, final int y0, final int x1, final int y1, final int x2, final int y2, final int t) {
        final int rest = 256 - t;
        // The three weights sum to 65536, which the shift divides out; through 0, 256, 0 at t =
        // 128 the result is 128. Each point is multiplied by up to 65536, so coordinates beyond
        // ±32767 overflow an int.
        curveX = (rest * rest * x0 + 2 * rest * t * x1 + t * t * x2) >> 16;
        curveY = (rest * rest * y0 + 2 * rest * t * y1 + t * t * y2) >> 16;
    }
}
