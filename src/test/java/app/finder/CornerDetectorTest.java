/*
 * Checks CornerDetector on synthetic BitMatrix images: locateCorners must find four points
 * bounding a filled square to within a pixel and a half, and NotFoundException must come from
 * locateCorners on a blank image and from the constructor itself for the second set of arguments.
 */
package app.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

public class CornerDetectorTest {

    @Test
    public void locatesTheCornersOfABlackSquare() throws Exception {
        BitMatrix image = new BitMatrix(40, 40);
        // setRegion(left 10, top 12, width 20, height 16) sets x 10 to 29 and y 12 to 27, which
        // are the expected bounds checked below.
        image.setRegion(10, 12, 20, 16);
        ResultPoint[] corners = new CornerDetector(image, 10, 20, 20).locateCorners();
        assertEquals(4, corners.length);
        float minX = 40, maxX = 0, minY = 40, maxY = 0;
        for (ResultPoint corner : corners) {
            minX = Math.min(minX, corner.getX());
            maxX = Math.max(maxX, corner.getX());
            minY = Math.min(minY, corner.getY());
            maxY = Math.max(maxY, corner.getY());
        }
        assertEquals(10, minX, 1.5);
        assertEquals(29, maxX, 1.5);
        assertEquals(12, minY, 1.5);
        assertEquals(27, maxY, 1.5);
    }

    @Test
    public void failsWithoutACodeOrOutsideTheImage() {
        assertThrows(NotFoundException.class,
                () -> new CornerDetector(new BitMatrix(40, 40), 10, 20, 20).locateCorners());
        assertThrows(NotFoundException.class, () -> new CornerDetector(new BitMatrix(40, 40), 10, 3, 20));
    }
}
