/*
 * Base for scene objects, plus a set of shared helpers. Each instance has a bit-flag state word
 * and a position. render converts that position with GameScreen's coordinate conversion and then
 * calls the overridable paintAt hook. The static helpers cover 24.8 fixed point conversion,
 * bounded random numbers, box overlap tests, an integer square root, colour blending and cubic
 * easing. Subclasses give their hit size in whole pixels, and it is converted to fixed point for
 * the centre calculations. The random source, width, height and easing scale are static and shared
 * by all objects; the easing scale is computed in the static initializer.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameObject {

    public int state;

    public int x;

    public int y;

    public static Random random = new Random();

    public static int defaultColor = 0xffffff;

    public static int width;

    public static int height;

    public static Atlas activeGame;

    private static int sineScale;

    /**
     * Ignores id and level and forwards only amount to GameScreen.advanceProgress.
     */
    public void onEvent(int id, int level, int amount) {
        GameScreen.advanceProgress(amount);
    }

    public GameObject() {
        state = 0;
        x = 0;
        y = 0;
    }

    public void update() { }

    public void render(Graphics g) {
        paintAt(g, GameScreen.toScreenX(x), GameScreen.toScreenY(y));
    }

    /** Draws at the given screen coordinates; does nothing by default. */
    public void paintAt(Graphics g, int screenX, int screenY) { }

    /** Extra drawing pass; does nothing by default. */
    public void renderHud(Graphics g) { }

    public int getForegroundColor() {
        return defaultColor;
    }

    /** The colour the scene's area is cleared with; black by default. */
    public int getBackgroundColor() {
        return 0;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * True only when every bit in flags is set, so checkFlag(0) is always true.
     */
    public final boolean checkFlag( int flags ) {
        if ((state & flags) == flags)
            return true;
        else
            return false;
    }

    /**
     * Every bit of flags must be set and no bit of excluded. For example, state 0b0110 with flags
     * 0b0010 passes when excluded is 0b1000 and fails when excluded is 0b0100.
     */
    public final boolean testFlags( int flags, int excluded ) {
        if (((state & flags) == flags) && ((state & excluded) == 0))
            return true;
        else
            return false;
    }

    public final boolean checkAnyFlag( int flags ) {
        if ((state & flags) != 0)
            return true;
        else
            return false;
    }

    public final void setFlag( int flags, boolean on ) {
        if (on)
            state |= flags;
        else
            state &= ~flags;
    }

    /**
     * Setting happens before clearing, so a bit that is in both set and clear ends up cleared.
     */
    public final void toggleFlags( int set, int clear ) {
        state |= set;
        state &= ~clear;
    }

    public void clearFlags() {
        state = 0;
    }

    /**
     * Centre in fixed point. A 16 pixel hit width becomes 4096, which is halved to 2048, i.e. 8
     * pixels right of x.
     */
    public final int getCenterX() {
        return x + (getFixedHitWidth() >> 1);
    }

    public final int getCenterY() {
        return y + (getFixedHitHeight() >> 1);
    }

    public int getHitWidth() {
        return 0;
    }

    public int getHitHeight() {
        return 0;
    }

    public int getFixedHitHeight() {
        return toFixed(getHitHeight());
    }

    public int getFixedHitWidth() {
        return toFixed(getHitWidth());
    }

    /** Converts a 24.8 fixed point value to whole pixels. */
    public static final int toPixels( int fixedValue ) {
        return fixedValue >> 8;
    }

    /** Converts whole pixels to 24.8 fixed point. */
    public static final int toFixed( int intValue ) {
        return intValue << 8;
    }

    /**
     * Inclusive at both ends: random(2, 5) takes |n| % 4 + 2, giving 2 to 5.
     */
    public static final int random( int min, int max ) {
        return wrapRange(random.nextInt(), min, max);
    }

    public static final int wrapRange( int value, int min, int max ) {
        if (value < 0)
            value = -value;
        // The pre-increment of max makes the span include max itself.
        return (value % (++max - min)) + min;
    }

    /**
     * Uses strict comparisons, so boxes that only share an edge do not intersect.
     */
    public static final boolean intersects ( int ax1, int ay1, int ax2, int ay2,
            int bx1, int by1, int bx2, int by2 ) {
        return (ax1 < bx2) && (ax2 > bx1) && (ay1 < by2) && (ay2 > by1);
    }

    /**
     * Integer Newton iteration on value << 16, so the result is the root scaled by 256; sqrt(4)
     * returns 512. The loop stops once the next estimate no longer decreases, and an input of 0
     * returns 0.
     */
    public static final long sqrt( long value ) {
        long square = value << 16;
        long root = square;

        for (long next = (root + 1) >> 1; next < root; next = (root + square / root) >> 1) {
            root = next;
        }

        return root;
    }

    /**
     * localAlpha out of 256 weights color1 and the remainder weights color2. So 256 returns
     * color1, 0 returns color2 and 128 averages each channel; the >>> 8 removes the 256 scale from
     * each sum.
     */
    public static final int mixColors( int color1, int color2, int localAlpha ) {
        int inverseAlpha = 256 - localAlpha;
        int newRed = (((color1 >>> 16) & 0xFF) * localAlpha) +
            (((color2 >>> 16) & 0xFF) * inverseAlpha);
        int newGrn = (((color1 >>> 8) & 0xFF) * localAlpha) +
            (((color2 >>> 8) & 0xFF) * inverseAlpha);
        int newBlue = (((color1 ) & 0xFF) * localAlpha) +
            (((color2 )& 0xFF) * inverseAlpha);
        return  (((newRed >>> 8) << 16) |
                ((newGrn >>> 8) << 8) |
                ((newBlue >>> 8) ));
    }

    /**
     * Linear interpolation between two RGB colors on the 0xRRGGBB int format.
     * @param a    source color (returned when t = 0)
     * @param b    target color (returned when t = 256)
     * @param t    blend factor in 8.8 fixed point: 0..256, where 256 = b, 0 = a.
     * @return     intermediate color; bit-exact endpoints at t=0 and t=256.
     */
    public static final int blendColor(int a, int b, int t) {
        if (t <= 0) return a;
        if (t >= 256) return b;
        int ar = (a & 0xFF0000) >>> 16;
        int ag = (a & 0xFF00) >>> 8;
        int ab = (a & 0xFF);
        int br = (b & 0xFF0000) >>> 16;
        int bg = (b & 0xFF00) >>> 8;
        int bb = (b & 0xFF);
        int dr = br - ar;
        int dg = bg - ag;
        int db = bb - ab;
        int tr = ar + ((dr * t) >>> 8);
        int tg = ag + ((dg * t) >>> 8);
        int tb = ab + ((db * t) >>> 8);
        return ((tr & 0xFF) << 16) | ((tg & 0xFF) << 8) | (tb & 0xFF);
    }

    /**
     * Computes the cubic a²/4 − 42·a³/65536, which is close in shape to 3t²−2t³. It is divided by
     * sineScale so that 256 maps back to 256; an input of 128 gives 2752 / 22 = 125.
     */
    public static final int easeInOut( int angle ) {
        long squared = angle * angle;

        long curve = ((-42 * angle * squared) >> 16) + ((64L * squared) >> 8);

        return (int) (curve / sineScale);
    }

    /** Eases 0..256 to 0..256, fast at the start and slow at the end; exact at both ends. */
    public static final int easeOut( int t ) {
        return 256 - (((256 - t) * (256 - t)) >> 8);
    }

    /**
     * Runs the easeInOut cubic twice, feeding the first eased result back in as the input; 256
     * still maps to 256.
     */
    public static final int approxSineLong( long angle ) {
        long squared = angle * angle;

        long curve = ((-42L * angle * squared) >> 16) + ((64L * squared) >> 8);

        curve /= sineScale;

        return (int) ((((-42L * curve * (curve * curve)) >> 16) + ((64L * (curve * curve)) >> 8)) / sineScale);
    }

    /**
     * Treats [0],[1] as a corner and [4],[5] as half extents, so [0]+[4] is a centre. box1 is
     * tested as if moved by deltaX, deltaY. Uses <=, so touching edges count as overlap, unlike
     * intersects.
     */
    public static final boolean boxesOverlap( int[] box1, int deltaX, int deltaY,
            int[] box2 ) {
        return (Math.abs((box2[0] + box2[4]) -
                    (box1[0] + box1[4] + deltaX)) <= (box1[4] + box2[4])) &&
            (Math.abs((box2[1] + box2[5]) -
                      (box1[1] + box1[5] + deltaY)) <= (box1[5] + box2[5]));
    }

    static {
        // sineScale is set to 256 first so the next call does not divide by zero. easeInOut(256)
        // then gives 5632 / 256 = 22, and that becomes the divisor that makes easeInOut(256)
        // return 256.
        sineScale = 256;
        sineScale = easeInOut(256);
    }

}
