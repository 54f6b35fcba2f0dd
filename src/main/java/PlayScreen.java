import javax.microedition.lcdui.Graphics;

// Screen 2: the main menu. MainCanvas runs the menu; this screen acts on New game and Continue.
public final class PlayScreen implements Screen {

    public PlayScreen() {
        MainCanvas.animateBar(0, DrawUtil.loadedPercent, 100);
        SoundManager.play(0);
    }

    public final void tick() {
    }

    public final void runLoop() {
        switch (MainCanvas.updateMenu()) {
            case 3:
                // fresh progress: 1 stage, 4 money, 5 max HP, 6 attack, 7 defence, 8..13 regeneration, 14 kills, 15 mission
                for (int i = 0; i < 17; ++i) {
                    MainCanvas.setInt1(i, 0);
                }
                // Slot 5 holds max HP, so a new game starts at 100 instead of the 0 the loop left
                // there.
                MainCanvas.setInt1(5, 100);
                // Saving before the switch means Continue finds this fresh progress even if the
                // game is quit during the intro.
                MainCanvas.saveSlot(1);
                MainCanvas.switchToScreen(6, 4);
                break;
            case 4:
                // Continue resets nothing, so the stage loads from whatever the saved slot holds.
                MainCanvas.switchScreen(6);
                break;
        }
    }

    public final void renderOverlay(final Graphics graphics) {
        MainCanvas.fillView(graphics, -16777216);
        MainCanvas.drawMenu(graphics);
    }
}
