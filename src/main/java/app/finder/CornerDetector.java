package app.finder;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

/**
 * <p>Finds the four corners of a code around a given center point by growing a rectangle
 * until its borders no longer contain black points.</p>
 *
 */
public final class CornerDetector {

    /**
     * Bounds of the starting square, inclusive on all four sides. The constructor guarantees they
     * lie inside the image, and locateCorners only changes local copies.
     */
    private final BitMatrix matrix;
    private final int imageHeight;
    private final int imageWidth;
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;

    /**
     * Creates an instance of this class.
     *
     * @param matrix the image to detect from
     * @param sizeOfSquareInPixels the size of the initial search square in pixels
     * @param centerX the center's x position
     * @param centerY the center's y position
     * @throws NotFoundException thrown if the initial square lies outside the image
     */
    public CornerDetector(BitMatrix matrix, int sizeOfSquareInPixels, int centerX, int centerY)
            throws NotFoundException {
        this.matrix = matrix;
        imageHeight = matrix.getHeight();
        imageWidth = matrix.getWidth();
        // Integer halving makes the square odd-sized: a size of 9 or 10 both give halfSize 4, so
        // the square spans center-4 to center+4, nine pixels.
        int halfSize = sizeOfSquareInPixels / 2;
        left = centerX - halfSize;
        right = centerX + halfSize;
        top = centerY - halfSize;
        bottom = centerY + halfSize;
        // A border equal to the height or width is already one pixel past the image, hence >=
        // rather than >.
        if (top < 0 || left < 0 || bottom >= imageHeight || right >= imageWidth) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * Locates the corners of the code.
     *
     * @return the corners of the code
     * @throws NotFoundException if the corners can't be found
     */
    public ResultPoint[] locateCorners() throws NotFoundException {
        // Local copies let every call start again from the same starting square.
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;

        // We have four variables indicating if a black point has been found on each side
        boolean leftChangeSize, rightChangeSize, topChangeSize, bottomChangeSize;
        leftChangeSize = rightChangeSize = topChangeSize = bottomChangeSize = false;

        // Set once any pass has found a black point on a border
        boolean foundOnBorder = false;
        // Set if a border left the image
        boolean sizeExceeded = false;

        // Whole passes repeat while any side grew. A larger rectangle lengthens the lines the
        // other sides scan, which may put new black points on them.
        boolean changeSize = true;
        while (changeSize) {
            changeSize = false;

            // Move the right border outwards until it no longer contains a black point
            boolean continueSearch = true;
            // Until this side has hit black once, it keeps stepping outward over all-white
            // columns. After that it stops at the first all-white column. The bound is checked
            // before scanLine, so no column outside the image is read.
            while ((continueSearch || !rightChangeSize) && right < imageWidth) {
                continueSearch = scanLine(top, bottom, right, false);
                if (continueSearch) {
                    right++;
                    rightChangeSize = true;
                    changeSize = true;
                } else {
                    if (!rightChangeSize) {
                        right++;
                    }
                }
            }
            // A side reaching the image edge skips the remaining sides and ends in
            // NotFoundException.
            if (right >= imageWidth) {
                sizeExceeded = true;
                break;
            }

            // Check the same for the bottom
            continueSearch = true;
            while ((continueSearch || !bottomChangeSize) && bottom < imageHeight) {
                // The row is scanned between the current left and the right border that was just
                // moved.
                continueSearch = scanLine(left, right, bottom, true);
                if (continueSearch) {
                    bottom++;
                    bottomChangeSize = true;
                    changeSize = true;
                } else {
                    if (!bottomChangeSize) {
                        bottom++;
                    }
                }
            }
            if (bottom >= imageHeight) {
                sizeExceeded = true;
                break;
            }

            // Check the same for the the left
            continueSearch = true;
            while ((continueSearch || !leftChangeSize) && left >= 0) {
                continueSearch = scanLine(top, bottom, left, false);
                if (continueSearch) {
                    left--;
                    leftChangeSize = true;
                    changeSize = true;
                } else {
                    if (!leftChangeSize) {
                        left--;
                    }
                }
            }
            if (left < 0) {
                sizeExceeded = true;
                break;
            }

            // Lastly check the top
            continueSearch = true;
            while ((continueSearch || !topChangeSize) && top >= 0) {
                continueSearch = scanLine(left, right, top, true);
                if (continueSearch) {
                    top--;
                    topChangeSize = true;
                    changeSize = true;
                } else {
                    if (!topChangeSize) {
                        top--;
                    }
                }
            }
            if (top < 0) {
                sizeExceeded = true;
                break;
            }

            // Growth in a pass means black was found on a border. The pass that grows nothing ends
            // the loop.
            if (changeSize) {
                foundOnBorder = true;
            }
        }

        // Fail if a border left the image or no black point was ever found on a border
        if (sizeExceeded || !foundOnBorder) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint topLeft = null;
        ResultPoint topRight = null;
        ResultPoint bottomLeft = null;
        ResultPoint bottomRight = null;

        // We now have the bounds of the image, but not yet the corners exactly. Find the exact 
        // corners on each of the four lines 
        int max = right - left;
        // For each distance i, walk the diagonal that cuts off the corner by i pixels in each
        // direction, so the first hit is the black point nearest the corner. For bottom-left with
        // i = 3 the line runs from (left, bottom-3) to (left+3, bottom). i stays below the
        // rectangle width.
        for (int i = 1; bottomLeft == null && i < max; i++) {
            bottomLeft = findBlackPointOnLine(left, bottom - i, left + i, bottom);
        }
        if (bottomLeft == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        for (int i = 1; topLeft == null && i < max; i++) {
            topLeft = findBlackPointOnLine(left, top + i, left + i, top);
        }
        if (topLeft == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        for (int i = 1; topRight == null && i < max; i++) {
            topRight = findBlackPointOnLine(right, top + i, right - i, top);
        }
        if (topRight == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        for (int i = 1; bottomRight == null && i < max; i++) {
            bottomRight = findBlackPointOnLine(right, bottom - i, right - i, bottom);
        }
        if (bottomRight == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        float x1 = bottomRight.getX();
        float y1 = bottomRight.getY();
        float x2 = bottomLeft.getX();
        float y2 = bottomLeft.getY();
        float x3 = topRight.getX();
        float y3 = topRight.getY();
        float x4 = topLeft.getX();
        float y4 = topLeft.getY();

        // The one-pixel nudges applied to each corner depend on whether the bottom-right hit lies
        // in the left half of the image. Both branches return top-left, bottom-left, top-right,
        // bottom-right in that order.
        if (x1 < imageWidth / 2.0f) {
            ResultPoint[] corners = new ResultPoint[4];
            corners[0] = new ResultPoint(x4 - 1, y4 + 1);
            corners[1] = new ResultPoint(x2 + 1, y2 + 1);
            corners[2] = new ResultPoint(x3 - 1, y3 - 1);
            corners[3] = new ResultPoint(x1 + 1, y1 - 1);
            return corners;
        } else {
            ResultPoint[] corners = new ResultPoint[4];
            corners[0] = new ResultPoint(x4 + 1, y4 + 1);
            corners[1] = new ResultPoint(x2 + 1, y2 - 1);
            corners[2] = new ResultPoint(x3 - 1, y3 + 1);
            corners[3] = new ResultPoint(x1 - 1, y1 - 1);
            return corners;
        }
    }

    /**
     * This returns true if the line contains a black point
     *
     * @param start the first position to check
     * @param end the last position to check
     * @param line the line to scan
     * @param scanHorizontally if true, we scan along the row {@code line}, otherwise along the
     *     column {@code line}
     * @return true if this line has a black point
     */
    private boolean scanLine(int start, int end, int line, boolean scanHorizontally) {
        // Both ends are inclusive. A horizontal scan walks row line, a vertical scan walks column
        // line.
        if (scanHorizontally) {
            for (int x = start; x <= end; x++) {
                if (matrix.get(x, line)) {
                    return true;
                }
            }
        } else {
            for (int y = start; y <= end; y++) {
                if (matrix.get(line, y)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Finds the first black point on a line
     *
     * @param x1 start x
     * @param y1 start y
     * @param x2 end x
     * @param y2 end y
     * @return the first black point or null if we didnt find one
     */
    private ResultPoint findBlackPointOnLine(float x1, float y1, float x2, float y2) {
        // The sample count is the rounded distance, and samples run from i = 0 to check-1, so the
        // end point itself is never tested. From (0, 7) to (3, 10) the distance is about 4.24,
        // giving 4 samples spaced 0.75 apart in x and y.
        int check = MathUtils.round(MathUtils.distance(x1, y1, x2, y2));
        float difX = (x2 - x1) / check;
        float difY = (y2 - y1) / check;

        for (int i = 0; i < check; i++) {
            int x = MathUtils.round(i * difX + x1);
            int y = MathUtils.round(i * difY + y1);
            if (matrix.get(x, y)) {
                return new ResultPoint(x, y);
            }
        }
        return null;
    }
}
