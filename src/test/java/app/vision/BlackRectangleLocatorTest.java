/*
 * Checks BlackRectangleLocator against ZXing's WhiteRectangleDetector on one filled square, and
 * that construction alone throws NotFoundException for the arguments 10, 2 and 50.
 */
package app.vision;

import static org.junit.Assert.assertEquals;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.WhiteRectangleDetector;
import org.junit.Test;

public class BlackRectangleLocatorTest {

    @Test
    public void findsCornersOfBlackSquare() throws Exception {
        BitMatrix image = new BitMatrix(100, 100);
        // setRegion(left, top, width, height) sets pixels 30 to 69 on both axes.
        image.setRegion(30, 30, 40, 40);

        ResultPoint[] corners = new BlackRectangleLocator(image).detect();
        ResultPoint[] expected = new WhiteRectangleDetector(image).detect();

        assertEquals(4, corners.length);
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], corners[i]);
            // A tolerance of 21 around 50 accepts 29 to 71, which covers the square's edges.
            assertEquals(50, corners[i].getX(), 21);
            assertEquals(50, corners[i].getY(), 21);
        }
    }

    @Test(expected = NotFoundException.class)
    public void seedOutsideImageIsRefused() throws Exception {
        new BlackRectangleLocator(new BitMatrix(100, 100), 10, 2, 50);
    }
}
