package app.vision;

/**
 * Geometry utility helpers for vision recognition logic.
 *
 * Responsibilities:
 * <ul>
 *   <li>Distance calculation between points</li>
 *   <li>Rounding operations</li>
 *   <li>Summation helper</li>
 * </ul>
 */
public final class GeometryUtils {

    /**
     * Calculates Euclidean distance between two points.
     */
    public static float distance(float x1, float y1, float x2, float y2) {

        // Squaring in double keeps the sum precise until the single cast back to float.
        double dx = x1 - x2;
        double dy = y1 - y2;

        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Calculates Euclidean distance between two integer points.
     */
    public static float distance(int x1, int y1, int x2, int y2) {

        double dx = x1 - x2;
        double dy = y1 - y2;

        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Rounds float to nearest integer, halves away from zero.
     */
    public static int round(float value) {

        // Shifting by 0.5 toward the sign and then truncating toward zero rounds halves outward:
        // 2.5 gives 3, -2.5 gives -3.
        return (int) (value < 0.0f ? value - 0.5f : value + 0.5f);
    }

    /**
     * Sums all values of the array.
     */
    public static int sum(int[] values) {

        // An empty array yields 0.
        int total = 0;

        for (int v : values) {
            total += v;
        }

        return total;
    }
}
