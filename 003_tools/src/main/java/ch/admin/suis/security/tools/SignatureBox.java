package ch.admin.suis.security.tools;

import java.io.Serializable;

/**
 * Position and size of a visible signature in PDF units (1/72 inch), measured from the lower left
 * corner of the page.
 */
public class SignatureBox implements Serializable {

    private final int leftX;
    private final int bottomY;
    private final int width;
    private final int height;

    /**
     * The values are stored as given; the upper right corner is (leftX + width, bottomY + height),
     * e.g. 100, 50, 200, 80 gives 300, 130.
     */
    public SignatureBox(int leftX, int bottomY, int width, int height) {
        this.leftX = leftX;
        this.bottomY = bottomY;
        this.width = width;
        this.height = height;
    }

    public int getLeftX() {
        return leftX;
    }

    public int getBottomY() {
        return bottomY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
