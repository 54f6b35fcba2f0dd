/*
 * Plays the game end to end through Phone: each test starts the suite in the emulator, sends keys
 * and touches, and reads or writes game fields by reflection. Helpers either start a new game from
 * the main menu or write a saved progress record and choose Continue, then wait for in-game state
 * 1. Positions and hit points are often set directly so a test reaches an enemy, trap or exit
 * quickly. Every wait also reads through dialogue state 5, because an open dialogue takes the keys
 * the test sends next.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The jobs of play, each run as a player runs it: from the main menu, with keys. */
public class GameTest {
    private Phone phone;

    @After
    public void quit() throws Exception {
        // Ends the game loop so the next test can start a fresh emulator run.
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
        // Tests treat index 0 as hit points and index 1 as the special bar.
        return (short[]) Phone.get(sprite.getClass(), sprite, "extra");
    }

    private Object[] group(int index) throws Exception {
        // Indexes follow ObjectRegistry's groups, such as 3 for the player, 5 for enemies and 8
        // for markers.
        return ((Object[][]) phone.get("ObjectRegistry", "lists"))[index];
    }

    private void newGame() throws Exception {
        phone = Phone.start();
        // FIRE confirms the first main menu item, New game on a fresh record store.
        phone.press(Phone.FIRE);
        until(() -> phone.on("GameStage") && phone.screen() == 4);
        // Key code 48 leaves the intro shown in state 4 and starts play.
        phone.press(48);
        until(() -> phone.on("GameStage") && phone.screen() == 1);
        phone.settle();
    }

    /** A saved game at the given stage and mission, resumed from the main menu with Continue. */
    private void resume(int stage, int mission, int money, int kills) throws Exception {
        phone = Phone.start();
        // Index 1 is the stage, 4 the money, 5 max HP, 14 kills and 15 the mission, as PlayScreen
        // lays them out.
        int[] progress = {stage, stage, 100, 100, money, 100, 0, 0, 0, 0, 0, 0, 0, 0, kills, mission, 0};
        for (int i = 0; i < progress.length; i++) {
            phone.call("MainCanvas", "setInt1", i, progress[i]);
        }
        phone.call("MainCanvas", "saveSlot", 1);
        // Quitting and restarting reloads the menu from the saved record, like a real second
        // launch.
        phone.quit();
        phone = Phone.restart();
        // With a saved game, the first main menu item is Continue, which the FIRE below picks.
        assertEquals(4, ((byte[][]) phone.get("MainCanvas", "menuData"))[0][0]);
        phone.press(Phone.FIRE);
        until(() -> phone.on("GameStage") && phone.screen() == 1);
        phone.settle();
    }

    private void walk(int keyCode, int millis) throws Exception {
        phone.hold(keyCode);
        Thread.sleep(millis);
        phone.release(keyCode);
        // Gives the game frames to react to the release before reading any dialogue the walk
        // brought into view.
        Thread.sleep(100);
        readDialogue();
    }

    /** Waits for the probe, reading through any dialogue that opens meanwhile. */
    private void until(Phone.Probe<Boolean> probe) throws Exception {
        phone.waitUntil(() -> {
            readDialogue();
            return probe.get();
        });
    }

    /** A dialogue opens when its spot comes into view: read it through. */
    private void readDialogue() throws Exception {
        // press settles first, so each loop is one accepted key per dialogue step.
        while (phone.screen() == 5) {
            phone.press(Phone.FIRE);
        }
    }

    private void moveTo(int x, int y) throws Exception {
        phone.set(player(), "posX", x);
        phone.set(player(), "posY", y);
        // The pause lets frames run so the camera, spawns and triggers catch up with the jump.
        Thread.sleep(300);
        readDialogue();
    }

    @Test
    public void newGameSavesFreshProgressShowsTheIntroThenStageZero() throws Exception {
        phone = Phone.start();
        phone.press(Phone.FIRE);
        until(() -> phone.on("GameStage") && phone.screen() == 4);
        // New game writes all progress slots to zero except max HP.
        assertEquals(0, phone.call("MainCanvas", "getInt1", 0));
        assertEquals(100, phone.call("MainCanvas", "getInt1", 5));
        assertEquals(0, phone.call("MainCanvas", "getInt1", 15));
        assertNotNull(phone.get(stage(), "titleImage"));
        phone.press(48);
        until(() -> phone.on("GameStage") && phone.screen() == 1);
        assertEquals(0, value(stage(), "currentStage"));
        assertSame(player(), group(3)[0]);
        // The player's hit points start at the saved max HP of 100.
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
        // 100 polls of 20 ms give about two seconds.
        for (int i = 0; i < 100; i++) {
            if (value(player(), "lastSequence") == sequence) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private Object find(int groupIndex, int imageIndex) throws Exception {
        for (Object sprite : group(groupIndex)) {
            if (value(sprite, "imageIndex") == imageIndex) {
                return sprite;
            }
        }
        return null;
    }

    private Object enemy(int imageIndex) throws Exception {
        return find(5, imageIndex);
    }

    private boolean exitInView() throws Exception {
        return find(8, 39) != null || find(8, 40) != null;
    }

    /** Beats every enemy of the stage (each brought down to 1 HP, then hit), until the exit comes into view. */
    private void beatEveryEnemy() throws Exception {
        // At most 40 rounds; a stage whose enemies never all fall fails the assertion below.
        for (int round = 0; round < 40 && !(group(5).length == 0 && exitInView()); round++) {
            // A spot near the stage's right end, where enemies come into view.
            moveTo(580, 200);
            Thread.sleep(800);
            if (group(5).length > 0) {
                Object enemy = group(5)[0];
                // Dropping the enemy to 1 HP lets a single attack finish it.
                extra(enemy)[0] = 1;
                // Stands the player 30 px to the left or right of the enemy depending on
                // mirrorFlag, so its attack reaches.
                int side = value(player(), "mirrorFlag") == 0 ? -30 : 30;
                moveTo(value(enemy, "posX") + side, value(enemy, "posY") + 20);
                phone.press(Phone.FIRE);
                Thread.sleep(1200);
            }
        }
        assertTrue(exitInView());
    }

    @Test
    public void movingFollowsWithTheCameraInEightDirectionsAndWallsBlock() throws Exception {
        newGame();
        phone.hold(Phone.RIGHT);
        boolean lastFrameShown = false;
        // Two seconds of running right; the walk animation must reach its last frame at some
        // point.
        for (int i = 0; i < 100; i++) {
            lastFrameShown |= value(player(), "frame") == ((int[]) phone.get(player(), "frames")).length - 1;
            Thread.sleep(20);
        }
        phone.release(Phone.RIGHT);
        Thread.sleep(100);
        readDialogue();
        assertTrue(lastFrameShown);
        assertTrue(value(player(), "posX") > 120);
        // A camera offset above zero shows the view scrolled after the player.
        assertTrue((Integer) phone.get("TileScene", "viewX") > 0);
        int x = value(player(), "posX");
        int y = value(player(), "posY");
        // Holding up while walking left moves diagonally; both coordinates must fall.
        phone.hold(Phone.UP);
        walk(Phone.LEFT, 300);
        phone.release(Phone.UP);
        assertTrue(value(player(), "posX") < x);
        assertTrue(value(player(), "posY") < y);
        walk(Phone.UP, 1500);
        // A long walk up stops in a fixed band, where a wall blocks the player.
        assertTrue(value(player(), "posY") >= 128);
        assertTrue(value(player(), "posY") < 140);
    }

    @Test
    public void comboHitsTheEnemyUntilItDiesAndTheHudCountsIt() throws Exception {
        newGame();
        extra(player())[1] = 90;
        // 90 plus 5 gives 95, then 100.
        phone.call(stage(), "addSpecial", player(), (short) 5);
        assertEquals(95, extra(player())[1]);
        phone.call(stage(), "addSpecial", player(), (short) 5);
        assertEquals(100, extra(player())[1]);
        moveTo(200, 200);
        until(() -> enemy(1) != null);
        Object enemy = enemy(1);
        // Enemy image 1 starts with 50 HP; at most five attacks are tried until one lands.
        for (int i = 0; i < 5 && extra(enemy)[0] == 50; i++) {
            moveTo(value(enemy, "posX") - 30, value(enemy, "posY") + 20);
            phone.press(Phone.FIRE);
        }
        assertTrue(extra(enemy)[0] < 50);
        assertTrue(value(stage(), "comboCount") > 0);
        assertSame(enemy, phone.get(stage(), "hitTarget"));
        // Attacks until the enemy leaves group 5, at most 30 tries.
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
        // Right tapped then held again within 60 ms makes a dash, sequence 2; FIRE during it gives
        // sequence 8.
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
        // Key codes 55, 57 and 51 start sequences 6, 7 and 18; holding 51 a second and releasing
        // gives 19.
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
        until(() -> enemy(1) != null);
        Object enemy = enemy(1);
        phone.press(48);
        // The world map is hidden while the special flashes and shown again once the enemy's HP is
        // below zero.
        assertFalse((Boolean) phone.get(phone.get(stage(), "worldMap"), "visible"));
        assertTrue(playerRuns(10));
        until(() -> extra(enemy)[0] < 0);
        assertTrue((Boolean) phone.get(phone.get(stage(), "worldMap"), "visible"));
    }

    @Test
    public void enemiesAppearInViewChaseShootAndHitThePlayer() throws Exception {
        newGame();
        // No enemy exists before its spot comes into view.
        assertEquals(0, group(5).length);
        moveTo(250, 200);
        until(() -> group(5).length == 1);
        Object shooter = enemy(1);
        for (int i = 0; i < 20 && extra(player())[0] == 100; i++) {
            // Stands 80 px left of the shooter so only its shots can reach, checking every 0.7 s
            // up to 20 times.
            moveTo(value(shooter, "posX") - 80, value(shooter, "posY"));
            Thread.sleep(700);
        }
        assertTrue(extra(player())[0] < 100);
        // Ends this run so resume can start another at stage 6.
        phone.quit();
        resume(6, 2, 0, 0);
        moveTo(250, 200);
        until(() -> enemy(6) != null);
        Object boss = enemy(6);
        // Enemy image 6 starts with 200 HP.
        assertEquals(200, extra(boss)[0]);
        for (int i = 0; i < 20 && extra(player())[0] == 100; i++) {
            moveTo(value(boss, "posX") - 40, value(boss, "posY"));
            Thread.sleep(700);
        }
        assertTrue(extra(player())[0] < 100);
    }

    @Test
    public void trapsKnockBreakClampAndRob() throws Exception {
        resume(1, 0, 0, 0);
        moveTo(60, 150);
        // The first trap takes 15 HP from 100; waiting for sequence 0 lets the knockback end.
        until(() -> extra(player())[0] == 85);
        until(() -> value(player(), "lastSequence") == 0);
        moveTo(120, 240);
        phone.press(Phone.FIRE);
        // Attacking trap 29 breaks it; the pickups it leaves are then collected.
        until(() -> find(7, 29) == null);
        until(() -> group(2).length == 0);
        short hp = extra(player())[0];
        moveTo(140, 240);
        until(() -> extra(player())[0] < hp);
        until(() -> value(player(), "lastSequence") == 0);
        phone.hold(Phone.FIRE);
        moveTo(420, 150);
        // Holding FIRE near trap 34 until its first data byte is 1 must leave pickups behind.
        until(() -> find(7, 34) != null && ((byte[]) phone.get(find(7, 34), "data"))[0] == 1);
        assertTrue(group(2).length > 0);
        phone.release(Phone.FIRE);
        until(() -> value(player(), "lastSequence") == 0);
        short stickHp = extra(player())[0];
        moveTo(310, 150);
        until(() -> extra(player())[0] < stickHp);
        until(() -> value(player(), "lastSequence") == 0);
        short clampHp = extra(player())[0];
        moveTo(390, 240);
        // The last trap puts the player in sequence 17 and costs HP.
        assertTrue(playerRuns(17));
        assertTrue(extra(player())[0] < clampHp);
    }

    @Test
    public void pickupsRestoreHpSpecialAndAddMoneyOrFadeOut() throws Exception {
        resume(20, 8, 0, 0);
        Object player = player();
        // Lowered values leave room to see each pickup's effect.
        extra(player)[0] = 50;
        extra(player)[1] = 10;
        phone.call(stage(), "spawnPickup", 18, value(player, "posX"), value(player, "posY"), 0);
        phone.call(stage(), "spawnPickup", 21, value(player, "posX"), value(player, "posY"), 0);
        phone.call(stage(), "spawnPickup", 24, value(player, "posX"), value(player, "posY"), 0);
        until(() -> group(2).length == 0);
        // Together the three pickups add 10 HP, 33 special and 50 money.
        assertEquals(60, extra(player)[0]);
        assertEquals(43, extra(player)[1]);
        assertEquals(50, value(stage(), "money"));
        // Spawned 100 px away, this pickup is not collected; it remains after 3 s, then vanishes
        // with the money unchanged.
        phone.call(stage(), "spawnPickup", 25, value(player, "posX") + 100, value(player, "posY"), 0);
        Thread.sleep(3000);
        assertEquals(1, group(2).length);
        until(() -> group(2).length == 0);
        assertEquals(50, value(stage(), "money"));
    }

    @Test
    public void dialogueOpensInViewAndKeysAdvanceItsLines() throws Exception {
        newGame();
        phone.set(player(), "posX", 150);
        // Polls without until, which would read the dialogue away before it can be checked.
        phone.waitUntil(() -> phone.screen() == 5);
        phone.settle();
        assertEquals(2, value(stage(), "talkIndex"));
        phone.press(Phone.FIRE);
        // Each FIRE moves talkIndex on by 2; the second closes the dialogue.
        assertEquals(4, value(stage(), "talkIndex"));
        phone.press(Phone.FIRE);
        phone.waitUntil(() -> phone.screen() == 1);
    }

    @Test
    public void stageExitWithEveryEnemyBeatenSavesAndLoadsTheNextStage() throws Exception {
        resume(0, 0, 0, 0);
        beatEveryEnemy();
        moveTo(600, 200);
        // Reaching the exit saves the next stage as slot 1 before loading it.
        until(() -> (Integer) phone.call("MainCanvas", "getInt1", 1) == 1);
        until(() -> phone.on("GameStage") && phone.screen() == 1 && value(stage(), "currentStage") == 1);
    }

    @Test
    public void missionExitShowsTheNextMissionsIntro() throws Exception {
        resume(2, 0, 0, 0);
        beatEveryEnemy();
        moveTo(600, 200);
        until(() -> phone.on("GameStage") && phone.screen() == 4);
        // Mission 1 and stage 3 are saved before the intro in state 4 appears.
        assertEquals(1, phone.call("MainCanvas", "getInt1", 15));
        assertEquals(3, phone.call("MainCanvas", "getInt1", 1));
        phone.press(Phone.FIRE);
        until(() -> phone.on("GameStage") && phone.screen() == 1 && value(stage(), "currentStage") == 3);
    }

    @Test
    public void afterTheLastMissionTheCreditsScrollThenTheMainMenu() throws Exception {
        // Stage 25 is the last of the 26 entries in Levels.
        resume(25, 9, 0, 0);
        beatEveryEnemy();
        moveTo(600, 200);
        // State 6 shows the credits, which end in the main menu.
        until(() -> phone.on("GameStage") && phone.screen() == 6);
        until(() -> phone.on("PlayScreen"));
    }

    private void die() throws Exception {
        // At 1 HP any hit ends the player; state 2 is the game over state.
        extra(player())[0] = 1;
        for (int i = 0; i < 40 && phone.screen() != 2; i++) {
            Object enemy = group(5).length > 0 ? group(5)[0] : null;
            if (enemy == null) {
                // With no enemy yet, each round steps 10 px further right to bring one into view.
                moveTo(250 + 10 * i, 200);
            } else if (phone.screen() == 1 && value(player(), "lastSequence") < 12) {
                moveTo(value(enemy, "posX") - 40, value(enemy, "posY"));
            }
            Thread.sleep(500);
        }
        until(() -> phone.screen() == 2);
        phone.settle();
    }

    @Test
    public void gameOverCountsDownRestartRevivesSkipAndTheEndReturnToTheMenu() throws Exception {
        resume(20, 8, 0, 0);
        die();
        int x = value(player(), "posX");
        phone.press(Phone.LEFT_SOFT);
        until(() -> phone.screen() == 1);
        assertEquals(100, extra(player())[0]);
        // Restart revives with full HP within 8 px of where the player fell.
        assertEquals(x, value(player(), "posX"), 8);
        die();
        int countdown = value(stage(), "gameOverCountdown");
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        // Each RIGHT_SOFT press lowers the countdown by at least 1, so two give at least 2.
        assertTrue(value(stage(), "gameOverCountdown") <= countdown - 2);
        until(() -> phone.on("PlayScreen"));
    }

    @Test
    public void pauseMenuResumesOpensHelpAndGoesToTheMainMenu() throws Exception {
        newGame();
        phone.press(Phone.LEFT_SOFT);
        // Group 2 is the pause menu; its first item resumes play.
        assertArrayEquals(new byte[] {0, 1, 7, 5, 6}, ((byte[][]) phone.get("MainCanvas", "menuData"))[2]);
        phone.press(Phone.FIRE);
        // FIRE on the first item closes the menu, leaving menuData null.
        assertNull(phone.get("MainCanvas", "menuData"));
        // A tap near the bottom-left corner of the 240x320 screen reopens the pause menu.
        phone.touch(5, 310);
        assertNotNull(phone.get("MainCanvas", "menuData"));
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        // Two LEFT presses wrap around to the help item, shown as menuMode 1.
        phone.press(Phone.FIRE);
        phone.settle();
        assertEquals((byte) 1, phone.get("MainCanvas", "menuMode"));
        phone.press(Phone.RIGHT_SOFT);
        phone.settle();
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        // From the pause menu, two LEFT presses and FIRE lead to the main menu.
        phone.press(Phone.FIRE);
        until(() -> phone.on("PlayScreen"));
    }

    @Test
    public void hiddenMidletPausesUntilAKeyIsPressed() throws Exception {
        newGame();
        // Calls the canvas's own hideNotify, as the platform does when the MIDlet is hidden.
        phone.canvas.getClass().getMethod("hideNotify").invoke(phone.canvas);
        Thread.sleep(500);
        assertTrue((Boolean) phone.get(stage(), "waitingAnyKey"));
        int x = value(player(), "posX");
        phone.press(Phone.FIRE);
        // One key both ends the wait and unpauses; walking afterwards proves play runs again.
        assertFalse((Boolean) phone.get("MainCanvas", "paused"));
        walk(Phone.RIGHT, 500);
        assertTrue(value(player(), "posX") > x);
    }
}
