/*
 * Wraps a string into lines that fit the panel, keeps a vertical scroll offset in pixels, and
 * draws the visible part clipped to the panel. setText must run before update, since update reads
 * the line count; draw and isFinished tolerate the cleared state. For kind 2, draw itself advances
 * the scroll, so the scrolling speed follows the frame rate.
 */
import javax.microedition.lcdui.Graphics;

// A word-wrapped text panel. Kind 0 scrolls on up/down, kind 1 shows one line until a key is pressed,
// kind 2 scrolls up by itself and is finished once its text has passed.
public final class UiPanel {
    /**
     * Blank space on each side inside the panel; setText and draw both subtract it twice from the
     * width.
     */
    public int padding;
    /**
     * Passed unchanged as the last argument of every line's drawStringAligned call.
     */
    public int mode;
    private final int kind;
    private final int width;
    private final int height;
    private final int color;
    private final int outlineColor;
    private String[] lines;
    /**
     * Pixels the text is shifted up; negative values push it below the top edge.
     */
    private int scroll;
    private boolean finished;

    public UiPanel(final int kind, final int width, final int height, final int color, final int outlineColor, final int x, final int y) {
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.color = color;
        this.outlineColor = outlineColor;
        this.padding = 4;
        this.mode = 20;
    }

    public final void setText(final String text) {
        String[] wrapped = new String[0];
        final int lineWidth = this.width - (this.padding << 1);
        int start = 0;
        for (int i = 0; i <= text.length(); ++i) {
            // The i > start guard keeps at least one character per line, so a glyph wider than
            // lineWidth still advances instead of producing empty lines forever. Empty text yields
            // one empty line, and a trailing newline adds an empty last line.
            if (i == text.length() || text.charAt(i) == '\n' || (i > start && DrawUtil.measureText(text.substring(start, i + 1)) > lineWidth)) {
                final String[] grown = new String[wrapped.length + 1];
                System.arraycopy(wrapped, 0, grown, 0, wrapped.length);
                grown[wrapped.length] = text.substring(start, i);
                wrapped = grown;
                // A newline is consumed; a width break keeps character i as the first of the next
                // line.
                start = (i < text.length() && text.charAt(i) == '\n') ? i + 1 : i;
            }
        }
        this.lines = wrapped;
        // Kind 2 starts one panel height down, so the first line enters from the bottom edge.
        this.scroll = this.kind == 2 ? -this.height : 0;
        this.finished = false;
    }

    public final void update() {
        // Example: 10 lines of 12 px, padding 4, height 100 gives 120 + 8 - 100 = 28; short text
        // gives 0.
        final int maxScroll = Math.max(0, this.lines.length * DrawUtil.fontHeight + (this.padding << 1) - this.height);
        if (MainCanvas.isHeldOrPressed(4100)) {
            this.scroll = Math.max(0, this.scroll - 4);
        }
        if (MainCanvas.isHeldOrPressed(8448)) {
            this.scroll = Math.min(maxScroll, this.scroll + 4);
        }
    }

    public final void paint(final Graphics graphics, final int x, final int y) {
        this.draw(graphics, x, y);
    }

    public final void draw(final Graphics graphics, final int x, final int y) {
        if (this.lines == null) {
            return;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // clipRect intersects with the caller's clip, which is saved above and restored below so
        // later drawing is not confined to the panel.
        graphics.clipRect(x, y, this.width, this.height);
        for (int i = 0; i < this.lines.length; ++i) {
            DrawUtil.drawStringAligned(graphics, this.lines[i], this.color, this.outlineColor, x + this.padding, y + this.padding + i * DrawUtil.fontHeight - this.scroll, this.width - (this.padding << 1), DrawUtil.fontHeight, 495, this.mode);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Example: 3 lines of 12 px with padding 4 finish once scroll passes 40; it then restarts
        // from below, so the text loops.
        if (this.kind == 2 && (this.scroll += 2) > this.lines.length * DrawUtil.fontHeight + this.padding) {
            this.finished = true;
            this.scroll = -this.height;
        }
    }

    public final boolean isFinished() {
        if (this.kind == 1) {
            // Kind 1 ignores the finished flag and ends on the key check, or at once when there is
            // no text.
            return this.lines == null || MainCanvas.isPressed(-1);
        }
        return this.finished;
    }

    public final void clear() {
        this.lines = null;
    }
}
