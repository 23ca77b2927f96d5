/*
 * Both public methods first reduce the value to its clamped share between min and max. The colour
 * method blends each RGB channel of the LOW and HIGH constants by that share, and the text method
 * picks white or black by whether the share passes the midpoint.
 */
package com.calvitra.terms;

/**
 * Heat-map colours for counts between a minimum and a maximum: a two-colour gradient from pale
 * yellow (low) to red (high), and the text colour that reads on it.
 */
public final class HeatMapHelper {

    private static final int[] LOW = {0xff, 0xf5, 0xc0};
    private static final int[] HIGH = {0xd7, 0x30, 0x27};

    private HeatMapHelper() {
    }

    /** The gradient colour ("#rrggbb") of the value; with reverse the low end is red instead. */
    public static String get2ColourGradiantColour(final int min, final int max, final int value, final boolean reverse) {
        final double share = share(min, max, value);
        final double t = reverse ? 1 - share : share;
        final StringBuilder colour = new StringBuilder("#");
        for (int i = 0; i < 3; i++) {
            // Each channel is blended linearly and written as two hex digits; at t=0.5 the red
            // channel is 255+(215−255)·0.5=235, giving "eb".
            colour.append(String.format("%02x", (int) Math.round(LOW[i] + (HIGH[i] - LOW[i]) * t)));
        }
        return colour.toString();
    }

    /** Black on the paler half of the gradient, white on the darker half. */
    public static String get2ColourTextColour(final int min, final int max, final int value, final boolean reverse) {
        final double share = share(min, max, value);
        // A share of exactly 0.5 still counts as pale and gets black text.
        return (reverse ? 1 - share : share) > 0.5 ? "#ffffff" : "#000000";
    }

    /** Where the value lies between min and max, from 0 to 1 (0 when they are equal). */
    private static double share(final int min, final int max, final int value) {
        // This also avoids a division by zero: with equal or inverted bounds every value gets the
        // low colour, or the high one when reversed.
        if (max <= min) {
            return 0;
        }
        // The share is clamped, so out-of-range values take the end colours; min 0, max 10 and
        // value 15 give 1.
        return Math.max(0, Math.min(1, (value - min) / (double) (max - min)));
    }
}
