/*
 * Keeps an ordered list of images addressed by the index each one got when added. It draws them
 * through the MIDP Graphics object, either directly or through the DrawUtil helpers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank {
    public Image[] images;

    public ImageBank() {
        this.clear();
    }

    public final int getImageWidth(final int index) {
        return this.images[index].getWidth();
    }

    public final int getImageHeight(final int index) {
        return this.images[index].getHeight();
    }

    public final void clear() {
        this.images = new Image[0];
    }

    /**
     * Grows the array by one slot per call and copies the old entries, so the new image's index
     * equals the previous count. After clear() the indexes restart at 0.
     */
    public final void add(final Image image) {
        final int length = this.images.length;
        final Image[] images = this.images;
        this.images = new Image[length + 1];
        System.arraycopy(images, 0, this.images, 0, length);
        this.images[length] = image;
    }

    public final void drawImage(final Graphics graphics, final int index, final int x, final int y) {
        // Anchor 20 is TOP|LEFT in MIDP, so (x, y) is the image's top-left corner.
        graphics.drawImage(this.images[index], x, y, 20);
    }

    public final void drawImageEx(final Graphics graphics, final int index, final int x, final int y, final int mode) {
        DrawUtil.drawImageTransformed(graphics, this.images[index], x, y, mode);
    }

    public final void drawImageRegion(final Graphics graphics, final int index, final int left, final int top, final int width, final int height, final int transform, final int anchor) {
        DrawUtil.drawImageAligned(graphics, this.images[index], left, top, width, height, transform, anchor);
    }
}
