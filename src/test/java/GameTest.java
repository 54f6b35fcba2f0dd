import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The jobs of play, each run as a player runs it: from the main menu, with keys. */
public class GameTest {
    private Phone phone;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    private Object stage() throws Exception {
        return phone.current();
    }

    private Object player() throws Exception {
        return phone.get(stage(), "player");
    }

    private int value(Object target, String field) throws Exception {
        return ((Number) phone.get(target, field)).intValue();
    }

    private static short[] extra(Object sprite) throws Exception {
        return (short[]) Phone.get(sprite.getClass(), sprite, "extra");
    }

    private Object[] group(int index) throws Exception {
        return ((Object[][]) phone.get("ObjectRegistry", "lists"))[index];
    }

    private void newGame() throws Exception {
        phone = Phone.start();
        phone.press(Phone.FIRE);
        phone.waitUntil(() -> phone.on("GameStage") && phone.screen() == 4);
        phone.press(48);
        phone.waitUntil(() -> phone.on("GameStage") && phone.screen() == 1);
        phone.settle();
    }

    /** A saved game at the given stage and mission, resumed from the main menu with Continue. */
    private void resume(int stage, int mission, int money, int kills) throws Exception {
        phone = Phone.start();
        int[] progress = {stage, stage, 100, 100, money, 100, 0, 0, 0, 0, 0, 0, 0, 0, kills, mission, 0};
        for (int i = 0; i < progress.length; i++) {
            phone.call("MainCanvas", "setInt1", i, progress[i]);
        }
        phone.call("MainCanvas", "saveSlot", 1);
        phone.quit();
        phone = Phone.restart();
        assertEquals(4, ((byte[][]) phone.get("MainCanvas", "menuData"))[0][0]);
        phone.press(Phone.FIRE);
        phone.waitUntil(() -> phone.on("GameStage") && phone.screen() == 1);
        phone.settle();
    }

    private void walk(int keyCode, int millis) throws Exception {
        phone.hold(keyCode);
        Thread.sleep(millis);
        phone.release(keyCode);
        Thread.sleep(100);
    }

    private void moveTo(int x, int y) throws Exception {
        phone.set(player(), "posX", x);
        phone.set(player(), "posY", y);
        Thread.sleep(300);
    }

    @Test
    public void newGameSavesFreshProgressShowsTheIntroThenStageZero() throws Exception {
        phone = Phone.start();
        phone.press(Phone.FIRE);
        phone.waitUntil(() -> phone.on("GameStage") && phone.screen() == 4);
        assertEquals(0, phone.call("MainCanvas", "getInt1", 0));
        assertEquals(100, phone.call("MainCanvas", "getInt1", 5));
        assertEquals(0, phone.call("MainCanvas", "getInt1", 15));
        assertNotNull(phone.get(stage(), "titleImage"));
        phone.press(48);
        phone.waitUntil(() -> phone.on("GameStage") && phone.screen() == 1);
        assertEquals(0, value(stage(), "currentStage"));
        assertSame(player(), group(3)[0]);
        assertEquals(100, extra(player())[0]);
    }

    @Test
    public void continueResumesTheSavedStageMoneyAndKills() throws Exception {
        resume(3, 1, 500, 7);
        assertEquals(3, value(stage(), "currentStage"));
        assertEquals(500, value(stage(), "money"));
        assertEquals(7, value(stage(), "killCount"));
    }
}
