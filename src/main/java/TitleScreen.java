import javax.microedition.lcdui.Graphics;

// Screen 1: the game's name, shown before anything is loaded; then the main menu.
public final class TitleScreen implements Screen {
    private int frames;

    public final void tick() {
    }

    public final void runLoop() {
        if (++this.frames == 20) {
            MainCanvas.switchScreen(2);
        }
    }

    public final void renderOverlay(final Graphics graphics) {
        MainCanvas.fillView(graphics, -16777216);
        DrawUtil.drawStringAligned(graphics, DrawUtil.midlet.getAppProperty("MIDlet-Name"), -1, -65536, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 495, 3);
    }
}
