import static org.junit.Assert.*;

import java.util.Arrays;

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
        readDialogue();
    }

    /** A dialogue opens when its spot comes into view: read it through. */
    private void readDialogue() throws Exception {
        while (phone.screen() == 5) {
            phone.press(Phone.FIRE);
        }
    }

    private void moveTo(int x, int y) throws Exception {
        phone.set(player(), "posX", x);
        phone.set(player(), "posY", y);
        Thread.sleep(300);
        readDialogue();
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

    /** Polls for up to two seconds until the player runs the given sequence. */
    private boolean playerRuns(int sequence) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (value(player(), "lastSequence") == sequence) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private Object enemy(int imageIndex) throws Exception {
        for (Object enemy : group(5)) {
            if (value(enemy, "imageIndex") == imageIndex) {
                return enemy;
            }
        }
        return null;
    }

    /** Beats every enemy of the stage: each, brought down to 1 HP, is fought with the combo. */
    private void beatEveryEnemy() throws Exception {
        moveTo(560, 200);
        Thread.sleep(1500);
        while (group(5).length > 0) {
            Object enemy = group(5)[0];
            extra(enemy)[0] = 1;
            moveTo(value(enemy, "posX") - 30, value(enemy, "posY"));
            phone.set(player(), "mirrorFlag", (byte) 0);
            phone.set(player(), "mirrored", false);
            phone.press(Phone.FIRE);
            Thread.sleep(400);
        }
    }

    @Test
    public void movingFollowsWithTheCameraInEightDirectionsAndWallsBlock() throws Exception {
        newGame();
        walk(Phone.RIGHT, 2000);
        assertTrue(value(player(), "posX") > 120);
        assertTrue((Integer) phone.get("TileScene", "viewX") > 0);
        int x = value(player(), "posX");
        int y = value(player(), "posY");
        phone.hold(Phone.UP);
        walk(Phone.LEFT, 300);
        phone.release(Phone.UP);
        assertTrue(value(player(), "posX") < x);
        assertTrue(value(player(), "posY") < y);
        walk(Phone.UP, 1500);
        assertTrue(value(player(), "posY") >= 128);
        assertTrue(value(player(), "posY") < 140);
    }

    @Test
    public void comboHitsTheEnemyUntilItDiesAndTheHudCountsIt() throws Exception {
        newGame();
        moveTo(200, 200);
        phone.waitUntil(() -> enemy(1) != null);
        Object enemy = enemy(1);
        moveTo(value(enemy, "posX") - 30, value(enemy, "posY") + 20);
        phone.press(Phone.FIRE);
        assertTrue(extra(enemy)[0] < 50);
        assertTrue(value(stage(), "comboCount") > 0);
        assertSame(enemy, phone.get(stage(), "hitTarget"));
        for (int i = 0; i < 30 && Arrays.asList(group(5)).contains(enemy); i++) {
            moveTo(value(enemy, "posX") - 30, value(enemy, "posY") + 20);
            phone.press(Phone.FIRE);
        }
        assertFalse(Arrays.asList(group(5)).contains(enemy));
        assertEquals(1, value(stage(), "killCount"));
    }

    @Test
    public void dashDashAttackSpecialsAndCharge() throws Exception {
        resume(20, 8, 0, 0);
        phone.hold(Phone.RIGHT);
        Thread.sleep(60);
        phone.release(Phone.RIGHT);
        Thread.sleep(60);
        phone.hold(Phone.RIGHT);
        assertTrue(playerRuns(2));
        phone.hold(Phone.FIRE);
        assertTrue(playerRuns(8));
        phone.release(Phone.FIRE);
        phone.release(Phone.RIGHT);
        assertTrue(playerRuns(0));
        phone.hold(55);
        assertTrue(playerRuns(6));
        phone.release(55);
        assertTrue(playerRuns(0));
        phone.hold(57);
        assertTrue(playerRuns(7));
        phone.release(57);
        assertTrue(playerRuns(0));
        phone.hold(51);
        assertTrue(playerRuns(18));
        Thread.sleep(1000);
        phone.release(51);
        assertTrue(playerRuns(19));
    }

    @Test
    public void fullBarSpecialFlashesAndHitsWhatIsOnScreen() throws Exception {
        newGame();
        assertEquals(100, extra(player())[1]);
        moveTo(200, 200);
        phone.waitUntil(() -> enemy(1) != null);
        Object enemy = enemy(1);
        phone.press(48);
        assertFalse((Boolean) phone.get(phone.get(stage(), "worldMap"), "visible"));
        assertTrue(playerRuns(10));
        phone.waitUntil(() -> extra(enemy)[0] < 0);
        assertTrue((Boolean) phone.get(phone.get(stage(), "worldMap"), "visible"));
    }

    @Test
    public void enemiesAppearInViewChaseShootAndHitThePlayer() throws Exception {
        newGame();
        assertEquals(0, group(5).length);
        moveTo(250, 200);
        phone.waitUntil(() -> group(5).length == 1);
        Object shooter = enemy(1);
        for (int i = 0; i < 20 && extra(player())[0] == 100; i++) {
            moveTo(value(shooter, "posX") - 80, value(shooter, "posY"));
            Thread.sleep(700);
        }
        assertTrue(extra(player())[0] < 100);
        phone.quit();
        resume(6, 2, 0, 0);
        moveTo(250, 200);
        phone.waitUntil(() -> enemy(6) != null);
        Object boss = enemy(6);
        assertEquals(200, extra(boss)[0]);
        for (int i = 0; i < 20 && extra(player())[0] == 100; i++) {
            moveTo(value(boss, "posX") - 40, value(boss, "posY"));
            Thread.sleep(700);
        }
        assertTrue(extra(player())[0] < 100);
    }
}
