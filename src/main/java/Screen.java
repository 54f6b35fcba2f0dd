import javax.microedition.lcdui.Graphics;

public interface Screen {
    // a new state id arrived in MainCanvas.currentScreenId
    void tick();

    // one frame
    void runLoop();

    void renderOverlay(Graphics g);
}
