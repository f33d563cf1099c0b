package app.vision;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

/**
 * Detects rectangular regions of black in a binary image.
 *
 * <p>This class attempts to locate the four corners of a region of
 * black within a white image or subregion. It searches iteratively
 * outward from an initial seed region until boundaries are
 * established.</p>
 *
 * <p>The returned corner points are offset by one pixel from the
 * detected corners.</p>
 */
public final class BlackRectangleLocator {

    private final BitMatrix image;

    private final int height;
    private final int width;

    private final int left;
    private final int right;
    private final int top;
    private final int bottom;

    /**
     * Creates a detector using the default seed area (10px region
     * around center of image).
     *
     * @param image binary image to scan
     * @throws NotFoundException If seed area lies outside image bounds
     */
    public BlackRectangleLocator(BitMatrix image) throws NotFoundException {
        // Default seed is 10 wide around the centre: a 100x80 image gives left 45, right 55, top
        // 35, bottom 45.
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    /**
     * Creates a detector with a custom seed rectangle.
     *
     * The seed region defines the starting area that is expanded until
     * surrounding black is no longer detected.
     *
     * @param image search image
     * @param initSize width/height of seed region
     * @param x center x coordinate
     * @param y center y coordinate
     *
     * @throws NotFoundException If seed region is outside image bounds
     */
    public BlackRectangleLocator(BitMatrix image, int initSize, int x, int y)
            throws NotFoundException {

        this.image = image;

        height = image.getHeight();
        width = image.getWidth();

        // Uses integer half, and both edges are inclusive, so initSize 10 spans 11 pixels and
        // initSize 9 spans 9.
        left = x - (initSize / 2);
        right = x + (initSize / 2);
        top = y - (initSize / 2);
        bottom = y + (initSize / 2);

        // Right and bottom are used as inclusive coordinates, so they must lie strictly inside the
        // image.
        if (top < 0 || left < 0 || bottom >= height || right >= width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * Offsets each corner by one pixel; the direction depends on which
     * half of the image the bottom-right corner lies in.
     */
    private ResultPoint[] expandCorners(ResultPoint bottomRight,
                                       ResultPoint bottomLeft,
                                       ResultPoint topRight,
                                       ResultPoint topLeft) {

        float bReX = bottomRight.getX();
        float bReY = bottomRight.getY();

        float bLeX = bottomLeft.getX();
        float bLeY = bottomLeft.getY();

        float tReX = topRight.getX();
        float tReY = topRight.getY();

        float tLeX = topLeft.getX();
        float tLeY = topLeft.getY();

        // Returned order is topLeft, bottomLeft, topRight, bottomRight in both branches; only the
        // offset signs depend on which half bottomRight lies in.
        if (bReX < width / 2.0f) {

            return new ResultPoint[] {
                    new ResultPoint(tLeX - 1, tLeY + 1),
                    new ResultPoint(bLeX + 1, bLeY + 1),
                    new ResultPoint(tReX - 1, tReY - 1),
                    new ResultPoint(bReX + 1, bReY - 1),
            };

        } else {

            return new ResultPoint[] {
                    new ResultPoint(tLeX + 1, tLeY + 1),
                    new ResultPoint(bLeX + 1, bLeY - 1),
                    new ResultPoint(tReX - 1, tReY + 1),
                    new ResultPoint(bReX - 1, bReY - 1),
            };
        }
    }

    /**
     * Checks whether black pixel exists between coordinates
     * along a horizontal or vertical axis.
     */
    private boolean hasBlackInRange(int begin,
                                    int end,
                                    int fixedCoord,
                                    boolean alongSide) {

        // True scans a row at y = fixedCoord, false scans a column at x = fixedCoord; both ends
        // are inclusive.
        if (alongSide) {

            for (int x = begin; x <= end; x++) {

                if (image.get(x, fixedCoord)) {
                    return true;
                }
            }

        } else {

            for (int y = begin; y <= end; y++) {

                if (image.get(fixedCoord, y)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Scans along a line segment to find a black pixel.
     *
     * Used to locate corners once rough boundaries are known.
     */
    private ResultPoint findBlackPointOnLine(float bottomRightX,
                                            float bottomLeftY,
                                            float topRightX,
                                            float topLeftY) {

        // One sample per pixel of rounded segment length: a step of 3 in detect gives length
        // sqrt(18), about 4.24, so 4 samples.
        int step = GeometryUtils.round(GeometryUtils.distance(
                bottomRightX, bottomLeftY,
                topRightX, topLeftY
        ));

        float stepX = (topRightX - bottomRightX) / step;
        float stepY = (topLeftY - bottomLeftY) / step;

        // The first point is sampled but the end point never is, because i stays below step.
        for (int i = 0; i < step; i++) {

            int x = GeometryUtils.round(bottomRightX + (i * stepX));
            int y = GeometryUtils.round(bottomLeftY + (i * stepY));

            if (image.get(x, y)) {
                return new ResultPoint(x, y);
            }
        }

        return null;
    }

    /**
     * Executes rectangle detection.
     *
     * The algorithm expands the seed rectangle outward until
     * no black pixels are found on its borders.
     *
     * @return corner points offset by one pixel
     * @throws NotFoundException if rectangle cannot be located
     */
    public ResultPoint[] detect() throws NotFoundException {

        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;

        boolean notFound = false;

        boolean sizeExceeded;
        boolean alariedMoved = true;

        boolean aRight = false;
        boolean aBottom = false;
        boolean aLeft = false;
        boolean aTop = false;

        // Repeats while any side moved, since widening one side lengthens the spans the other
        // sides scan and can expose more black.
        while (alariedMoved) {

            alariedMoved = false;

            sizeExceeded = true;

            // Before black is first seen, the edge advances through white; afterwards it advances
            // only while the edge still touches black.
            while ((sizeExceeded || !aRight) && right < width) {

                sizeExceeded = hasBlackInRange(top, bottom, right, false);

                if (sizeExceeded) {

                    aRight = true;
                    right++;
                    alariedMoved = true;

                } else if (!aRight) {
                    right++;
                }
            }

            // Reaching the image border means no white margin encloses the region, so detection
            // fails.
            if (right >= width) {
                notFound = true;
                break;
            }

            sizeExceeded = true;

            // Sides are grown in the order right, bottom, left, top, each scanning with the bounds
            // already updated by the previous one.
            while ((sizeExceeded || !aBottom) && bottom < height) {

                sizeExceeded = hasBlackInRange(left, right, bottom, true);

                if (sizeExceeded) {

                    aBottom = true;
                    bottom++;
                    alariedMoved = true;

                } else if (!aBottom) {
                    bottom++;
                }
            }

            if (bottom >= height) {
                notFound = true;
                break;
            }

            sizeExceeded = true;

            while ((sizeExceeded || !aLeft) && left >= 0) {

                sizeExceeded = hasBlackInRange(top, bottom, left, false);

                if (sizeExceeded) {

                    aLeft = true;
                    left--;
                    alariedMoved = true;

                } else if (!aLeft) {
                    left--;
                }
            }

            if (left < 0) {
                notFound = true;
                break;
            }

            sizeExceeded = true;

            while ((sizeExceeded || !aTop) && top >= 0) {

                sizeExceeded = hasBlackInRange(left, right, top, true);

                if (sizeExceeded) {

                    aTop = true;
                    top--;
                    alariedMoved = true;

                } else if (!aTop) {
                    top--;
                }
            }

            if (top < 0) {
                notFound = true;
                break;
            }
        }

        if (notFound) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint bottomRight = null;
        ResultPoint bottomLeft = null;
        ResultPoint topRight = null;
        ResultPoint topLeft = null;

        // Bounds how far the corner probes may reach; it is taken from the width only.
        int diagonalSize = right - left;

        int step = 1;

        // Probes diagonals of growing length cutting across the corner; step 1 runs from (left,
        // bottom-1) towards (left+1, bottom), and the first black hit becomes the corner.
        while (bottomLeft == null && step < diagonalSize) {

            bottomLeft = findBlackPointOnLine(
                    left, bottom - step,
                    left + step, bottom
            );

            step++;
        }

        if (bottomLeft == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        step = 1;

        while (topLeft == null && step < diagonalSize) {

            topLeft = findBlackPointOnLine(
                    left, top + step,
                    left + step, top
            );

            step++;
        }

        if (topLeft == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        step = 1;

        while (topRight == null && step < diagonalSize) {

            topRight = findBlackPointOnLine(
                    right, top + step,
                    right - step, top
            );

            step++;
        }

        if (topRight == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        step = 1;

        while (bottomRight == null && step < diagonalSize) {

            bottomRight = findBlackPointOnLine(
                    right, bottom - step,
                    right - step, bottom
            );

            step++;
        }

        if (bottomRight == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        // Argument order must match the expandCorners parameters, which differs from the returned
        // order.
        return expandCorners(bottomRight, bottomLeft, topRight, topLeft);
    }
}
