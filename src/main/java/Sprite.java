import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An on-screen touch button: the left one is the left soft key's twin, the right one the right soft key's.
public final class Sprite {
    public static final int confirmType = 0;
    public static final int PAUSE = 0;
    public static final int RESUME = 0;
    public static final int RESTART = 0;
    public static final int backType = 1;
    public static final int SKIP = 1;
    public int type;
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;
    private final Image image;

    public Sprite(final int type, final Image image) {
        this.type = type;
        this.image = image;
    }

    public final void setPosition(final int width, final int height) {
        this.hitWidth = width;
        this.hitHeight = height;
    }

    // places the button inside the rectangle by a Graphics anchor
    public final void create(final int x, final int y, final int width, final int height, final int anchor) {
        this.hitX = DrawUtil.alignX(this.hitWidth, x, width, anchor);
        this.hitY = DrawUtil.alignY(this.hitHeight, y, height, anchor);
    }

    public final void paint(final Graphics graphics) {
        graphics.drawImage(this.image, this.hitX, this.hitY, 20);
    }

    // inserts delta empty places at index
    public static final Sprite[] resizeArray(final Sprite[] array, final int index, final int delta) {
        final Sprite[] result = new Sprite[array.length + delta];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index, result, index + delta, array.length - index);
        return result;
    }
}
