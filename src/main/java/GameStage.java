/*
 * Runs the game's in-play screens and the screens around them: tick() sets up whichever screen
 * MainCanvas.currentScreenId names, runLoop() advances that screen by one frame, and
 * renderOverlay() draws it with the MIDP LCDUI Graphics. During play, a scene object that comes
 * within 20 pixels of the view becomes a Sprite2 in an ObjectRegistry list for its role: 2
 * pickups, 3 player, 4 player shots, 5 enemies, 6 enemy shots, 7 traps, 8 markers and shadows, 9
 * effects. The update methods walk those lists from the end, so removing the current entry does
 * not skip any others. Each sprite runs an action state machine: startAction enters an action and
 * sets velocity from actionMoves, updateAction chains or loops it from actionRules, and
 * tryHitTargets settles contacts between an attack box and a list. Progress is kept in MainCanvas
 * integer slots, and tick() must run for a screen before runLoop() or renderOverlay() read the
 * images and panels it loads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The lookup tables used by loadStageRes come through the implemented interfaces: effectIds,
 * pickupIds, lookupTable and resourceNames from GameResources, and sceneFiles and sceneImageCounts
 * from Levels.
 */
public final class GameStage implements Screen, GameResources, Levels {

    /**
     * Rebuilt for currentStage in enterGame. triggerSpriteAt shrinks its sceneObjects array as
     * entries are spawned. Its visible flag is cleared by setOverlayTimer and startFullSpecial and
     * set again by showTiles and by the end of effect 9.
     */
    public TileScene worldMap;
    /**
     * This instance is used only for remove(list, sprite) calls. Adding sprites and iterating over
     * them go through the static ObjectRegistry members.
     */
    public ObjectRegistry spriteManager;
    /**
     * Set by spawnPlayer to the sprite added to list 3. The death sequence removes that sprite
     * from the list but leaves this field pointing at it, so the HUD and the game-over restart can
     * still read its position, facing and stats.
     */
    public Sprite2 player;
    public ImageBank titleImage;
    public UiPanel titleText;
    private ImageBank talkBackImage;
    private UiPanel talkText;
    /**
     * Index of the next speaker/text pair in talkLines. After each advance it is two past the
     * speaker line of the pair on screen, which drawTalkPanel reads as talkLines[talkIndex - 2].
     */
    private short talkIndex;
    /**
     * Entry number in /talk.pak that tick() loads when screen 5 is set up. startTalk sets it.
     */
    private int talkEntry;
    /** Lines of the current dialogue, read in pairs. */
    public String[] talkLines;
    public ImageBank gameImages;
    public ImageBank attNumbers;
    public ImageBank deadEnemyNumbers;
    public ImageBank moneyNumbers;
    public ImageBank playerStu;
    public ImageBank gameStu;
    public ImageBank enemyStu;
    public ImageBank fireImage;
    public ImageBank gameOverImages;
    /**
     * Counts frames on screen 2. Each time it reaches a multiple of 22, gameOverCountdown drops by
     * one.
     */
    private int gameOverTimer;
    /**
     * Starts at 10 and is clamped at 0. drawGameOver shows the image whose index equals this value
     * once it is 9 or less.
     */
    private int gameOverCountdown;
    /**
     * Read from slot 1 on entry and written back by saveProgress. An exit marker overwrites it
     * with its own target stage when the player touches it.
     */
    public int currentStage;
    /**
     * Mission number from slot 15. It selects the title text entry (1 + missionNumber) and the
     * music track, and updateStageExit advances it.
     */
    public int missionNumber;
    /**
     * Highest stage reached, kept in slot 0. saveProgress raises it when currentStage is at least
     * as high.
     */
    public int highestStage;
    /**
     * Incremented at the top of every runLoop call, including menu and pause frames.
     * Every-N-frames timers and the even/odd blinking in updates and drawing use it.
     */
    public int frameCounter;
    /**
     * Set while the game is paused so that renderOverlay draws the continue banner. It is cleared
     * on resume.
     */
    public boolean waitingAnyKey = false;
    /** Per sprite kind and action: control flags followed by speed values. */
    public int[][][] actionMoves;
    /** Per sprite kind and action: follow-up flags and the next action. */
    public final int[][][] actionRules;
    /**
     * Direction-code pairs, in the codes getDirBits produces. checkDash starts a dash when the
     * recent input history ends with one of them, so tapping the same direction twice dashes.
     */
    public byte[][] dashSequences;
    /**
     * Raised by pickups 20, 24 and 25 in tryHitTargets, saved to slot 4, and drawn clamped at 0.
     */
    private int money;
    /**
     * Incremented when an enemy's death animation ends. It is saved to slot 14 and the boss bar
     * shows at most 99.
     */
    private int killCount;
    /**
     * Number of hits landed by the player since comboTimer last ran out. drawBossBar shows it
     * while comboTimer is positive.
     */
    private int comboCount;
    /**
     * Set to 8 on each counted hit and decremented in updatePlayer. Once it drops below zero,
     * comboCount resets.
     */
    private int comboTimer;
    /**
     * X offset of the combo counter. Each hit sets it to viewWidth and each frame moves it 18
     * pixels left; drawBossBar stops it at viewWidth minus the counter image width, so the counter
     * slides in from the right.
     */
    private int comboX;
    /**
     * Maximum HP from slot 5. spawnPlayer sets starting HP to it, and pickups, regeneration and
     * the HP bar all scale to it.
     */
    private int playerMaxHp;
    /**
     * Attack stat from slot 6. takeHit adds dmg * (playerAtt >> 2) to each player hit.
     */
    private int playerAtt;
    /**
     * Defence stat from slot 7. applyMonsterHit removes playerDefence * 10 percent of incoming
     * damage.
     */
    private int playerDefence;
    /**
     * The add* fields are regeneration upgrades read from slots 8 to 13; a value of 1 enables
     * them. The "1" and "10" ones act only while the player idles, and the "5" ones act through
     * updateRegen in any action.
     */
    private int addAoyi1;
    private int addAoyi5;
    private int addHp1;
    private int addHp5;
    private int addAoyi10;
    private int addHp10;
    /**
     * Facing of the player at the moment of death. The restart path toggles the new sprite until
     * it matches.
     */
    private int lastFacing;
    /**
     * Last nonzero input direction, used as the dash velocity multiplier in action 2. The idle and
     * walk branches reset it to 0 every frame.
     */
    private int lastMoveX;
    private int lastMoveY;
    /**
     * Set when a player attack connects outside actions 5, 6, 7, 8 and 10. handleInput then lets
     * the attack key chain 3→4→5 at an attack's last frame, and clears the flag when it does.
     */
    private boolean comboHit;
    /**
     * True while a charge started from idle, walk or dash is held. Releasing the key fires action
     * 19 only if this is set.
     */
    private boolean charging;
    /**
     * A quarter of the view width; for example, a 240-pixel view gives 60. It divides the touch
     * strip into four button zones for handleInput.
     */
    public static final int quarterWidth;
    /**
     * Frames of player action 10 at which the full special lunges and hits every staggered enemy.
     * comboIndex steps through them in order.
     */
    private final int[] comboFrames;
    /**
     * Position in comboFrames. When it reaches comboFrames.length - 1 it returns to 0 and spawns
     * the finishing effect 12.
     */
    private int comboIndex;
    /**
     * Set when the flash effect 9 finishes. Effect 11 sprites then remove themselves and start
     * player action 10, which is the damaging phase of the full special.
     */
    private boolean flashDone;
    /**
     * Charge level from 0 to 5. It rises each time the charge gauge player.extra[2] reaches 100,
     * sets how many shots action 19 fires and multiplies damage at level 5. It clears about five
     * frames after the last startCombo.
     */
    private int hitStreak;
    /**
     * showStreak and showStreakIcon choose which streak icon row drawHud draws for each level up
     * to hitStreak.
     */
    private boolean showStreak;
    private boolean showStreakIcon;
    /**
     * Frames since the last startCombo, cycling 0 to 4. drawHud also uses it as the fireImage
     * frame of the showStreak row.
     */
    private int streakTimer;
    /**
     * fireImage frame for the streak icon. tickStreakFrame cycles it through 5, 6 and 7.
     */
    private int streakFrame;
    /**
     * Set by updateMarker when the player touches an exit with no enemies left. updateStageExit
     * acts on these flags on the next frame and clears them.
     */
    private boolean pendingStageExit;
    private boolean pendingMissionExit;
    /**
     * Remaining shots of the charge burst. updatePlayerShots spawns one kind-36 shot every second
     * frame while it is positive.
     */
    private int shotBurstTimer;
    /**
     * The effect fields drive one flashing circle at screen coordinates. startEffect starts it,
     * tickEffect ages it and picks its color, and drawEffect draws it.
     */
    private int effectFrame;
    private boolean effectActive;
    private int effectX;
    private int effectY;
    private int effectColor;
    /**
     * Last enemy hit by the player, shown in the boss bar until hitTargetTimer, which takeHit sets
     * to 70, runs out in drawBossBar.
     */
    public Sprite2 hitTarget;
    private int hitTargetTimer;
    /**
     * Color that drawOverlay fills the view with while overlayTimer is positive.
     * updateOverlayColor alternates it every frame.
     */
    private int overlayColor;
    private int overlayTimer;
    /**
     * Sixteen frame colors rising and then falling. drawCredits reads them through colorIndex,
     * which runLoop advances on screen 6 and wraps at 16.
     */
    private int[] colorCycle;
    private int colorIndex;
    // Each method only runs while its gate value matches the guard table.
    public static int stateGate0 = 44211;
    public static int stateGate1 = 826;
    public static int stateGate2 = 44239;
    public static int stateGate3 = 9032;
    public static int stateGate4 = 24418;
    public static int stateGate5 = 29156;
    public static int stateGate6 = 23617;
    public static int stateGate7 = 7652;

    static {
        quarterWidth = MainCanvas.viewWidth >> 2;
    }

    public GameStage() {
        // Indexed by sprite kind (imageIndex) and then by action. Only kinds 0–7 and 29–34 get
        // rows, so startAction must only be called for those kinds.
        int[][][] actionData = new int[42][][];
        // Example for the player's walk, action 1, with {13, 4, 3}: 13 sets flags 1, 4 and 8, so
        // the sprite turns toward xDir, velX becomes xDir * 4 and velY becomes yDir * 3. A row of
        // {12, 0, 0} sets both velocities to zero.
        actionData[0] = new int[][] { { 13, 0, 0 }, { 13, 4, 3 }, { 13, 6, 4 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 4, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 } };
        actionData[1] = new int[][] { { 13, 0, 0 }, { 13, 3, 2 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, null, null, null };
        actionData[2] = new int[][] { { 13, 0, 0 }, { 13, 2, 1 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, null, null, null };
        actionData[3] = new int[][] { { 13, 0, 0 }, { 13, 2, 1 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, null, { 13, 0, 0 }, null };
        actionData[4] = new int[][] { { 13, 0, 0 }, { 13, 2, 1 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, null, null, null };
        actionData[5] = new int[][] { { 13, 0, 0 }, { 13, 4, 2 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 } };
        actionData[6] = new int[][] { { 13, 0, 0 }, { 13, 4, 2 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 } };
        actionData[7] = new int[][] { { 13, 0, 0 }, { 13, 4, 2 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 }, { 13, 0, 0 } };
        // Trap rows use control 12 with zero speeds, so starting a trap action stops it.
        // updateTrap sets moving traps' speed each frame itself.
        actionData[29] = new int[][] { { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 } };
        actionData[30] = new int[][] { { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 } };
        actionData[31] = new int[][] { { 12, 0, 0 }, { 12, 0, 0 } };
        actionData[32] = new int[][] { { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 } };
        actionData[33] = new int[][] { { 12, 0, 0 }, { 12, 0, 0 }, { 12, 0, 0 } };
        actionData[34] = new int[][] { { 12, 0, 0 }, { 12, 0, 0 } };
        actionMoves = actionData;

        // Each rule row is {flags} or {flags, next action}, read by updateAction. Flag 1 chains to
        // the next action at the last frame, flag 16 chains at frame 0, flag 2 plays once and flag
        // 4 loops.
        int[][][] ruleData = new int[42][][];
        // Player examples: {3, 0} plays once and returns to idle; {4} loops; actions 12, 13 and 14
        // chain 12→15, 13→14 and 14→12; action 16 is {2}, played once with no chain, so
        // updatePlayer ends it at its last frame.
        ruleData[0] = new int[][] { { 4 }, { 4 }, { 4 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 4 }, { 3, 0 }, { 3, 0 }, { 3, 15 }, { 3, 14 }, { 3, 12 }, { 3, 0 }, { 2 }, { 3, 0 }, { 4 }, { 3, 0 } };
        ruleData[1] = new int[][] { { 4 }, { 4 }, { 3, 0 }, { 4 }, { 3, 0 }, { 3, 6 }, { 3, 7 }, { 3, 0 }, { 4 }, { 3, 0 }, null, null, null };
        ruleData[2] = new int[][] { { 4 }, { 4 }, { 3, 0 }, { 4 }, { 3, 0 }, { 3, 6 }, { 3, 7 }, { 3, 0 }, { 4 }, { 3, 0 }, null, null, null };
        ruleData[3] = new int[][] { { 4 }, { 4 }, { 3, 0 }, { 4 }, { 3, 0 }, { 3, 6 }, { 3, 7 }, { 3, 0 }, { 4 }, { 3, 0 }, null, { 3, 0 }, null };
        ruleData[4] = new int[][] { { 4 }, { 4 }, { 3, 0 }, { 4 }, { 3, 0 }, { 3, 6 }, { 3, 7 }, { 3, 0 }, { 4 }, { 3, 0 }, null, null, null };
        ruleData[5] = new int[][] { { 4 }, { 4 }, { 3, 0 }, { 4 }, { 3, 0 }, { 3, 6 }, { 3, 7 }, { 3, 10 }, { 4 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 } };
        ruleData[6] = new int[][] { { 4 }, { 4 }, { 3, 0 }, { 4 }, { 3, 0 }, { 3, 6 }, { 3, 7 }, { 3, 10 }, { 4 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 } };
        ruleData[7] = new int[][] { { 4 }, { 4 }, { 3, 0 }, { 4 }, { 3, 0 }, { 3, 6 }, { 3, 7 }, { 3, 10 }, { 4 }, { 3, 0 }, { 3, 0 }, { 3, 0 }, { 3, 0 } };
        ruleData[29] = new int[][] { { 4 }, { 3, 2 }, { 3, 3 }, { 3, 0 }, { 4 } };
        ruleData[30] = new int[][] { { 3, 1 }, { 4 }, { 4 } };
        ruleData[31] = new int[][] { { 3, 1 }, { 4 } };
        ruleData[32] = new int[][] { { 4 }, { 3, 2 }, { 3, 3 }, { 3, 0 } };
        ruleData[33] = new int[][] { { 4 }, { 3, 2 }, { 3, 0 } };
        ruleData[34] = new int[][] { { 4 }, { 3, 0 } };
        actionRules = ruleData;

        // Pairs of direction codes from getDirBits, checked by checkDash. With the player facing
        // 0, {3, 3} is two presses of the xDir = +1 mask.
        dashSequences = new byte[][] { { 3, 3 }, { 1, 1 }, { 2, 2 } };
        // Must stay in ascending order. updatePlayer only advances comboIndex when the current
        // frame equals the entry, so a frame that is passed over stalls the sequence.
        comboFrames = new int[] { 2, 5, 9, 14, 16, 19, 22, 26, 30, 34, 42, 44 };
        flashDone = false;
        colorCycle = new int[] { -12047573, -10341838, -9489870, -8310993, -7393489, -6608342, -3464927, -1238502, -1238502, -3464927, -6608342, -7393489, -8310993, -9489870, -10341838, -12047573 };
        // Runs screen setup for whatever screen MainCanvas is already on when the stage object is
        // created.
        tick();
    }

    /**
     * Spawns one scene object, if it lies within 20 pixels of the visible view, by matching its
     * name to a spawn call. With force set, the object is then removed from sceneObjects, whether
     * or not its name matched, so it cannot spawn again. It returns whether the object was in
     * range.
     */
    private boolean triggerSpriteAt(int objectIndex, boolean force) {
        if (stateGate3 != GuardTable.keys[3])
            return false;

        if (worldMap.sceneObjects[objectIndex].x >= TileScene.viewX - 20 && worldMap.sceneObjects[objectIndex].x <= TileScene.viewX + TileScene.viewWidth + 20 && worldMap.sceneObjects[objectIndex].y >= TileScene.viewY - 20 && worldMap.sceneObjects[objectIndex].y <= TileScene.viewY + TileScene.viewHeight + 20) {
            if (force) {
                // A direction of 8 gives facing 0 and any other value gives facing 1. The object's
                // value is passed on as enemy HP in tenths, a dialogue entry, an exit target stage
                // or an arrow sequence.
                if (worldMap.sceneObjects[objectIndex].name.equals("02_enemy3")) {
                    spawnEnemy(1, worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].direction == 8 ? 0 : 1, (byte) 2, worldMap.sceneObjects[objectIndex].value);
                }

                if (worldMap.sceneObjects[objectIndex].name.equals("03_enemy4")) {
                    spawnEnemy(2, worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].direction == 8 ? 0 : 1, (byte) 2, worldMap.sceneObjects[objectIndex].value);
                }

                if (worldMap.sceneObjects[objectIndex].name.equals("04_enemy5")) {
                    spawnEnemy(3, worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].direction == 8 ? 0 : 1, (byte) 2, worldMap.sceneObjects[objectIndex].value);
                }

                if (worldMap.sceneObjects[objectIndex].name.equals("05_enemy6")) {
                    spawnEnemy(4, worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].direction == 8 ? 0 : 1, (byte) 2, worldMap.sceneObjects[objectIndex].value);
                }

                if (worldMap.sceneObjects[objectIndex].name.equals("00_boss1_2")) {
                    spawnEnemy(5, worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].direction == 8 ? 0 : 1, (byte) 2, worldMap.sceneObjects[objectIndex].value);
                }

                if (worldMap.sceneObjects[objectIndex].name.equals("01_boss1_2")) {
                    spawnEnemy(6, worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].direction == 8 ? 0 : 1, (byte) 2, worldMap.sceneObjects[objectIndex].value);
                }

                if (worldMap.sceneObjects[objectIndex].name.equals("02_boss3")) {
                    spawnEnemy(7, worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].direction == 8 ? 0 : 1, (byte) 2, worldMap.sceneObjects[objectIndex].value);
                }

                if (worldMap.sceneObjects[objectIndex].name.equals("dailog")) {
                    spawnTalkMarker(worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].value);
                }

                if (worldMap.sceneObjects[objectIndex].name.equals("stage")) {
                    spawnExit(39, worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].value);
                }

                if (worldMap.sceneObjects[objectIndex].name.equals("misson")) {
                    spawnExit(40, worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].value);
                }

                if (worldMap.sceneObjects[objectIndex].name.equals("arrowhead")) {
                    spawnArrow(worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].value);
                }

                if (worldMap.sceneObjects[objectIndex].name.equals("trap_barrel")) {
                    spawnTrap(30, worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].direction == 8 ? 0 : 1, (byte) 2, worldMap.sceneObjects[objectIndex].value, 0);
                }

                if (worldMap.sceneObjects[objectIndex].name.equals("trap_clamp")) {
                    spawnTrap(33, worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].direction == 8 ? 0 : 1, (byte) 2, 0, 0);
                }

                if (worldMap.sceneObjects[objectIndex].name.equals("trap_jackstraw")) {
                    spawnTrap(29, worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].direction == 8 ? 0 : 1, (byte) 2, 0, 0);
                }

                if (worldMap.sceneObjects[objectIndex].name.equals("trap_rock")) {
                    spawnTrap(31, worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].direction == 8 ? 0 : 1, (byte) 2, 0, 0);
                }

                if (worldMap.sceneObjects[objectIndex].name.equals("trap_stick")) {
                    spawnTrap(32, worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].direction == 8 ? 0 : 1, (byte) 2, 0, 0);
                }

                if (worldMap.sceneObjects[objectIndex].name.equals("trap_thief")) {
                    spawnTrap(34, worldMap.sceneObjects[objectIndex].x, worldMap.sceneObjects[objectIndex].y, worldMap.sceneObjects[objectIndex].direction == 8 ? 0 : 1, (byte) 2, 0, 0);
                }

                // Removing index objectIndex shifts only the entries above it. Callers therefore
                // walk sceneObjects from the end so that the entries still to be checked keep
                // their indices.
                worldMap.sceneObjects = shiftSprites(worldMap.sceneObjects, objectIndex, -1);
            }

            return true;
        }

        return false;
    }

    /**
     * Returns a copy of objects with delta slots inserted (delta > 0) or removed (delta < 0) at
     * pivot. For example, length 5, pivot 2 and delta -1 gives a length-4 array holding
     * source[0..1] followed by source[3..4]. Inserted slots are left null.
     */
    private static SceneObject[] shiftSprites(SceneObject[] objects, int pivot, int delta) {
        if (stateGate1 != GuardTable.keys[1])
            return null;

        int length = objects.length;
        SceneObject[] source = objects;
        SceneObject[] result = new SceneObject[length + delta];
        System.arraycopy(source, 0, result, 0, pivot);

        if (delta > 0) {
            System.arraycopy(source, pivot, result, pivot + delta, length - pivot);
        } else {
            System.arraycopy(source, pivot - delta, result, pivot, length + delta - pivot);
        }

        return result;
    }

    /**
     * Runs triggerSpriteAt on every remaining scene object, highest index first, so the removals
     * it makes do not shift entries not yet visited.
     */
    private void triggerAllSprites() {
        if (stateGate0 != GuardTable.keys[0])
            return;

        for (int index = worldMap.sceneObjects.length - 1; index >= 0; --index) {
            triggerSpriteAt(index, true);
        }
    }

    /**
     * Sets up the screen MainCanvas.currentScreenId names after clearing registered UI sprites and
     * unpausing. Screens 0 to 3 finish inside their case, while screens 4 to 6 break to the shared
     * clearResources at the end. Any other id does nothing.
     */
    public final void tick() {
        if (stateGate4 != GuardTable.keys[4])
            return;

        MainCanvas.clearSprites();
        MainCanvas.paused = false;

        switch (MainCanvas.currentScreenId) {
        case 0:
            enterGame();
            return;

        case 1:
            addPauseButton();
            return;

        case 2:
            // Game over: resets the countdown to 10 and loads 13 images from /gameOver.pak. Images
            // 0–9 and 10 are drawn by drawGameOver, and 11 and 12 become the restart and skip
            // buttons.
            gameOverTimer = 0;
            gameOverCountdown = 10;

            DrawUtil.loadResourceTable("/gameOver.pak");
            gameOverImages = new ImageBank();

            for (int index = 0; index < 13; ++index) {
                gameOverImages.add(DrawUtil.loadResourceImage(index));
            }

            DrawUtil.clearResources();
            addGameOverButtons();
            return;

        case 3:
            // Stops sound, frees the HUD images and moves straight on to screen 6.
            SoundManager.stop();
            releaseGameImages();
            MainCanvas.switchScreen(6);
            return;

        case 4:
            SoundManager.stop();
            SoundManager.play(1);
            releaseGameImages();
            releaseTitle();

            // Mission title: frees game and title images, starts track 1, and loads picture 0 and
            // text entry 1 + missionNumber from /title.pak. The text panel gets the canvas height
            // left below the picture, minus 20.
            missionNumber = MainCanvas.getInt1(15);

            DrawUtil.loadResourceTable("/title.pak");
            titleImage = new ImageBank();
            titleImage.add(DrawUtil.loadResourceImage(0));

            titleText = new UiPanel(2, MainCanvas.canvasWidth, MainCanvas.canvasHeight - titleImage.getImageHeight(0) - 20, -65536, -16777216, 0, 0);
            titleText.padding = 0;
            titleText.setText(DrawUtil.decodeUtf8(DrawUtil.loadResourceEntry("/title.pak", 1 + missionNumber)));
            break;

        case 5:
            // Dialogue: loads the seven panel images, sizes the text panel to the canvas width
            // minus two border widths and three border heights minus 8, and splits talk entry
            // talkEntry into lines. talkIndex restarts at 0, so runLoop shows pair 0 first.
            releaseTalk();

            talkLines = null;
            talkIndex = 0;

            DrawUtil.loadResourceTable("/talk.pak");
            talkBackImage = new ImageBank();

            for (int index = 0; index <= 6; ++index) {
                talkBackImage.add(DrawUtil.loadResourceImage(index));
            }

            talkText = new UiPanel(1, MainCanvas.canvasWidth - (talkBackImage.getImageWidth(0) << 1), talkBackImage.getImageHeight(0) * 3 - 8, -1, -65536, 0, 0);
            talkLines = DrawUtil.splitBytesToStrings(DrawUtil.loadResourceEntry("/talk.pak", talkEntry), '\n');
            talkText.padding = 8;
            break;

        case 6:
            // Loads text entry 24 of /talk.pak into a panel that is an eighth of the view narrower
            // than the canvas. drawCredits draws it inside a color-cycled frame.
            releaseGameImages();
            releaseTitle();

            DrawUtil.loadResourceTable("/talk.pak");

            titleText = new UiPanel(2, MainCanvas.canvasWidth - (MainCanvas.viewWidth >> 3), MainCanvas.viewHeight, -65536, -16777216, 0, 0);
            titleText.padding = 0;
            titleText.setText(DrawUtil.decodeUtf8(DrawUtil.loadResourceEntry("/talk.pak", 24)));
            break;

        default:
            return;
        }

        // Reached only by cases 4, 5 and 6, after their last resource read.
        DrawUtil.clearResources();
    }

    /**
     * Clears both title objects, using titleImage as the sign that they were created. They are
     * built together in tick().
     */
    private final void releaseTitle() {
        if (stateGate2 != GuardTable.keys[2])
            return;

        if (titleImage != null) {
            titleImage.clear();
            titleText.clear();
        }
    }

    /**
     * Same pattern for the dialogue images and panel, keyed on talkBackImage.
     */
    private final void releaseTalk() {
        if (stateGate2 != GuardTable.keys[2])
            return;

        if (talkBackImage != null) {
            talkBackImage.clear();
            talkText.clear();
        }
    }

    /**
     * Fills the global MainCanvas.images table for stage resID: effect images go into the slots
     * listed by effectIds, pickup images into pickupIds slots, then one .pak per sprite id that
     * lookupTable[resID] lists, and finally the scene's tile images into worldMap. worldMap must
     * already exist for this stage.
     */
    private final void loadStageRes(int resID) {
        if (stateGate7 != GuardTable.keys[7])
            return;

        try {
            // Clears every slot first, so images from the previous stage can be collected before
            // the new ones load.
            for (int i = MainCanvas.images.length - 1; i >= 0; --i) {
                MainCanvas.images[i] = null;
            }

            DrawUtil.loadResourceTable("/sprite/effect.pak");

            for (int i = 0; i < GameResources.effectIds.length; ++i) {
                MainCanvas.images[GameResources.effectIds[i]] = DrawUtil.loadResourceImage(i);
            }

            DrawUtil.clearResources();
            DrawUtil.loadResourceTable("/sprite/mapEat.pak");

            for (int i = 0; i <= GameResources.pickupIds.length - 1; ++i) {
                MainCanvas.images[GameResources.pickupIds[i]] = DrawUtil.loadResourceImage(i);
            }

            DrawUtil.clearResources();

            // Each id in lookupTable[resID] is both the image slot and the index into
            // resourceNames, which gives the file name under /sprite/.
            for (int i = 0; i < GameResources.lookupTable[resID].length; ++i) {
                DrawUtil.loadResourceTable(new StringBuffer("/sprite/").append(GameResources.resourceNames[GameResources.lookupTable[resID][i]]).append(".pak").toString());
                MainCanvas.images[GameResources.lookupTable[resID][i]] = DrawUtil.loadResourceImage(0);
                DrawUtil.clearResources();
            }

            DrawUtil.loadResourceTable(new StringBuffer("/scene/").append(Levels.sceneFiles[resID]).toString());
            worldMap.tileImages = new Image[Levels.sceneImageCounts[resID]];

            for (int i = 0; i < worldMap.tileImages.length; ++i) {
                worldMap.tileImages[i] = DrawUtil.loadResourceImage(i);
            }

            DrawUtil.clearResources();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    /**
     * Starts a stage: clears pending exits, reads stage, mission and highest stage from slots 1,
     * 15 and 0, loads stats and the HUD images, builds the map and registry, loads stage images,
     * spawns the player, and then spawns whatever is already in view.
     */
    private final void enterGame() {
        if (stateGate3 != GuardTable.keys[3])
            return;

        pendingStageExit = false;
        pendingMissionExit = false;

        currentStage = MainCanvas.getInt1(1);
        missionNumber = MainCanvas.getInt1(15);
        highestStage = MainCanvas.getInt1(0);

        loadStats();
        MainCanvas.loadAll();

        // The HUD images load only once per GameStage. /gameImage.pak holds them back to back: 0–3
        // game, 4–13 combo digits, 14–23 kill digits, 24–33 money digits, 34–37 player status,
        // 38–42 game status, 43–52 enemy status and 53–63 fire frames.
        if (gameImages == null) {
            DrawUtil.loadResourceTable("/gameImage.pak");
            gameImages = new ImageBank();

            for (int index = 0; index <= 3; ++index) {
                gameImages.add(DrawUtil.loadResourceImage(index));
            }

            attNumbers = new ImageBank();

            for (int index = 0; index <= 9; ++index) {
                attNumbers.add(DrawUtil.loadResourceImage(4 + index));
            }

            deadEnemyNumbers = new ImageBank();

            for (int index = 0; index <= 9; ++index) {
                deadEnemyNumbers.add(DrawUtil.loadResourceImage(14 + index));
            }

            moneyNumbers = new ImageBank();

            for (int index = 0; index <= 9; ++index) {
                moneyNumbers.add(DrawUtil.loadResourceImage(24 + index));
            }

            playerStu = new ImageBank();

            for (int index = 0; index <= 3; ++index) {
                playerStu.add(DrawUtil.loadResourceImage(34 + index));
            }

            gameStu = new ImageBank();

            for (int index = 0; index <= 4; ++index) {
                gameStu.add(DrawUtil.loadResourceImage(38 + index));
            }

            enemyStu = new ImageBank();

            for (int index = 0; index <= 9; ++index) {
                enemyStu.add(DrawUtil.loadResourceImage(43 + index));
            }

            fireImage = new ImageBank();

            for (int index = 0; index <= 10; ++index) {
                fireImage.add(DrawUtil.loadResourceImage(53 + index));
            }

            DrawUtil.clearResources();
        }

        // Scrolling uses half the view in each direction as its margins.
        worldMap = new TileScene(currentStage);
        worldMap.enableScroll(MainCanvas.viewWidth >> 1, MainCanvas.viewHeight >> 1, MainCanvas.viewWidth >> 1, MainCanvas.viewHeight >> 1);
        spriteManager = new ObjectRegistry();
        loadStageRes(currentStage);

        // Spawns the player at each scene object named "player" and centers the view on it. Each
        // axis is clamped to 0: for example, a player at x = 50 in a 240-wide view gives 50 - 120
        // < 0, so viewX becomes 0.
        for (int index = worldMap.sceneObjects.length - 1; index >= 0; --index) {
            if (worldMap.sceneObjects[index].name.equals("player")) {
                spawnPlayer(0, worldMap.sceneObjects[index].x, worldMap.sceneObjects[index].y, (byte) 2);
                TileScene.setView(player.posX - (MainCanvas.viewWidth >> 1) <= 0 ? 0 : player.posX - (MainCanvas.viewWidth >> 1), player.posY - (MainCanvas.viewHeight >> 1) <= 0 ? 0 : player.posY - (MainCanvas.viewHeight >> 1));
            }

        }

        // The pause button is added, play is queued as screen 1, in-view scene objects are spawned
        // and the stage music starts, in that order, after the player exists, because triggered
        // sprites and the music choice read player and mission state.
        DrawUtil.resetBuffer();
        addPauseButton();
        MainCanvas.setPendingScreen(1);
        triggerAllSprites();
        playStageMusic();
    }

    /**
     * Clears every HUD image bank except fireImage, using gameImages as the sign that they were
     * loaded.
     */
    private final void releaseGameImages() {
        if (stateGate4 != GuardTable.keys[4])
            return;

        if (gameImages != null) {
            gameImages.clear();
            attNumbers.clear();
            deadEnemyNumbers.clear();
            moneyNumbers.clear();
            playerStu.clear();
            gameStu.clear();
            enemyStu.clear();
        }
    }

    /**
     * Keeps the camera on the player, stops downward motion at the floor line, and spawns scene
     * objects that scrolling has brought into range.
     */
    private final void updatePlayerView() {
        if (stateGate3 != GuardTable.keys[3])
            return;

        if (player != null) {
            worldMap.scrollTo(player.posX, player.posY, 15, 15);

            // The floor line is the map height minus the player-status image height plus the
            // game-image height. At or below it, vertical velocity and the remembered vertical
            // input are zeroed.
            if (player.posY >= worldMap.mapHeight - playerStu.getImageHeight(0) + gameImages.getImageHeight(0)) {
                player.velY = 0;
                lastMoveY = 0;
            }

            triggerAllSprites();
        }
    }

    /**
     * One frame of logic. An open menu takes priority, then pause, then the current screen.
     * frameCounter rises in all three cases.
     */
    public final void runLoop() {
        if (stateGate0 != GuardTable.keys[0])
            return;

        ++frameCounter;

        // updateMenu results: -2 closes the menu but keeps menuData, 0 closes it and drops
        // menuData, and 1 goes to screen 2 and plays track 0. Both close paths put the pause
        // button back.
        if (MainCanvas.menuData != null) {
            switch (MainCanvas.updateMenu()) {
            case -2:
                MainCanvas.clearMenu();
                addPauseButton();
                break;

            case -1:
            default:
                break;

            case 0:
                MainCanvas.clearMenu();
                MainCanvas.menuData = null;
                addPauseButton();
                break;

            case 1:
                MainCanvas.switchScreen(2);
                SoundManager.stop();
                SoundManager.play(0);
                break;
            }
        } else if (MainCanvas.paused) {
            if (!waitingAnyKey) {
                waitingAnyKey = true;
            }

            if (MainCanvas.isPressed(-1) || MainCanvas.isSpriteTypeActive(Sprite.RESUME)) {
                MainCanvas.paused = false;
                waitingAnyKey = false;

                if (MainCanvas.currentScreenId != 4 && MainCanvas.currentScreenId != 6) {
                    addPauseButton();
                }

                playStageMusic();
            }
        } else {
            switch (MainCanvas.currentScreenId) {
            case 1:
                // Holding the pause input or the pause button freezes gameplay and animates the
                // bar instead.
                if (!MainCanvas.isPressed(65536) && !MainCanvas.isSpriteTypeActive(Sprite.PAUSE)) {
                    // updateMarkers runs last, so exit flags it sets are seen by updateStageExit
                    // on the next frame. Player shots update after enemies, so a shot fired this
                    // frame hits enemies that have already moved.
                    worldMap.updateShake();
                    updatePlayerView();
                    updateStageExit();
                    updatePlayers();
                    updateEnemies();
                    updateEnemyShots();
                    updateTraps();
                    updatePlayerShots();
                    updateEffectSprites();
                    updatePickups();
                    updateMarkers();
                    updateOverlayColor();
                } else {
                    MainCanvas.animateBar(2, 0, 0);
                }
                break;

            case 2:
                // The countdown steps once every 22 frames, or at once on each skip input. With
                // the post-decrement, 1 becomes 0, and the next check switches screens.
                if (gameOverTimer++ % 22 == 0 || MainCanvas.isPressed(131072) || MainCanvas.isSpriteTypeActive(Sprite.SKIP)) {
                    if (gameOverCountdown-- <= 0) {
                        gameOverCountdown = 0;
                    }
                }

                if (gameOverCountdown == 0) {
                    MainCanvas.switchScreen(2);
                }

                // Restart respawns the player where the dead sprite stood, in action 15, turned to
                // the facing it had at death. data[1] = 60 gives 60 frames of blinking
                // invulnerability, during which tryHitTargets ignores hits on the player.
                if (MainCanvas.isPressed(327712) || MainCanvas.isSpriteTypeActive(Sprite.RESTART)) {
                    MainCanvas.setPendingScreen(1);
                    spawnPlayer(0, player.posX, player.posY, (byte) 2);
                    player.setSequence(15, 0);

                    if (player.mirrorFlag != lastFacing) {
                        player.toggleOption(1);
                    }

                    player.data[1] = 60;
                }
                break;

            case 4:
                // The mission title ends when its text finishes or on either skip input.
                if (titleText.isFinished() || MainCanvas.isPressed(262177) || MainCanvas.isPressed(134217728)) {
                    MainCanvas.switchScreen(6);
                }
                break;

            case 5:
                if (talkText.isFinished()) {
                    if (talkIndex >= talkLines.length) {
                        MainCanvas.setPendingScreen(1);
                    } else {
                        talkText.setText(talkLines[talkIndex + 1]);
                        talkIndex += 2;
                    }
                }
                break;

            case 6:
                if (titleText.isFinished()) {
                    MainCanvas.switchScreen(2);
                }

                // Post-increment with a reset at 15 keeps colorIndex within 0–15, the bounds of
                // colorCycle.
                if (colorIndex++ >= colorCycle.length - 1) {
                    colorIndex = 0;
                }
                break;

            case 0:
            case 3:
            default:
                break;
            }
        }
    }

    /**
     * Missions up to 3 use track 3, missions 4–6 use track 2, and later ones use track 4.
     */
    private final void playStageMusic() {
        if (stateGate0 != GuardTable.keys[0])
            return;

        SoundManager.stop();
        SoundManager.play(missionNumber <= 3 ? 3 : missionNumber > 3 && missionNumber <= 6 ? 2 : 4);
    }

    /**
     * Takes effect through the pending screen: screen 5 setup reads talkEntry when tick() runs.
     */
    private final void startTalk(int entry) {
        if (stateGate6 != GuardTable.keys[6])
            return;

        talkEntry = entry;
        MainCanvas.setPendingScreen(5);
    }

    /**
     * Enters an action: rewinds to frame 0, selects the sequence, and sets velocity from
     * actionMoves[kind][action]. Control flag 1 turns toward xDir, flag 2 moves along the facing,
     * flag 4 moves along xDir, and flag 8 moves along yDir. Each speed is read from the next array
     * slot. It returns false only when the gate check fails.
     */
    private final boolean startAction(Sprite2 target, int action, int xDir, int yDir) {
        if (stateGate3 != GuardTable.keys[3])
            return false;

        target.frame = 0;
        target.setSequence(action, 0);

        int[] ctrlData = actionMoves[target.imageIndex][action];
        int control = ctrlData[0];
        int index = 1;

        if (DrawUtil.hasFlag(control, 1)) {
            turnTo(target, xDir);
        }

        if (DrawUtil.hasFlag(control, 2)) {
            // Flag 2 takes precedence over flag 4 and both read ctrlData[1]. The vertical speed is
            // therefore ctrlData[2] when a horizontal flag is set and ctrlData[1] when none is.
            target.velX = (target.mirrorFlag == 0 ? 1 : -1) * ctrlData[index++];
        } else if (DrawUtil.hasFlag(control, 4)) {
            target.velX = xDir * ctrlData[index++];
        }

        if (DrawUtil.hasFlag(control, 8)) {
            target.velY = yDir * ctrlData[index];
        }

        return true;
    }

    /**
     * Advances an action according to actionRules[kind][lastSequence]. The chain is checked before
     * play-once or loop, so the new action starts from frame 0 before those are applied.
     */
    private final void updateAction(Sprite2 target, int xDir, int yDir) {
        if (stateGate6 != GuardTable.keys[6])
            return;

        int[] ctrlData = actionRules[target.imageIndex][target.lastSequence];
        int control = ctrlData[0];

        if (DrawUtil.hasFlag(control, 1)) {
            if (target.frame == target.frames.length - 1) {
                startAction(target, ctrlData[1], xDir, yDir);
            }
        } else if (DrawUtil.hasFlag(control, 16) && target.frame == 0) {
            startAction(target, ctrlData[1], xDir, yDir);
        }

        if (DrawUtil.hasFlag(control, 2)) {
            target.playOnce();
        }

        if (DrawUtil.hasFlag(control, 4)) {
            target.loop();
        }
    }

    /**
     * Turns the key mask into a direction code for the input history: 1 for the mask that gives
     * yDir = -1, 2 for the one that gives yDir = +1, 3 or 4 for the two horizontal masks, and 5
     * for the attack mask. The horizontal codes swap when facing is 0, so each code describes a
     * direction relative to the facing.
     */
    private static int getDirBits(int keyMask, int facing) {
        if (stateGate5 != GuardTable.keys[5])
            return 0;

        int dir = 0;
        boolean flip = facing == 0;

        if ((keyMask & 4100) != 0) {
            dir = 1;
        } else if ((keyMask & 8448) != 0) {
            dir = 2;
        } else if ((keyMask & 16400) != 0) {
            dir = flip ? 4 : 3;
        } else if ((keyMask & 32832) != 0) {
            dir = flip ? 3 : 4;
        } else if ((keyMask & 262176) != 0) {
            dir = 5;
        }

        return dir;
    }

    /**
     * Returns true whenever the input history ends with a dash pair, which stops handleInput from
     * running this frame. The dash action starts only from actions 0, 1 and 19, the bits set in
     * 524291.
     */
    private final boolean checkDash(Sprite2 target, int xDir, int yDir) {
        if (stateGate6 != GuardTable.keys[6])
            return false;

        int currentSeq = 1 << target.lastSequence;

        if (DrawUtil.endsWithTail(dashSequences[0]) || DrawUtil.endsWithTail(dashSequences[1]) || DrawUtil.endsWithTail(dashSequences[2])) {
            if ((currentSeq & 524291) != 0) {
                startAction(target, 2, xDir, yDir);
            }

            return true;
        }

        return false;
    }

    /**
     * Creates the player with data = {hit-stop frames, invulnerability frames} and extra = {HP,
     * special meter 0–100, charge gauge}, starting at full HP, a full meter and no charge. It adds
     * a linked shadow sprite.
     */
    private final void spawnPlayer(int spriteId, int x, int y, byte layer) {
        if (stateGate4 != GuardTable.keys[4])
            return;

        Sprite2 obj = Sprite2.create(spriteId, x, y, layer);
        obj.imageIndex = 0;
        obj.data = new byte[2];
        obj.extra = new short[3];
        player = obj;
        obj.extra[0] = (short) playerMaxHp;
        obj.extra[1] = 100;
        obj.extra[2] = 0;
        spawnShadow(obj, 37, obj.posX, obj.posY, obj.mirrorFlag, (byte) 2);
        ObjectRegistry.add(3, obj);
    }

    /**
     * Per-frame player logic. It records input, updates the streak, returns early during hit-stop,
     * runs invulnerability blinking and the combo timer, then turns input into actions, runs the
     * action's behaviour and moves with collision. index is the player's position in list 3, used
     * when the death animation ends.
     */
    private final void updatePlayer(Sprite2 target, int index) {
        if (stateGate1 != GuardTable.keys[1])
            return;

        DrawUtil.feedByte(getDirBits(MainCanvas.pressedKeys, target.mirrorFlag), 3);
        target.applyFlip(target.frame, target.mirrored, target.flipped);
        updateHitStreak(target);

        // While data[0] is positive the player is frozen: the frame counts it down and skips all
        // movement and input. tryHitTargets sets it to the hitFrames of a hit.
        if (target.data[0] > 0) {
            target.data[0]--;
            return;
        }

        // A positive data[1] blinks the sprite on odd frames. When it runs out it becomes -1, so
        // the tryHitTargets check data[1] > 0 no longer ignores hits.
        if (target.data[1] > 0) {
            target.data[1]--;
            target.visible = frameCounter % 2 == 0;
        } else {
            target.data[1] = -1;
            target.visible = true;
        }

        if (comboTimer-- < 0) {
            comboCount = 0;
            comboTimer = -1;
        } else {
            comboX -= 18;
        }

        // Each axis adds its two opposing held masks, so pressing both gives 0.
        int xDir = (MainCanvas.isHeldOrPressed(16400) ? -1 : 0) + (MainCanvas.isHeldOrPressed(32832) ? 1 : 0);
        int yDir = (MainCanvas.isHeldOrPressed(4100) ? -1 : 0) + (MainCanvas.isHeldOrPressed(8448) ? 1 : 0);

        // Reversing vertical input from one frame to the next restarts idle, which ends an ongoing
        // walk or dash.
        if (lastMoveY == -1 && yDir == 1 || lastMoveY == 1 && yDir == -1) {
            startAction(target, 0, xDir, yDir);
        }

        if (xDir != 0) {
            lastMoveX = xDir;
        }

        if (yDir != 0) {
            lastMoveY = yDir;
        }

        tickOverlay();

        // A dash this frame replaces all button handling. updateAction still runs afterwards, so a
        // chain due on this frame happens anyway.
        if (!checkDash(target, xDir, yDir)) {
            handleInput(target, xDir, yDir);
        }

        updateAction(target, xDir, yDir);
        updateRegen(target);

        switch (target.lastSequence) {
        case 0:
            target.velX = 0;
            target.velY = 0;
            lastMoveX = 0;
            lastMoveY = 0;

            if (xDir != 0 || yDir != 0) {
                startAction(target, 1, xDir, yDir);
            }

            // Idle-only regeneration runs every 15 frames. The +1 HP check compares the value from
            // before the increment, so at max - 1 it reaches max, and at max it goes one over
            // before being clamped back.
            if (addAoyi1 == 1 && frameCounter % 15 == 0) {
                if (++target.extra[1] >= 100) {
                    target.extra[1] = 100;
                }
            }

            if (addAoyi10 == 1 && frameCounter % 15 == 0 && (target.extra[1] += 10) >= 100) {
                target.extra[1] = 100;
            }

            if (addHp1 == 1 && frameCounter % 15 == 0 && target.extra[0]++ >= (short) playerMaxHp) {
                target.extra[0] = (short) playerMaxHp;
            }

            if (addHp10 == 1 && frameCounter % 15 == 0 && (target.extra[0] += 10) >= (short) playerMaxHp) {
                target.extra[0] = (short) playerMaxHp;
            }
            break;

        // Walking uses 4 horizontally and 3 vertically and drops back to idle as soon as there is
        // no input.
        case 1:
            target.velX = xDir * 4;
            target.velY = yDir * 3;
            lastMoveX = 0;
            lastMoveY = 0;

            if (xDir == 0 && yDir == 0) {
                startAction(target, 0, xDir, yDir);
            }
            break;

        // The dash keeps the direction recorded this frame: for example, lastMoveX = 1 gives velX
        // 6, and lastMoveY = -1 gives velY -4.
        case 2:
            target.velX = lastMoveX * 6;
            target.velY = lastMoveY * 4;
            break;

        // The attack chain stands still and tests box 2 against enemies every frame of the
        // animation. Actions 3 and 4 give no hit-stop and deal 15; action 5 gives 2 frames of
        // hit-stop and deals 20.
        case 3:
            target.velX = 0;
            target.velY = 0;
            tryHitTargets(target, 2, 5, 1, false, (byte) 0, (short) 15);
            break;

        case 4:
            target.velX = 0;
            target.velY = 0;
            tryHitTargets(target, 2, 5, 1, false, (byte) 0, (short) 15);
            break;

        case 5:
            target.velX = 0;
            target.velY = 0;
            tryHitTargets(target, 2, 5, 1, false, (byte) 2, (short) 20);
            break;

        case 6:
            if (target.frame == 1) {
                spawnEffectSprite(8, target.posX, target.posY - 45, target.mirrorFlag, (byte) 3);
            }

            // Action 6 speeds up by 2 per frame along the facing until frame 6, then stops. Frame
            // 1 spawns its trail effect 45 pixels above the feet.
            target.velX = target.frame < 6 ? target.velX + (target.mirrorFlag == 0 ? 2 : -2) : 0;
            target.velY = 0;
            tryHitTargets(target, 2, 5, 1, false, (byte) 2, (short) 15);
            break;

        case 7:
            if (target.frame == 1) {
                spawnEffectSprite(8, target.posX, target.posY - 45, target.mirrorFlag, (byte) 3);
            }

            target.velX = 0;
            target.velY = 0;
            tryHitTargets(target, 2, 5, 1, false, (byte) 1, (short) 10);
            break;

        case 8:
            // The dash attack runs at 2 along the facing: clampSpeed(4, -2) gives 2 and
            // clampSpeed(-4, -2) gives -2.
            target.velX = clampSpeed(target.mirrorFlag == 0 ? 4 : -4, -2);
            target.velY = 0;
            tryHitTargets(target, 2, 5, 1, false, (byte) 2, (short) 8);
            break;

        case 9:
            target.velX = 0;
            target.velY = 0;
            break;

        // The full special stands in place until the frame in comboFrames[comboIndex]. On that
        // frame it lunges 8 along the facing, flashes the overlay for 2 frames, and hits every
        // enemy in stagger action 2 with sparks and a random-strength camera shake.
        case 10:
            target.velY = 0;

            if (target.frame == comboFrames[comboIndex]) {
                target.velX = target.mirrorFlag == 0 ? 8 : -8;
                setOverlayTimer(2);

                for (int o = ObjectRegistry.lists[5].length - 1; o >= 0; --o) {
                    Sprite2 monster = ObjectRegistry.lists[5][o];

                    if (monster.lastSequence == 2) {
                        spawnEffectSprite(DrawUtil.randomRange(0, 1) == 0 ? 13 : 14, monster.posX, monster.posY - (monster.getHeight(1) >> 1), monster.mirrorFlag, (byte) 3);
                        spawnEffectSprite(15, monster.posX, monster.posY - 30, monster.mirrorFlag, (byte) 3);
                        spawnEffectSprite(16, monster.posX, monster.posY - 20, monster.mirrorFlag, (byte) 3);
                        int lr = DrawUtil.randomRange(0, 1);
                        shakeCamera(lr == 0 ? (byte) 5 : (byte) 8, lr == 0 ? (byte) 4 : (byte) 8);
                    }
                }

                if (++comboIndex == comboFrames.length - 1) {
                    comboIndex = 0;
                    spawnEffectSprite(12, target.posX + target.getMinX(1) + target.getWidth(1), target.posY, target.mirrorFlag, (byte) 3);
                }
            } else if (target.frame >= 36 && target.frame <= 41) {
                target.velX += target.mirrorFlag == 0 ? 1 : -1;
            } else {
                target.velX = 0;
            }
            break;

        // Action 11 adds 2 per frame against the facing. Actions 13 and 14 hold a fixed 4 against
        // the facing.
        case 11:
            target.velX += target.mirrorFlag == 0 ? -2 : 2;
            break;

        case 13:
            target.velX = target.mirrorFlag == 0 ? -4 : 4;
            break;

        case 14:
            target.velX = target.mirrorFlag == 0 ? -4 : 4;

            // A knockback with HP at or below zero turns into the death action 16 one frame before
            // its end.
            if (target.extra[0] <= 0 && target.frame == target.frames.length - 2) {
                startAction(target, 16, xDir, yDir);
            }
            break;

        // The death action blinks. At its last frame it queues game over, stores the facing,
        // unlinks the shadow so updateMarker removes it, and removes the player from list 3. The
        // player field still refers to this sprite.
        case 16:
            target.visible = frameCounter % 2 == 0;

            if (target.frame == target.frames.length - 1) {
                MainCanvas.setPendingScreen(2);
                lastFacing = target.mirrorFlag;
                target.linked.linked = null;
                target.linked = null;
                ObjectRegistry.removeAt(3, index);
            }
            break;

        case 17:
            target.velX = 0;
            break;

        // While charging, every fifth frame spawns two effects facing opposite ways and shakes the
        // camera.
        case 18:
            if (frameCounter % 5 == 0) {
                spawnEffectSprite(12, target.posX + 10, target.posY, 0, (byte) 2);
                spawnEffectSprite(12, target.posX + 10, target.posY, 1, (byte) 2);
                shakeCamera((byte) 5, (byte) 4);
            }
            break;

        // On release, frame 2 fires based on hitStreak: levels 1–2 fire one kind-35 shot at speed
        // 20, level 3 or more also starts a 20-shot burst, and level 0 cancels into attack action
        // 4 instead.
        case 19:
            if (target.frame == 2) {
                if (hitStreak > 0 && hitStreak <= 2) {
                    spawnPlayerShot(35, target.posX, target.posY - 1, (byte) 20, (byte) 0, target.mirrorFlag, (byte) 2);
                } else if (hitStreak > 2) {
                    spawnPlayerShot(35, target.posX, target.posY - 1, (byte) 20, (byte) 0, target.mirrorFlag, (byte) 2);
                    shotBurstTimer = 20;
                } else {
                    startAction(target, 4, xDir, yDir);
                }
            }
            break;
        }

        // Movement and collision run after every branch, including a frame where the death case
        // removed the sprite.
        moveWithCollision(target, xDir, yDir, true);
    }

    /**
     * Regeneration for the "5" upgrades runs every 15 frames in any action, except that the meter
     * does not fill during the full special actions 9 and 10. Both values are clamped to their
     * caps.
     */
    private final void updateRegen(Sprite2 target) {
        if (stateGate0 != GuardTable.keys[0])
            return;

        if (addHp5 == 1 && frameCounter % 15 == 0 && (target.extra[0] += 5) >= (short) playerMaxHp) {
            target.extra[0] = (short) playerMaxHp;
        }

        if (addAoyi5 == 1 && target.lastSequence != 10 && target.lastSequence != 9 && frameCounter % 15 == 0 && (target.extra[1] += 5) >= 100) {
            target.extra[1] = 100;
        }
    }

    /**
     * Maps buttons and touch zones to actions. The attack, charge, special and full-special inputs
     * are checked one after another, so more than one can start an action in the same frame and
     * the last one wins.
     */
    private final void handleInput(Sprite2 target, int xDir, int yDir) {
        if (stateGate6 != GuardTable.keys[6])
            return;

        // Attack comes from the attack mask or from a pointer press in the upper half of the view.
        // Idle or walk starts attack 3, dash starts dash attack 8, and 3→4→5 chain only at the
        // last frame after a connecting hit.
        if (MainCanvas.isHeldOrPressed(262176) || MainCanvas.isHeldOrPressed(134217728) && MainCanvas.prevPointerY >= MainCanvas.viewY && MainCanvas.prevPointerY <= MainCanvas.viewY + (MainCanvas.viewHeight >> 1)) {
            switch (target.lastSequence) {
            case 0:
            case 1:
                startAction(target, 3, xDir, yDir);
                break;

            case 2:
                startAction(target, 8, xDir, yDir);
                break;

            case 3:
                if (comboHit && target.frame == target.frames.length - 1) {
                    startAction(target, 4, xDir, yDir);
                    comboHit = false;
                }
                break;

            case 4:
                if (comboHit && target.frame == target.frames.length - 1) {
                    startAction(target, 5, xDir, yDir);
                    comboHit = false;
                }
                break;
            }
        }

        // Holding charge from idle, walk or dash starts action 18. Holding it in any other action
        // except 18 cancels charging, the streak and the gauge. The gauge rises by 8 per held
        // frame either way, so 13 frames reach 104 and raise hitStreak.
        if (MainCanvas.isHeldOrPressed(10) || MainCanvas.isHeldOrPressed(134217728) && isPointerInZone(MainCanvas.viewX + (quarterWidth << 1), quarterWidth * 3)) {
            if (target.lastSequence != 18) {
                switch (target.lastSequence) {
                default:
                    charging = false;
                    hitStreak = 0;
                    target.extra[2] = 0;
                    break;

                case 0:
                case 1:
                case 2:
                    startAction(target, 18, xDir, yDir);
                    charging = true;
                    break;
                }
            }

            target.extra[2] += 8;
        } else if (charging) {
            startCombo();
            startAction(target, 19, xDir, yDir);
            charging = false;
        }

        if (MainCanvas.isPressed(128) || MainCanvas.isHeldOrPressed(134217728) && isPointerInZone(MainCanvas.viewX, quarterWidth)) {
            switch (target.lastSequence) {
            default:
                break;

            case 0:
            case 1:
            case 2:
                startAction(target, 6, 0, 0);
                break;

            case 3:
            case 4:
            case 5:
                // Actions 3–5 can be cancelled into a special only in their last three frames; an
                // 8-frame attack allows it on frames 5, 6 and 7.
                if (target.frame >= target.frames.length - 3) {
                    startAction(target, 6, 0, 0);
                }
                break;
            }
        } else if (MainCanvas.isPressed(512) || MainCanvas.isPressed(134217728) && isPointerInZone(MainCanvas.viewX + quarterWidth, quarterWidth << 1)) {
            switch (target.lastSequence) {
            default:
                break;

            case 0:
            case 1:
            case 2:
                startAction(target, 7, 0, 0);
                break;

            case 3:
            case 4:
            case 5:
                if (target.frame >= target.frames.length - 3) {
                    startAction(target, 7, 0, 0);
                }
                break;
            }
        }

        // The rightmost touch zone and the mask 1 try the full special, which checks its own
        // conditions.
        if (MainCanvas.isPressed(1) || MainCanvas.isHeldOrPressed(134217728) && isPointerInZone(MainCanvas.viewX + quarterWidth * 3, quarterWidth << 2)) {
            startFullSpecial(target, xDir, yDir);
        }
    }

    /**
     * Checks the last pointer position against a band 30 pixels tall whose top sits above the HUD,
     * with x between left and right inclusive. With viewX = 0 and a 240 view, the zones used are
     * 0–60, 60–120, 120–180 and 180–240.
     */
    private final boolean isPointerInZone(int left, int right) {
        if (stateGate2 != GuardTable.keys[2])
            return false;

        int zoneTop = MainCanvas.viewY + MainCanvas.viewHeight - playerStu.getImageHeight(0) - gameStu.getImageWidth(0) - 15;

        return !(MainCanvas.prevPointerX < left || MainCanvas.prevPointerX > right || MainCanvas.prevPointerY < zoneTop || MainCanvas.prevPointerY > zoneTop + 30);
    }

    /**
     * The full special needs a full meter, and the player must not be in actions 9, 10, 12, 13, 14
     * or 16 (the bits of 95744). It hides the map, enters the pose action 9, and spawns the flash
     * sprites. When effect 9 ends, the damaging action 10 begins.
     */
    private final void startFullSpecial(Sprite2 target, int xDir, int yDir) {
        if (stateGate6 != GuardTable.keys[6])
            return;

        int currentSeq = 1 << target.lastSequence;

        if (target.extra[1] >= 100 && (currentSeq & 95744) == 0) {
            flashDone = false;
            worldMap.visible = false;
            startAction(target, 9, xDir, yDir);
            spawnEffectSprite(11, TileScene.viewX, TileScene.viewY, 0, (byte) 3);
            spawnEffectSprite(11, TileScene.viewX + TileScene.viewWidth, TileScene.viewY, 0, (byte) 3);
            spawnEffectSprite(8, target.posX, target.posY - 20, target.mirrorFlag, (byte) 3);
            spawnEffectSprite(9, TileScene.viewX, TileScene.viewY, 0, (byte) 3);
        }
    }

    /**
     * Shows the streak row and restarts its timer, so the streak survives while hits keep coming.
     * With a streak it flashes the overlay for 1 frame; without one it empties the charge gauge.
     */
    private final void startCombo() {
        if (stateGate4 != GuardTable.keys[4])
            return;

        if (hitStreak > 0) {
            showStreak = true;
            showStreakIcon = false;
            streakTimer = 0;
            setOverlayTimer(1);
        } else {
            showStreak = true;
            showStreakIcon = false;
            streakTimer = 0;
            player.extra[2] = 0;
        }
    }

    private final void startStreak() {
        if (stateGate0 != GuardTable.keys[0])
            return;

        showStreakIcon = true;
        streakFrame = 5;
    }

    /**
     * Returns true on the fifth consecutive call after streakTimer was reset: it compares 0, 1, 2
     * and 3, then 4 passes and the timer resets to 0.
     */
    private final boolean tickStreak() {
        if (stateGate5 != GuardTable.keys[5])
            return false;

        if (showStreak && streakTimer++ >= 4) {
            streakTimer = 0;
            return true;
        }

        return false;
    }

    /**
     * Cycles through 5, 6 and 7: at 7 the comparison succeeds and the frame goes back to 5.
     */
    private final void tickStreakFrame() {
        if (stateGate1 != GuardTable.keys[1])
            return;

        if (streakFrame++ >= 7) {
            streakFrame = 5;
        }
    }

    /**
     * Turns a full charge gauge into a streak level. From level 4 up, the gauge stays at 100, so
     * the next frame raises the level again until it caps at 5. At level 5 an aura effect appears
     * every sixth frame unless the player is being knocked down or dying.
     */
    private final void updateHitStreak(Sprite2 target) {
        if (stateGate4 != GuardTable.keys[4])
            return;

        if (target.extra[2] >= 100) {
            target.extra[2] = hitStreak >= 4 ? (short) 100 : (short) 0;

            if (hitStreak++ >= 5) {
                hitStreak = 5;

                if (player != null && player.lastSequence != 14 && player.lastSequence != 12 && player.lastSequence != 16 && frameCounter % 6 == 0) {
                    spawnEffectSprite(17, player.posX, player.posY, player.mirrorFlag, (byte) 4);
                }
            }

            if (hitStreak == 1) {
                startStreak();
            }
        }

        // The streak ends when tickStreak reports five frames without a startCombo.
        if (tickStreak()) {
            showStreak = false;
            hitStreak = 0;
        }

        tickStreakFrame();
    }

    /**
     * Applies the full special to one enemy, and drains one meter point per call, so the meter
     * falls once per enemy per frame. Enemies inside the view and not in actions 5–8 (mask 480)
     * are staggered each frame, and on the player's last frame they are knocked back with 127
     * damage.
     */
    private final boolean hitByFullSpecial(Sprite2 target) {
        if (stateGate5 != GuardTable.keys[5])
            return false;

        if (player.lastSequence == 10) {
            if (player.extra[1]-- <= 0) {
                player.extra[1] = 0;
            }

            int currentSeq = 1 << target.lastSequence;

            if (target.posX >= TileScene.viewX && target.posX <= TileScene.viewX + TileScene.viewWidth && target.posY >= TileScene.viewY && target.posY <= TileScene.viewY + TileScene.viewHeight && (currentSeq & 480) == 0) {
                if (player.frame == player.frames.length - 1) {
                    startAction(target, 5, 0, 0);
                    target.extra[0] -= 127;
                } else {
                    startAction(target, 2, 0, 0);
                }

                return true;
            }
        }

        return false;
    }

    private static void addSpecial(Sprite2 target, short value) {
        if (stateGate5 != GuardTable.keys[5])
            return;

        // Caps the meter at 100: for example, 98 plus 5 gives 100.
        target.extra[1] = target.extra[1] + value >= 100 ? 100 : (short) (target.extra[1] + value);
    }

    /**
     * Facing 0 faces positive x. The sprite turns when dx points the other way, and the method
     * returns whether it turned.
     */
    private static boolean turnTo(Sprite2 target, int dx) {
        if (stateGate6 != GuardTable.keys[6])
            return false;

        if (dx != 0 && (target.mirrorFlag == 0 && dx < 0 || target.mirrorFlag == 1 && dx > 0)) {
            target.toggleOption(1);
            return true;
        }

        return false;
    }

    /**
     * Moves current by delta toward zero without crossing it: clampSpeed(4, -2) is 2,
     * clampSpeed(-4, -2) is -2, and clampSpeed(1, -2) would cross to -1 and so returns 0. A
     * current of 0 takes the negative branch.
     */
    private static int clampSpeed(int current, int delta) {
        if (stateGate2 != GuardTable.keys[2])
            return 0;

        int next = current + (current > 0 ? 1 : -1) * delta;

        return current > 0 && next >= 0 || current < 0 && next <= 0 ? next : 0;
    }

    private final boolean moveWithCollision(Sprite2 target, int xDir, int yDir, boolean applyVel) {
        if (stateGate5 != GuardTable.keys[5])
            return false;

        return moveAndCollide(target, xDir, yDir, applyVel, true);
    }

    /**
     * Applies velocity through tile collision. checkCollision returns 0 to block both axes, 1 to
     * allow x only, 2 to allow y only and 3 to allow both. Moving down past the floor line skips
     * the move for that frame, and the ground clamp runs afterwards.
     */
    private final boolean moveAndCollide(Sprite2 target, int xDir, int yDir, boolean applyVel, boolean checkTerrain) {
        if (stateGate6 != GuardTable.keys[6])
            return false;

        int currentSeq = 1 << target.lastSequence;

        // Turning around during idle, walk, dash or action 10 (mask 1031) is allowed, but turning
        // during a dash (bit 4) cancels it back to idle.
        if (applyVel && (currentSeq & 1031) != 0 && turnTo(target, xDir) && (currentSeq & 4) != 0) {
            startAction(target, 0, xDir, yDir);
        }

        if (checkTerrain && !isAboveFloor(target, yDir)) {
            switch (worldMap.checkCollision(target)) {
            case 0:
                target.velX = 0;
                target.velY = 0;
                break;

            case 1:
                target.translate(target.velX, 0);
                break;

            case 2:
                target.translate(0, target.velY);
                break;

            case 3:
                target.translate(target.velX, target.velY);
                break;
            }
        }

        clampToGround(target);
        return true;
    }

    private final void shakeCamera(byte offset, byte duration) {
        if (stateGate5 != GuardTable.keys[5])
            return;

        worldMap.setShake(false, true, offset, duration);
    }

    /**
     * Exits only fire once the enemy list is empty. A stage exit saves and leaves through screen
     * 3. A mission exit advances missionNumber: for example, 4 becomes 5 and opens screen 4 for
     * title entry 6, while 9 becomes 10, is set back to 9 and opens screen 6.
     */
    private final void updateStageExit() {
        if (stateGate4 != GuardTable.keys[4])
            return;

        if (ObjectRegistry.lists[5].length <= 0) {
            if (pendingStageExit) {
                MainCanvas.requestScreen(3);
                saveProgress();
                pendingStageExit = false;
            }

            if (pendingMissionExit) {
                if (missionNumber++ >= 10) {
                    missionNumber = 10;
                }

                if (missionNumber <= 9) {
                    MainCanvas.requestScreen(4);
                    SoundManager.stop();
                }

                if (missionNumber == 10) {
                    missionNumber = 9;
                    MainCanvas.requestScreen(6);
                    SoundManager.stop();
                }

                MainCanvas.setInt1(15, missionNumber);
                saveProgress();
                pendingMissionExit = false;
            }
        }
    }

    /**
     * Writes HP, meter, money, kills and stage to slots 2, 3, 4, 14 and 1, raises the highest
     * stage in slot 0 when needed, and then saves slot 1.
     */
    private final void saveProgress() {
        if (stateGate5 != GuardTable.keys[5])
            return;

        MainCanvas.setInt1(2, player.extra[0]);
        MainCanvas.setInt1(3, player.extra[1]);
        MainCanvas.setInt1(4, money);
        MainCanvas.setInt1(14, killCount);
        MainCanvas.setInt1(1, currentStage);

        if (currentStage >= highestStage) {
            highestStage = currentStage;
            MainCanvas.setInt1(0, highestStage);
        }

        MainCanvas.saveSlot(1);
    }

    /**
     * Reads the stats and upgrade flags that spawnPlayer, the regeneration code and the damage
     * formulas use. It must run before spawnPlayer so that starting HP equals playerMaxHp.
     */
    private final void loadStats() {
        if (stateGate7 != GuardTable.keys[7])
            return;

        money = MainCanvas.getInt1(4);
        killCount = MainCanvas.getInt1(14);
        playerMaxHp = MainCanvas.getInt1(5);
        playerAtt = MainCanvas.getInt1(6);
        playerDefence = MainCanvas.getInt1(7);
        addAoyi1 = MainCanvas.getInt1(8);
        addHp1 = MainCanvas.getInt1(9);
        addHp5 = MainCanvas.getInt1(10);
        addAoyi5 = MainCanvas.getInt1(11);
        addAoyi10 = MainCanvas.getInt1(12);
        addHp10 = MainCanvas.getInt1(13);
    }

    /**
     * Creates a player shot in list 4 that moves at speedX along its facing. data[0] starts at 0
     * and is the delay counter checked by updatePlayerShot.
     */
    private final void spawnPlayerShot(int spriteId, int x, int y, byte speedX, byte speedY, int facing, byte layer) {
        if (stateGate2 != GuardTable.keys[2])
            return;

        try {
            Sprite2 sprite = Sprite2.create(spriteId, x, y, layer);

            if (facing == 1) {
                sprite.toggleOption(1);
            }

            sprite.velX = sprite.mirrorFlag == 0 ? speedX : -speedX;
            sprite.velY = speedY;
            sprite.data = new byte[1];
            ObjectRegistry.add(4, sprite);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void updatePlayerShot(Sprite2 target, int index) {
        if (stateGate4 != GuardTable.keys[4])
            return;

        // Post-decrement: the frame that reads 0 returns after setting -1, so a new shot waits one
        // frame before acting.
        if (target.data[0]-- >= 0)
            return;

        target.applyFlip(target.frame, target.mirrored, target.flipped);

        switch (target.imageIndex) {
        // A kind-35 shot flies until it is 40 pixels outside the view, hitting enemies for 40 with
        // one frame of hit-stop. A kind-36 burst shot hits for 50 until playOnce returns true, and
        // is then removed.
        case 35:
            if (target.posX >= TileScene.viewX - 40 && target.posX < TileScene.viewX + TileScene.viewWidth + 40) {
                target.loop();
                target.step();
                tryHitTargets(target, 2, 5, 1, false, (byte) 1, (short) 40);
            } else {
                ObjectRegistry.removeAt(4, index);
            }
            break;

        case 36:
            if (!target.playOnce()) {
                target.step();
                tryHitTargets(target, 2, 5, 1, false, (byte) 1, (short) 50);
            } else {
                ObjectRegistry.removeAt(4, index);
            }
            break;
        }
    }

    /**
     * The scene value is enemy HP in tenths: a value of 5 gives 50 HP. extra[1] keeps the starting
     * HP as the maximum for the boss bar. data holds hit-stop frames, the wander choice and the
     * attack cooldown.
     */
    private final void spawnEnemy(int spriteId, int x, int y, int facing, byte layer, short hp) {
        if (stateGate6 != GuardTable.keys[6])
            return;

        Sprite2 sprite = Sprite2.create(spriteId, x, y, layer);

        if (facing == 1) {
            sprite.toggleOption(1);
        }

        sprite.data = new byte[3];
        sprite.extra = new short[3];
        sprite.extra[0] = (short) (hp * 10);
        sprite.extra[1] = (short) (hp * 10);
        spawnShadow(sprite, 37, sprite.posX, sprite.posY, sprite.mirrorFlag, (byte) 2);
        ObjectRegistry.add(5, sprite);
        sprite.extra[2] = 0;
    }

    /**
     * Per-frame enemy logic. Hit-stop freezes it first, then rule chaining and the full special
     * are applied, then the current action's behaviour, and finally facing and collision through
     * applyMovement.
     */
    private final void updateEnemy(Sprite2 target) {
        if (stateGate4 != GuardTable.keys[4])
            return;

        target.applyFlip(target.frame, target.mirrored, target.flipped);

        if (target.data[0] > 0) {
            target.data[0]--;
            return;
        }

        updateAction(target, 0, 0);
        hitByFullSpecial(target);

        switch (target.lastSequence) {
        default:
            break;

        case 0:
        case 1:
            updateWander(target);
            updateChase(target);
            break;

        // Stagger action 2: a player doing action 6 pulls the enemy 1 pixel per frame toward the
        // player's side. Kinds 5 and 6 can break out into action 10 when randomRange(0, 8) returns
        // 1.
        case 2:
            if (player.lastSequence == 6) {
                target.velX += player.posX <= target.posX ? 1 : -1;
            }

            if ((target.imageIndex == 5 || target.imageIndex == 6) && player.lastSequence != 10 && DrawUtil.randomRange(0, 8) == 1) {
                startAction(target, 10, 0, 0);
            }
            break;

        // One frame before action 3 ends, the enemy moves on to action 6 or 4 and shakes the
        // camera. randomRange(0, 3) <= 0 picks 6.
        case 3:
            if (target.frame == target.frames.length - 2) {
                startAction(target, DrawUtil.randomRange(0, 3) <= 0 ? 6 : 4, 0, 0);
                shakeCamera((byte) 5, (byte) 4);
            }
            break;

        case 4:
            if (target.frame % 3 == 0) {
                spawnEffectSprite(10, target.posX, target.posY - target.getHeight(1), target.mirrorFlag, (byte) 3);
            }
            break;

        // Action 5 pushes the enemy back at 5 pixels per frame against its facing, except on its
        // first two and last two frames.
        case 5:
            if (target.frame > 1 && target.frame < target.frames.length - 2) {
                target.velX = target.mirrorFlag == 1 ? 5 : -5;
            }

            // When kind 5 or 6 reaches zero HP in action 5, the view flashes for 20 frames and
            // list-5 sprites get HP -1 and are sent into action 5 if not already in it.
            if ((target.imageIndex == 5 || target.imageIndex == 6) && target.extra[0] <= 0) {
                setOverlayTimer(20);

                for (int index = ObjectRegistry.lists[5].length - 1; index >= 0; --index) {
                    if (ObjectRegistry.lists[5][index].imageIndex != 5 || ObjectRegistry.lists[5][index].imageIndex != 6) {
                        ObjectRegistry.lists[5][index].extra[0] = -1;

                        if (ObjectRegistry.lists[5][index].lastSequence != 5) {
                            startAction(ObjectRegistry.lists[5][index], 5, 0, 0);
                        }
                    }
                }
            }
            break;

        case 6:
            if (target.frame == 0) {
                shakeCamera((byte) 5, (byte) 4);
            }

            if (target.frame > 1) {
                target.velX = target.mirrorFlag == 1 ? 5 : -5;
            }

            // Action 6 becomes death action 8 at its last frame if HP is at or below zero.
            if (target.extra[0] <= 0 && target.frame == target.frames.length - 1) {
                startAction(target, 8, 0, 0);
            }
            break;

        // One frame before the death animation ends, the enemy and its shadow link are removed, a
        // random drop may spawn, the kill count rises and the player gains 5 meter.
        case 8:
            target.visible = frameCounter % 2 == 0;

            if (target.frame == target.frames.length - 2) {
                target.linked.linked = null;
                target.linked = null;
                spriteManager.remove(5, target);

                if (DrawUtil.randomRange(0, 1) == 1) {
                    spawnRandomDrop(target);
                }

                killCount++;
                addSpecial(player, (short) 5);
            }
            break;

        // Attack action 9 by kind: kind 1 fires a kind-26 shot from the front of its box 2 one
        // frame before the end, and the other kinds test box 2 against the player every frame for
        // 10, or 25 for kind 7.
        case 9:
            switch (target.imageIndex) {
            case 1:
                if (target.frame == target.frames.length - 2) {
                    spawnEnemyShot(26, target.posX + target.getMinX(2) + target.getWidth(2), target.posY, target.mirrorFlag, (byte) 2);
                }
                break;

            case 2:
            case 3:
            case 4:
                tryHitTargets(target, 2, 3, 1, false, (byte) 2, (short) 10);
                break;

            case 5:
            case 6:
                tryHitTargets(target, 2, 3, 1, false, (byte) 5, (short) 10);
                break;

            case 7:
                tryHitTargets(target, 2, 3, 1, false, (byte) 5, (short) 25);
                break;
            }
            break;

        // Action 10 belongs to kinds 5 and 6: kind 5 fires a kind-27 shot on frame 2, while kind 6
        // strikes directly.
        case 10:
            if (target.imageIndex == 5 && target.frame == 2) {
                spawnEnemyShot(27, target.posX, target.posY + 1, target.mirrorFlag, (byte) 2);
            }

            if (target.imageIndex == 6) {
                tryHitTargets(target, 2, 3, 1, false, (byte) 5, (short) 10);
            }
            break;

        // Action 11 strikes every frame. For kind 6 it shakes the camera on frame 8 and on frame
        // 10 spawns two kind-28 shots 60 pixels to either side.
        case 11:
            tryHitTargets(target, 2, 3, 1, false, (byte) 5, (short) 10);

            if (target.imageIndex == 6) {
                if (target.frame == 8) {
                    shakeCamera((byte) 8, (byte) 8);
                }

                if (target.frame == 10) {
                    spawnEnemyShot(28, target.posX + 60, target.posY, 0, (byte) 2);
                    spawnEnemyShot(28, target.posX - 60, target.posY, 1, (byte) 2);
                }
            }
            break;

        // Action 12 charges at 10 pixels per frame against the facing from frame 1 onward.
        case 12:
            if (target.frame > 0) {
                target.velX = target.mirrorFlag == 0 ? -10 : 10;
            }
            break;
        }

        applyMovement(target, true, true);
    }

    /**
     * Turns the enemy toward the player's x. At equal x nothing changes.
     */
    private final void faceToward(Sprite2 target) {
        if (stateGate4 != GuardTable.keys[4])
            return;

        if (player.posX < target.posX && target.mirrorFlag == 0 || player.posX > target.posX && target.mirrorFlag == 1) {
            target.toggleOption(1);
        }
    }

    /**
     * Every tenth frame the enemy picks a choice from 0 to 3: 0 and 3 mean idle, 1 and 2 mean
     * walk. A walking enemy steers to a point 45 pixels left of the player for choice 1 or 53
     * pixels right for choice 2, and idles once it arrives.
     */
    private final void updateWander(Sprite2 target) {
        if (stateGate0 != GuardTable.keys[0])
            return;

        if (frameCounter % 10 == 0) {
            target.data[1] = (byte) DrawUtil.randomRange(0, 3);

            switch (target.data[1]) {
            case 0:
                startAction(target, 0, 0, 0);
                break;

            case 1:
                startAction(target, 1, 0, 0);
                break;

            case 2:
                startAction(target, 1, 0, 0);
                break;

            case 3:
                startAction(target, 0, 0, 0);
                break;
            }
        }

        switch (target.imageIndex) {
        case 1:
            if (target.lastSequence != 0) {
                if (target.data[1] == 1) {
                    if (steerTo(target, -45, 3, 2)) {
                        startAction(target, 0, 0, 0);
                    }
                } else if (target.data[1] == 2 && steerTo(target, 53, 3, 2)) {
                    startAction(target, 0, 0, 0);
                }
            }
            break;

        case 2:
            if (target.lastSequence != 0) {
                if (target.data[1] == 1) {
                    if (steerTo(target, -45, 2, 1)) {
                        startAction(target, 0, 0, 0);
                    }
                } else if (target.data[1] == 2 && steerTo(target, 53, 2, 1)) {
                    startAction(target, 0, 0, 0);
                }
            }
            break;

        case 3:
            if (target.lastSequence != 0) {
                if (target.data[1] == 1) {
                    if (steerTo(target, -45, 2, 1)) {
                        startAction(target, 0, 0, 0);
                    }
                } else if (target.data[1] == 2 && steerTo(target, 53, 2, 1)) {
                    startAction(target, 0, 0, 0);
                }
            }
            break;

        case 4:
            if (target.lastSequence != 0) {
                if (target.data[1] == 1) {
                    if (steerTo(target, -45, 2, 1)) {
                        startAction(target, 0, 0, 0);
                    }
                } else if (target.data[1] == 2 && steerTo(target, 53, 2, 1)) {
                    startAction(target, 0, 0, 0);
                }
            }
            break;

        case 5:
            if (target.lastSequence != 0) {
                if (target.data[1] == 1) {
                    if (steerTo(target, -45, 4, 2)) {
                        startAction(target, 0, 0, 0);
                    }
                } else if (target.data[1] == 2 && steerTo(target, 53, 4, 2)) {
                    startAction(target, 0, 0, 0);
                }
            }
            break;

        case 6:
            if (target.lastSequence != 0) {
                if (target.data[1] == 1) {
                    if (steerTo(target, -45, 4, 2)) {
                        startAction(target, 0, 0, 0);
                    }
                } else if (target.data[1] == 2 && steerTo(target, 53, 4, 2)) {
                    startAction(target, 0, 0, 0);
                }
            }
            break;

        case 7:
            if (target.lastSequence != 0) {
                if (target.data[1] == 1) {
                    if (steerTo(target, -45, 4, 2)) {
                        startAction(target, 0, 0, 0);
                    }
                } else if (target.data[1] == 2 && steerTo(target, 53, 4, 2)) {
                    startAction(target, 0, 0, 0);
                }
            }
            break;
        }
    }

    /**
     * Counts down the attack cooldown data[2] every frame and, once it is out, lets each kind
     * attack. Kinds 1 and 4 attack when within 10 pixels of the player's y and on screen; the
     * others attack on contact.
     */
    private final void updateChase(Sprite2 target) {
        if (stateGate4 != GuardTable.keys[4])
            return;

        target.data[2]--;

        switch (target.imageIndex) {
        case 1:
            if (target.data[2] <= 0 && Math.abs(player.posY - target.posY) <= 10 && target.posX >= TileScene.viewX && target.posX <= TileScene.viewX + TileScene.viewWidth) {
                startAction(target, 9, 0, 0);
                setCooldown(target, 60);
            }
            break;

        case 2:
            // In idle or walk the attacker's action bits miss the 9–11 mask in tryHitTargets, so
            // these calls deal no damage. They only report whether the attack box touches the
            // player.
            if (target.data[2] <= 0 && tryHitTargets(target, 2, 3, 1, false, (byte) 0, (short) 0)) {
                startAction(target, 9, 0, 0);
                setCooldown(target, 15);
            }
            break;

        case 3:
            if (target.data[2] <= 0 && tryHitTargets(target, 2, 3, 1, false, (byte) 0, (short) 0)) {
                startAction(target, DrawUtil.randomRange(0, 1) == 0 ? 9 : 11, 0, 0);
                setCooldown(target, 15);
            }
            break;

        case 4:
            if (target.data[2] <= 0 && Math.abs(player.posY - target.posY) <= 10 && target.posX >= TileScene.viewX && target.posX <= TileScene.viewX + TileScene.viewWidth) {
                startAction(target, 9, 0, 0);
                setCooldown(target, 60);
            }
            break;

        case 5:
            if (target.data[2] <= 0 && tryHitTargets(target, 2, 3, 1, false, (byte) 5, (short) 10)) {
                startAction(target, DrawUtil.randomRange(0, 1) == 0 ? 9 : 11, 0, 0);
                setCooldown(target, 7);
            }
            break;

        case 6:
            if (target.data[2] <= 0 && tryHitTargets(target, 2, 3, 1, false, (byte) 5, (short) 10)) {
                startAction(target, 9, 0, 0);
                setCooldown(target, 10);
            }

            // Regardless of cooldown, kind 6 starts action 11 every 60th frame if it is within 20
            // pixels of the player's y.
            if (frameCounter % 60 == 0 && Math.abs(player.posY - target.posY) <= 20) {
                startAction(target, 11, 0, 0);
            }
            break;

        case 7:
            if (target.data[2] <= 0 && tryHitTargets(target, 2, 3, 1, false, (byte) 5, (short) 25)) {
                startAction(target, 9, 0, 0);
                setCooldown(target, 15);
            }
            break;
        }
    }

    /**
     * Sets the cooldown to duration when bit 32 of the kind is set, otherwise to twice duration.
     * For kinds 1–7 that bit is clear, so 60 becomes 120 and 15 becomes 30, still within a byte.
     */
    private static void setCooldown(Sprite2 target, int duration) {
        if (stateGate3 != GuardTable.keys[3])
            return;

        target.data[2] = (byte) ((target.imageIndex & 32) != 0 ? duration : duration << 1);
    }

    /**
     * Steers toward the point chaseBias pixels from the player: dx is zero when target.posX equals
     * player.posX + chaseBias. An axis gets full speed while it is more than 2 (x) or 10 (y) away,
     * and is otherwise left unchanged. It returns true once both axes are within those limits.
     */
    private final boolean steerTo(Sprite2 target, int chaseBias, int speedX, int speedY) {
        if (stateGate2 != GuardTable.keys[2])
            return false;

        int dx = player.posX - target.posX + chaseBias;
        int dy = player.posY - target.posY;

        if (Math.abs(dx) > 2) {
            target.velX = dx > 0 ? speedX : -speedX;
        }

        if (Math.abs(dy) > 10) {
            target.velY = dy > 0 ? speedY : -speedY;
        }

        return Math.abs(dx) <= 2 && Math.abs(dy) <= 10;
    }

    /**
     * Faces the player during idle or walk (mask 3), then applies velocity through the same tile
     * collision codes as moveAndCollide, without the floor checks.
     */
    private final void applyMovement(Sprite2 target, boolean faceTarget, boolean applyVel) {
        if (stateGate2 != GuardTable.keys[2])
            return;

        int currentSeq = 1 << target.lastSequence;

        if (faceTarget && (currentSeq & 3) != 0) {
            faceToward(target);
        }

        if (applyVel) {
            switch (worldMap.checkCollision(target)) {
            case 0:
                target.velX = 0;
                target.velY = 0;
                break;

            case 1:
                target.translate(target.velX, 0);
                break;

            case 2:
                target.translate(0, target.velY);
                break;

            case 3:
                target.translate(target.velX, target.velY);
                break;

            default:
                break;
            }
        }
    }

    private final void spawnEnemyShot(int spriteId, int x, int y, int facing, byte layer) {
        if (stateGate6 != GuardTable.keys[6])
            return;

        try {
            Sprite2 sprite = Sprite2.create(spriteId, x, y, layer);

            if (facing == 1) {
                sprite.toggleOption(1);
            }

            ObjectRegistry.add(6, sprite);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shot kind 28 stays in place, hits for 15 and disappears when its animation ends. Kinds 26
     * and 27 speed up by 2 per frame along their facing and leave 40 pixels past the view.
     */
    private final void updateEnemyShot(Sprite2 target, int index) {
        if (stateGate0 != GuardTable.keys[0])
            return;

        target.applyFlip(target.frame, target.mirrored, target.flipped);

        switch (target.imageIndex) {
        case 28:
            if (!target.playOnce()) {
                tryHitTargets(target, 2, 3, 1, false, (byte) 2, (short) 15);
            } else {
                ObjectRegistry.removeAt(6, index);
            }
            break;

        case 26:
        case 27:
            if (target.posX > TileScene.viewX - 40 && target.posX < TileScene.viewX + TileScene.viewWidth + 40) {
                target.velX += target.mirrorFlag == 0 ? 2 : -2;
                // Damage is chosen from the kind's bit: bit 27 (134217728) hits for 20, and bit 26
                // (67108864) hits for 15.
                int mask = 1 << target.imageIndex;

                if ((mask & 134217728) != 0) {
                    tryHitTargets(target, 2, 3, 1, false, (byte) 2, (short) 20);
                }

                if ((mask & 67108864) != 0) {
                    tryHitTargets(target, 2, 3, 1, false, (byte) 2, (short) 15);
                }

                target.step();
                target.loop();
            } else {
                ObjectRegistry.removeAt(6, index);
            }
            break;
        }
    }

    /**
     * Creates a trap in list 7. Kinds 29, 32 and 33 get a random start delay of 10–30 frames in
     * data[0]. Kind 34 uses data[0] as a flag that is set once it has dropped its item.
     */
    private final void spawnTrap(int spriteId, int x, int y, int facing, byte layer, int velX, int velY) {
        if (stateGate2 != GuardTable.keys[2])
            return;

        try {
            Sprite2 sprite = Sprite2.create(spriteId, x, y, layer);
            sprite.velX = velX;
            sprite.velY = velY;

            if (facing == 1) {
                sprite.toggleOption(1);
            }

            sprite.data = new byte[1];
            switch (sprite.imageIndex) {
            case 29:
                sprite.data[0] = (byte) DrawUtil.randomRange(10, 30);
                break;

            case 32:
                sprite.data[0] = (byte) DrawUtil.randomRange(10, 30);
                break;

            case 33:
                sprite.data[0] = (byte) DrawUtil.randomRange(10, 30);
                break;

            case 34:
                sprite.data[0] = 0;
                break;
            }

            ObjectRegistry.add(7, sprite);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-frame trap logic, chosen by kind. updateAction runs first, so currentSeq reflects any
     * chain that happened this frame.
     */
    private final void updateTrap(Sprite2 target, int index) {
        if (stateGate7 != GuardTable.keys[7])
            return;

        target.applyFlip(target.frame, target.mirrored, target.flipped);
        updateAction(target, 0, 0);
        int currentSeq = 1 << target.lastSequence;

        switch (target.imageIndex) {
        default:
            break;

        // Kind 29 waits out its delay in action 0, then starts action 1, and re-randomizes the
        // delay while in action 3. After the player touches it, it goes into action 4, blinks and
        // is removed one frame before that animation ends. The contact test deals nothing, because
        // kind 29 falls to the default case in tryHitTargets.
        case 29:
            if ((currentSeq & 1) != 0 && target.data[0]-- <= 0) {
                startAction(target, 1, 0, 0);
            }

            if ((currentSeq & 8) != 0) {
                target.data[0] = (byte) DrawUtil.randomRange(10, 30);
            }

            if ((currentSeq & 16) != 0) {
                target.visible = frameCounter % 2 == 0;

                if (target.frame == target.frames.length - 2) {
                    ObjectRegistry.removeAt(7, index);
                }

                return;
            }

            if (tryHitTargets(target, 1, 3, 2, true, (byte) 1, (short) 0)) {
                startAction(target, 4, 0, 0);

                if (DrawUtil.randomRange(0, 3) == 1) {
                    spawnRandomDrop(target);
                }
            }
            break;

        // The rolling trap moves at 6 along its facing. A hit on the player or an enemy, or
        // touching the player, stops it in action 2. It is removed once past the view's edge in
        // its travel direction or one frame before action 2 ends.
        case 30:
            target.velX = target.mirrorFlag == 0 ? 6 : -6;

            if (target.lastSequence != 2) {
                target.step();
            }

            if (tryHitTargets(target, 2, 3, 1, true, (byte) 3, (short) 15) || tryHitTargets(target, 2, 5, 1, true, (byte) 3, (short) 15)) {
                startAction(target, 2, 0, 0);
            }

            if (ObjectRegistry.overlaps(target, 1, player, 2)) {
                startAction(target, 2, 0, 0);

                if (DrawUtil.randomRange(0, 3) == 1) {
                    spawnRandomDrop(target);
                }
            }

            if (target.lastSequence == 2) {
                target.visible = frameCounter % 2 == 0;
            }

            if (target.mirrorFlag != 0 || target.posX <= TileScene.viewX + TileScene.viewWidth + 40) {
                if (target.mirrorFlag != 1 || target.posX >= TileScene.viewX - 40) {
                    if (target.lastSequence != 2 || target.frame != target.frames.length - 2) {
                        return;
                    }
                }
            }

            ObjectRegistry.removeAt(7, index);
            break;

        // Kind 31 rolls at 6, hits both the player and enemies for 20 every frame it overlaps
        // them, and is removed once past the view edge ahead of it.
        case 31:
            target.velX = target.mirrorFlag == 0 ? 6 : -6;
            target.step();
            tryHitTargets(target, 2, 3, 1, true, (byte) 0, (short) 20);
            tryHitTargets(target, 2, 5, 1, true, (byte) 0, (short) 20);

            if (target.mirrorFlag != 0 || target.posX <= TileScene.viewX + TileScene.viewWidth + 40) {
                if (target.mirrorFlag != 1 || target.posX >= TileScene.viewX - 40)
                    break;
            }

            ObjectRegistry.removeAt(7, index);
            break;

        // Kind 32 cycles on its random delay like kind 29 and hits both sides for 10. It is
        // removed only after falling 40 pixels behind the left edge of the view.
        case 32:
            if ((currentSeq & 1) != 0 && target.data[0]-- <= 0) {
                startAction(target, 1, 0, 0);
            }

            if ((currentSeq & 8) != 0) {
                target.data[0] = (byte) DrawUtil.randomRange(10, 30);
            }

            tryHitTargets(target, 2, 3, 1, true, (byte) 0, (short) 10);
            tryHitTargets(target, 2, 5, 1, true, (byte) 0, (short) 10);

            if (target.posX + 40 >= TileScene.viewX)
                break;

            ObjectRegistry.removeAt(7, index);
            break;

        // Kind 33 snaps into action 1 when its delay is over and it touches the player for 5
        // damage. Outside action 0 its delay is re-randomized every frame, so the countdown starts
        // again after each snap.
        case 33:
            if (target.data[0]-- <= 0 && tryHitTargets(target, 2, 3, 1, true, (byte) 0, (short) 5)) {
                startAction(target, 1, 0, 0);
            }

            if ((currentSeq & 1) != 0) {
                break;
            }

            target.data[0] = (byte) DrawUtil.randomRange(10, 30);
            break;

        // Kind 34 runs at 5 along its facing, stops stepping in action 1, and leaves once 40
        // pixels past the view edge ahead of it.
        case 34:
            target.velX = target.mirrorFlag == 0 ? 5 : -5;

            if ((currentSeq & 2) == 0) {
                target.step();
            }

            if (target.mirrorFlag == 0 && target.posX > TileScene.viewX + TileScene.viewWidth + 40 || target.mirrorFlag == 1 && target.posX < TileScene.viewX - 40) {
                ObjectRegistry.removeAt(7, index);
                return;
            }

            // The thief drops a random pickup once when it touches the player.
            if (target.data[0] != 1 && ObjectRegistry.overlaps(target, 1, player, 2)) {
                startAction(target, 1, 0, 0);
                target.data[0] = 1;
                spawnPickup(DrawUtil.randomRange(18, 25), target.posX, target.posY, target.mirrorFlag);
            }
            break;
        }
    }

    private final void spawnEffectSprite(int spriteId, int x, int y, int facing, byte layer) {
        if (stateGate3 != GuardTable.keys[3])
            return;

        try {
            Sprite2 sprite = Sprite2.create(spriteId, x, y, layer);

            if (facing == 1) {
                sprite.toggleOption(1);
            }

            ObjectRegistry.add(9, sprite);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-shot effects disappear at their last frame. Kind 17 follows the player. Kinds 11 and 9
     * drive the full special: 9 plays the flash and sets flashDone, and then each kind-11 sprite
     * removes itself and starts player action 10.
     */
    private final void updateEffectSprite(Sprite2 target, int index) {
        if (stateGate6 != GuardTable.keys[6])
            return;

        target.applyFlip(target.frame, target.mirrored, target.flipped);

        switch (target.imageIndex) {
        case 8:
        case 10:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
            if (target.frame == target.frames.length - 1) {
                ObjectRegistry.removeAt(9, index);
                return;
            }

            target.playOnce();
            target.step();

            if (target.imageIndex == 17 && player != null) {
                target.setPosition(player.posX, player.posY);
            }
            break;

        case 11:
            target.loop();

            if (flashDone) {
                spriteManager.remove(9, target);
                startAction(player, 10, 0, 0);
            }

            // Kind 11 stays pinned to the top center of the current view while it waits.
            target.setPosition(TileScene.viewX + (MainCanvas.viewWidth >> 1), TileScene.viewY);
            break;

        case 9:
            if (target.playOnce()) {
                flashDone = true;
                spriteManager.remove(9, target);
                worldMap.visible = true;
            } else {
                target.setPosition(TileScene.viewX, TileScene.viewY);
            }
            break;
        }
    }

    /**
     * Starts the flashing circle at screen coordinates. Callers subtract TileScene.viewX and viewY
     * from world positions first.
     */
    private final void startEffect(int x, int y) {
        if (stateGate4 != GuardTable.keys[4])
            return;

        effectActive = true;
        effectX = x;
        effectY = y;
        effectFrame = 0;
    }

    /**
     * The circle lives for frames 1 to 7 and switches off when effectFrame reaches 8. It
     * alternates between two colors on even and odd frames.
     */
    private final void tickEffect() {
        if (stateGate7 != GuardTable.keys[7])
            return;

        if (effectActive) {
            ++effectFrame;

            if (effectFrame >= 8) {
                effectFrame = 0;
                effectActive = false;
                return;
            }

            effectColor = frameCounter % 2 == 0 ? -14464080 : -1;
        }
    }

    /**
     * Frames below 6 draw a filled 30-pixel circle, and frames 6 and 7 draw an outline in a random
     * one of the two colors.
     */
    private final void drawEffect(Graphics graphics) {
        if (stateGate4 != GuardTable.keys[4])
            return;

        if (effectActive) {
            if (effectFrame < 6) {
                DrawUtil.fillArcColor(graphics, effectX, effectY, 30, 30, 0, 360, effectColor);
            } else {
                DrawUtil.drawArcOutline(graphics, effectX, effectY, 30, 30, 0, 360, DrawUtil.randomRange(0, 1) == 0 ? -1 : -14464080);
            }
        }
    }

    /**
     * A roll of 1 to 8 spawns pickup kind 17 + roll (18–25) at the sprite's position, and a roll
     * of 0 spawns nothing.
     */
    private final void spawnRandomDrop(Sprite2 target) {
        if (stateGate0 != GuardTable.keys[0])
            return;

        switch (DrawUtil.randomRange(0, 8)) {
        case 0:
        default:
            break;

        case 1:
            spawnPickup(18, target.posX, target.posY, target.mirrorFlag);
            break;

        case 2:
            spawnPickup(19, target.posX, target.posY, target.mirrorFlag);
            break;

        case 3:
            spawnPickup(20, target.posX, target.posY, target.mirrorFlag);
            break;

        case 4:
            spawnPickup(21, target.posX, target.posY, target.mirrorFlag);
            break;

        case 5:
            spawnPickup(22, target.posX, target.posY, target.mirrorFlag);
            break;

        case 6:
            spawnPickup(23, target.posX, target.posY, target.mirrorFlag);
            break;

        case 7:
            spawnPickup(24, target.posX, target.posY, target.mirrorFlag);
            break;

        case 8:
            spawnPickup(25, target.posX, target.posY, target.mirrorFlag);
            break;
        }
    }

    /**
     * Pickups live in list 2. data[0] = 75 is their lifetime in frames.
     */
    private final void spawnPickup(int spriteId, int x, int y, int facing) {
        if (stateGate5 != GuardTable.keys[5])
            return;

        try {
            Sprite2 sprite = Sprite2.create(spriteId, x, y, (byte) 2);

            if (facing == 1) {
                sprite.toggleOption(1);
            }

            sprite.data = new byte[1];
            sprite.data[0] = 75;
            ObjectRegistry.add(2, sprite);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ages a pickup: it blinks in its last 20 frames and is removed after 75 updates. When it
     * touches the player, tryHitTargets applies its gain, effect 17 plays, and HP and meter are
     * then clamped to their caps.
     */
    private final void updateFloatingItem(Sprite2 target) {
        if (stateGate5 != GuardTable.keys[5])
            return;

        target.applyFlip(target.frame, target.mirrored, target.flipped);

        switch (target.imageIndex) {
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
            if (target == null)
                return;

            if (target.data[0] <= 20) {
                target.visible = frameCounter % 2 != 0;
            }

            if (target.data[0]-- <= 0) {
                spriteManager.remove(2, target);
                return;
            }

            target.loop();

            if (tryHitTargets(target, 1, 3, 1, true, (byte) 0, (short) 0)) {
                spawnEffectSprite(17, player.posX, player.posY, player.mirrorFlag, (byte) 2);
                spriteManager.remove(2, target);

                // The clamp runs after tryHitTargets has added the gain: for example, with max HP
                // 200, 190 HP plus kind 18's 20 gives 210, which is cut to 200.
                if (player.extra[0] >= (short) playerMaxHp) {
                    player.extra[0] = (short) playerMaxHp;
                }

                if (player.extra[1] >= 100) {
                    player.extra[1] = 100;
                }
            }
            break;
        }
    }

    /**
     * Links a shadow (kind 37) and its owner to each other. updateMarker moves the shadow to its
     * owner each frame, and removes it once the owner clears the link on death.
     */
    private final void spawnShadow(Sprite2 target, int spriteId, int x, int y, int facing, byte layer) {
        if (stateGate2 != GuardTable.keys[2])
            return;

        Sprite2 sprite = Sprite2.create(spriteId, x, y, layer);

        if (facing == 1) {
            sprite.toggleOption(1);
        }

        sprite.linked = target;
        sprite.linked.linked = sprite;
        ObjectRegistry.add(8, sprite);
    }

    /**
     * A dialogue object acts as soon as it is spawned: startTalk queues screen 5 with entry
     * talkId.
     */
    private final void spawnTalkMarker(int x, int y, byte talkId) {
        if (stateGate7 != GuardTable.keys[7])
            return;

        Sprite2 sprite = Sprite2.create(38, x, y, (byte) 1);
        startTalk(talkId);
        ObjectRegistry.add(8, sprite);
        spriteManager.remove(8, sprite);
    }

    /**
     * An exit marker (39 for stage, 40 for mission) stores its target stage in state for
     * updateMarker.
     */
    private final void spawnExit(int spriteId, int x, int y, byte nextStage) {
        if (stateGate7 != GuardTable.keys[7])
            return;

        Sprite2 sprite = Sprite2.create(spriteId, x, y, (byte) 1);
        sprite.state = nextStage;
        ObjectRegistry.add(8, sprite);
    }

    /**
     * A decoration whose animation sequence comes from the scene value. updateMarker only loops
     * it.
     */
    private final void spawnArrow(int x, int y, byte sequence) {
        if (stateGate5 != GuardTable.keys[5])
            return;

        Sprite2 sprite = Sprite2.create(41, x, y, (byte) 2);
        sprite.state = sequence;
        sprite.setSequence(sprite.state, 0);
        ObjectRegistry.add(8, sprite);
    }

    private final void updateMarker(Sprite2 target) {
        if (stateGate1 != GuardTable.keys[1])
            return;

        target.applyFlip(target.frame, target.mirrored, target.flipped);

        switch (target.imageIndex) {
        default:
            break;

        case 37:
            if (target.linked != null) {
                target.setPosition(target.linked.posX, target.linked.posY);
            } else {
                spriteManager.remove(8, target);
            }
            break;

        case 39:
            // Exits check the empty enemy list and overlap every frame. The pending flags stay set
            // until updateStageExit handles them.
            if (player != null && ObjectRegistry.lists[5].length <= 0 && ObjectRegistry.overlaps(target, 1, player, 1)) {
                currentStage = target.state;
                pendingStageExit = true;
            }
            break;

        case 40:
            if (player != null && ObjectRegistry.lists[5].length <= 0 && ObjectRegistry.overlaps(target, 1, player, 1)) {
                currentStage = target.state;
                pendingMissionExit = true;
            }
            break;

        case 41:
            target.loop();
            break;
        }
    }

    /**
     * Tests attackBox of target against bodyBox of every sprite in lists[listIndex] and applies
     * the outcome, chosen by the victim's kind and then the attacker's kind. It returns true when
     * anything overlapped, even if no branch did anything. Some branches return false at once and
     * abandon the remaining overlaps.
     */
    private final boolean tryHitTargets(Sprite2 target, int attackBox, int listIndex, int bodyBox, boolean immediate, byte hitFrames, short dmg) {
        if (stateGate0 != GuardTable.keys[0])
            return false;

        // findOverlaps gives byte indices into the list. The loop runs from the last one, so a
        // removal during a hit does not move entries still to be visited.
        byte[] hits = ObjectRegistry.findOverlaps(target, attackBox, ObjectRegistry.lists[listIndex], bodyBox, immediate);
        boolean hitAny = false;

        if (hits.length > 0) {
            for (int index = hits.length - 1; index >= 0; --index) {
                Sprite2 enemy = ObjectRegistry.lists[listIndex][hits[index]];
                hitAny = true;

                int bodyMask = 1 << target.imageIndex;
                int actionMask = 1 << target.lastSequence;
                int enemyMask = 1 << enemy.lastSequence;
                Sprite2 stunned;

                switch (enemy.imageIndex) {
                case 0:
                    switch (target.imageIndex) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // A player who is invulnerable, or posing or striking with the full
                        // special, cancels the whole check, including the return value.
                        if (enemy.data[1] > 0)
                            return false;

                        if (enemy.lastSequence == 10 || enemy.lastSequence == 9)
                            return false;

                        // The player takes damage only when the attacker is in actions 9–11 (mask
                        // 3584) and the player is not in actions 6, 7 or 9–16 (mask 130752). The
                        // player is turned to face the attacker, and both sprites freeze for
                        // hitFrames.
                        if ((enemyMask & 130752) == 0 && (actionMask & 3584) != 0) {
                            if (target.mirrorFlag == enemy.mirrorFlag) {
                                enemy.toggleOption(1);
                            }

                            applyMonsterHit(enemy, dmg, bodyMask);
                            spawnHitEffect(15, target, enemy, (byte) 4);
                            target.data[0] = hitFrames;
                            enemy.data[0] = hitFrames;
                        }
                        continue;

                    // Pickup gains add to HP and meter without a cap; updateFloatingItem clamps
                    // them afterwards. Kind 23 refills both.
                    case 18:
                        player.extra[0] += playerMaxHp / 10;
                        continue;

                    case 19:
                        player.extra[0] += playerMaxHp / 5;
                        continue;

                    case 20:
                        money += 200;
                        continue;

                    case 21:
                        player.extra[1] += 33;
                        continue;

                    case 22:
                        player.extra[0] += playerMaxHp / 2;
                        continue;

                    case 23:
                        player.extra[0] += playerMaxHp;
                        player.extra[1] += 100;
                        continue;

                    case 24:
                        money += 50;
                        continue;

                    case 25:
                        money += 400;
                        continue;

                    // Enemy shots pass through a player doing actions 6 or 7. Otherwise the shot
                    // is removed, the player turns to face it, gains 2 meter, loses dmg HP and is
                    // knocked back with action 13. The player is then frozen for hitFrames at the
                    // end of the loop.
                    case 26:
                    case 27:
                    case 28:
                        if (player.data[1] > 0 || player.lastSequence == 10 || player.lastSequence == 9)
                            return false;

                        if (player.lastSequence == 6 || player.lastSequence == 7)
                            continue;

                        spawnEffectSprite(15, DrawUtil.randomRange(-10, 10) + player.posX, DrawUtil.randomRange(-30, -15) + player.posY, player.mirrorFlag, (byte) 4);
                        spriteManager.remove(6, target);
                        shakeCamera((byte) 8, (byte) 8);

                        if (target.mirrorFlag == player.mirrorFlag) {
                            player.toggleOption(1);
                        }

                        addSpecial(player, (short) 2);
                        player.extra[0] -= dmg;

                        if (player.extra[0] < 0) {
                            startAction(player, 13, 0, 0);
                        } else {
                            startAction(player, 13, 0, 0);
                        }

                        stunned = player;
                        break;

                    case 30:
                    case 31:
                    case 32:
                        // Rolling traps cannot hurt a player in actions 9, 10, 12, 13, 14, 16 or
                        // 17 (mask 226816).
                        if (player.data[1] > 0 || (enemyMask & 226816) != 0)
                            return false;

                        spawnHitEffect(16, target, enemy, (byte) 4);
                        target.data[0] = hitFrames;
                        enemy.data[0] = hitFrames;
                        startAction(enemy, 13, 0, 0);
                        player.extra[0] -= dmg;

                        if (player.extra[0] < 0) {
                            startAction(player, 13, 0, 0);
                        }
                        continue;

                    case 33:
                        if (player.data[1] > 0 || player.lastSequence == 10 || player.lastSequence == 9) {
                            return false;
                        }

                        spawnHitEffect(15, target, enemy, (byte) 4);
                        // The clamp pins the player to its own x, jittering 2 pixels either side
                        // each frame, and holds the player in action 17.
                        enemy.setPosition(target.posX + (frameCounter % 2 == 0 ? 2 : -2), target.posY);
                        startAction(enemy, 17, 0, 0);
                        player.extra[0] -= dmg;

                        if (player.extra[0] < 0) {
                            startAction(player, 13, 0, 0);
                        }
                        continue;

                    default:
                        continue;
                    }
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    int effectId;

                    switch (target.imageIndex) {
                    // Player hits land unless the enemy is in actions 6, 7, 8, 10 or 12 (mask
                    // 5568). Kinds 5 and 6 blocking in action 12 show the circle effect instead of
                    // sparks and do not raise the combo counter.
                    case 0:
                        if ((enemyMask & 5568) == 0) {
                            takeHit(enemy, dmg, actionMask);

                            if ((enemy.imageIndex == 5 || enemy.imageIndex == 6) && enemy.lastSequence == 12) {
                                startEffect(DrawUtil.randomRange(enemy.posX - 10, enemy.posX) - TileScene.viewX, DrawUtil.randomRange(enemy.posY - 40, enemy.posY - 20) - TileScene.viewY);
                            } else {
                                spawnHitEffect(DrawUtil.randomRange(0, 1) == 0 ? 13 : 14, target, enemy, (byte) 4);
                                spawnHitEffect(15, target, enemy, (byte) 4);
                                spawnHitEffect(16, target, enemy, (byte) 4);
                            }

                            target.data[0] = hitFrames;
                            enemy.data[0] = hitFrames;

                            if (enemy.lastSequence != 12) {
                                comboCount++;
                                comboTimer = 8;
                                comboX = MainCanvas.viewWidth;
                            }

                            startCombo();

                            // Hits from the chain attacks 3 and 4 set comboHit so that the next
                            // chain step can start. Actions 5, 6, 7, 8 and 10 do not set it.
                            if ((actionMask & 1504) == 0) {
                                comboHit = true;
                            }
                        }
                        continue;

                    // Traps and player shots only affect enemies that are idle, walking or
                    // attacking (mask 3587), and knock them back with action 5. Player shots also
                    // deal dmg and shake the camera.
                    case 30:
                    case 31:
                    case 32:
                        if ((enemyMask & 3587) == 0)
                            continue;

                        startAction(enemy, 5, 0, 0);
                        effectId = 16;
                        break;

                    case 35:
                    case 36:
                        if ((enemyMask & 3587) == 0)
                            continue;

                        shakeCamera((byte) 5, (byte) 4);
                        enemy.extra[0] -= dmg;
                        startAction(enemy, 5, 0, 0);
                        spawnHitEffect(16, target, enemy, (byte) 4);
                        effectId = 15;
                        break;

                    default:
                        continue;
                    }

                    spawnHitEffect(effectId, target, enemy, (byte) 4);
                    target.data[0] = hitFrames;
                    stunned = enemy;
                    break;
                }

                default:
                    continue;
                }

                // Every branch that breaks instead of continuing freezes the hit sprite for
                // hitFrames.
                stunned.data[0] = hitFrames;
            }
        }

        return hitAny;
    }

    /**
     * Damages the player. actionMask receives 1 << the attacker's kind from tryHitTargets. Defence
     * removes a tenth of dmg per point: dmg 10 with defence 3 gives 10 - 300 / 100 = 7. Below zero
     * HP the player goes into knockback 13 without shaking; otherwise attacker kinds 3, 5, 6 and 7
     * (mask 232) knock back with a shake and the others cause a short recoil 11.
     */
    private final void applyMonsterHit(Sprite2 target, short dmg, int actionMask) {
        if (stateGate7 != GuardTable.keys[7])
            return;

        addSpecial(player, (short) 2);
        target.extra[0] -= dmg - dmg * playerDefence * 10 / 100;

        if (target.extra[0] < 0) {
            startAction(target, 13, 0, 0);
            return;
        }

        if ((actionMask & 232) != 0) {
            startAction(target, 13, 0, 0);
            shakeCamera((byte) 8, (byte) 8);
        } else {
            startAction(target, 11, 0, 0);
        }
    }

    /**
     * Applies a player hit to an enemy. actionMask is 1 << the player's action and decides the
     * reaction. Actions 3, 4 and 6 stagger, actions 5 and 8 knock back, and action 7 starts action
     * 3. Kind 6, and for actions 3, 4 and 6 also kind 5, can instead block with action 12. An
     * enemy already below -1 HP is knocked back again.
     */
    private final void takeHit(Sprite2 target, short dmg, int actionMask) {
        if (stateGate2 != GuardTable.keys[2])
            return;

        if (target.extra[0] >= -1) {
            if (target.lastSequence != 5 && target.lastSequence != 3 && (actionMask & 88) != 0) {
                if (target.imageIndex != 6 && target.imageIndex != 5 || target.lastSequence == 9) {
                    if (target.lastSequence != 5 && target.lastSequence != 3 && target.lastSequence != 4) {
                        startAction(target, 2, 0, 0);
                    }
                } else if (target.lastSequence != 4) {
                    // A block happens only when hitStreak is 0 and randomRange(0, 3) returns 0. An
                    // enemy already in action 4 keeps it.
                    startAction(target, hitStreak >= 1 || DrawUtil.randomRange(0, 3) != 0 ? 2 : 12, 0, 0);
                }
            } else if ((actionMask & 288) != 0) {
                if (target.imageIndex == 6 && player.lastSequence != 8 && target.lastSequence != 9) {
                    if (target.lastSequence != 4) {
                        startAction(target, hitStreak >= 1 || DrawUtil.randomRange(0, 3) != 0 ? 2 : 12, 0, 0);
                    }
                } else {
                    shakeCamera((byte) 5, (byte) 4);
                    startAction(target, 5, 0, 0);
                }
            } else if ((actionMask & 128) != 0) {
                if (target.imageIndex == 6 && target.lastSequence != 9) {
                    if (target.lastSequence != 4) {
                        startAction(target, hitStreak >= 1 || DrawUtil.randomRange(0, 3) != 0 ? 2 : 12, 0, 0);
                    }
                } else {
                    startAction(target, 3, 0, 0);
                }
            }
        } else {
            startAction(target, 5, 0, 0);
        }

        addSpecial(player, (short) 2);

        if (target.imageIndex != 6 || target.lastSequence != 12) {
            // Attack adds a quarter of playerAtt per damage point: dmg 15 with attack 8 gives 15 +
            // 15 * 2 = 45. At streak level 5 the damage becomes 45 * 5 + 45 = 270. Kind 6 blocking
            // in action 12 takes nothing.
            short boosted = (short) (dmg + dmg * (playerAtt >> 2));
            target.extra[0] -= hitStreak >= 5 ? boosted * hitStreak + boosted : boosted;
        }

        // Every hit shows this enemy in the boss bar for the next 70 drawn frames.
        hitTarget = target;
        hitTargetTimer = 70;

        if (target.extra[0] <= 0) {
            shakeCamera((byte) 5, (byte) 4);
        }
    }

    /**
     * Places the effect at a random point inside the overlap of the attacker's box 2 and the
     * victim's box 1. For example, x ranges 10–40 and 30–60 give a point in 30–39. The min and max
     * calls keep each range valid even if the boxes do not overlap.
     */
    private final void spawnHitEffect(int spriteId, Sprite2 target, Sprite2 source, byte layer) {
        if (stateGate5 != GuardTable.keys[5])
            return;

        int overlapMinX = Math.max(target.posX + target.getMinX(2), source.posX + source.getMinX(1));
        int overlapMaxX = Math.min(target.posX + target.getMinX(2) + target.getWidth(2), source.posX + source.getMinX(1) + source.getWidth(1));
        int overlapMinY = Math.max(target.posY + target.getMinY(2), source.posY + source.getMinY(1));
        int overlapMaxY = Math.min(target.posY + target.getMinY(2) + target.getHeight(2), source.posY + source.getMinY(1) + source.getHeight(1));

        spawnEffectSprite(spriteId, DrawUtil.randomRange(Math.min(overlapMinX, overlapMaxX - 1), Math.max(overlapMinX, overlapMaxX - 1)), DrawUtil.randomRange(Math.min(overlapMinY, overlapMaxY - 1), Math.max(overlapMinY, overlapMaxY - 1)), source.mirrorFlag, layer);
    }

    /**
     * True when moving down at or below the line that sits above the HUD in view coordinates.
     * moveAndCollide then skips that frame's movement.
     */
    private final boolean isAboveFloor(Sprite2 target, int yDir) {
        if (stateGate3 != GuardTable.keys[3])
            return false;

        int groundY = TileScene.viewHeight + TileScene.viewY - (playerStu.getImageHeight(0) + gameImages.getImageHeight(0));

        return yDir > 0 && target.posY >= groundY;
    }

    /**
     * The ground line is the map height minus the two HUD image heights. The check reads
     * player.posY and moves target onto the line.
     */
    private final void clampToGround(Sprite2 target) {
        if (stateGate2 != GuardTable.keys[2])
            return;

        int groundY = worldMap.mapHeight - (playerStu.getImageHeight(0) + gameImages.getImageHeight(0));

        if (player.posY >= groundY) {
            target.setPosition(target.posX, groundY);
        }
    }

    /**
     * Picks the overlay fill color for the frame, alternating between two colors on even and odd
     * frames while the overlay is active.
     */
    private final void updateOverlayColor() {
        if (stateGate6 != GuardTable.keys[6])
            return;

        if (overlayTimer > 0) {
            overlayColor = frameCounter % 2 == 0 ? -16777216 : -1;
        }
    }

    /**
     * Hides the map and starts the overlay. tickOverlay shows the map again when the timer runs
     * out.
     */
    private final void setOverlayTimer(int duration) {
        if (stateGate7 != GuardTable.keys[7])
            return;

        hideTiles();
        overlayTimer = duration;
    }

    private final void hideTiles() {
        if (stateGate6 != GuardTable.keys[6])
            return;

        worldMap.visible = false;
    }

    private final void showTiles() {
        if (stateGate0 != GuardTable.keys[0])
            return;

        worldMap.visible = true;
    }

    /**
     * Counts the overlay down once per player update and shows the map when it reaches zero.
     * setOverlayTimer(20) shows the map on the 20th update. During the pose action 9 the countdown
     * pauses, so the map stays hidden.
     */
    private final void tickOverlay() {
        if (stateGate4 != GuardTable.keys[4])
            return;

        if (player.lastSequence == 9 || --overlayTimer > 0)
            return;

        showTiles();
    }

    /**
     * Drawn before the map, so the fill is only visible while the map is hidden.
     */
    private final void drawOverlay(Graphics graphics) {
        if (stateGate2 != GuardTable.keys[2])
            return;

        if (overlayTimer > 0) {
            DrawUtil.fillColorRect(graphics, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, overlayColor);
        }
    }

    /**
     * Walks list 3 from the end, so the death branch can remove its entry by index.
     */
    private final void updatePlayers() {
        if (stateGate4 != GuardTable.keys[4])
            return;

        for (int index = ObjectRegistry.lists[3].length - 1; index >= 0; --index) {
            updatePlayer(ObjectRegistry.lists[3][index], index);
        }
    }

    private final void updatePlayerShots() {
        if (stateGate3 != GuardTable.keys[3])
            return;

        for (int index = ObjectRegistry.lists[4].length - 1; index >= 0; --index) {
            updatePlayerShot(ObjectRegistry.lists[4][index], index);
        }

        // The burst spawns one shot every second frame until the timer runs out, so a timer of 20
        // gives 20 shots over 40 frames, within 60 pixels horizontally and 40 vertically of the
        // player.
        if (shotBurstTimer > 0 && frameCounter % 2 == 0) {
            spawnPlayerShot(36, DrawUtil.randomRange(player.posX - 60, player.posX + 60), DrawUtil.randomRange(player.posY - 40, player.posY + 40), (byte) 0, (byte) 0, player.mirrorFlag, (byte) 2);

            if (shotBurstTimer-- <= 0) {
                shotBurstTimer = -1;
            }
        }
    }

    /**
     * Updates enemies from the end of the list. Camera following is then switched off while more
     * than two enemies remain. Vertical following is forced on during a shake.
     */
    private final void updateEnemies() {
        if (stateGate4 != GuardTable.keys[4])
            return;

        for (int index = ObjectRegistry.lists[5].length - 1; index >= 0; --index) {
            updateEnemy(ObjectRegistry.lists[5][index]);
        }

        if (ObjectRegistry.lists[5].length > 2) {
            worldMap.followX = false;
            worldMap.followY = false;
        } else {
            worldMap.followX = true;
            worldMap.followY = true;
        }

        if (worldMap.shakeTime > 0) {
            worldMap.followY = true;
        }
    }

    private final void updateEnemyShots() {
        if (stateGate3 != GuardTable.keys[3])
            return;

        for (int index = ObjectRegistry.lists[6].length - 1; index >= 0; --index) {
            updateEnemyShot(ObjectRegistry.lists[6][index], index);
        }
    }

    private final void updateTraps() {
        if (stateGate5 != GuardTable.keys[5])
            return;

        for (int index = ObjectRegistry.lists[7].length - 1; index >= 0; --index) {
            updateTrap(ObjectRegistry.lists[7][index], index);
        }
    }

    private final void updateEffectSprites() {
        if (stateGate6 != GuardTable.keys[6])
            return;

        for (int index = ObjectRegistry.lists[9].length - 1; index >= 0; --index) {
            updateEffectSprite(ObjectRegistry.lists[9][index], index);
        }

        tickEffect();
    }

    private final void updatePickups() {
        if (stateGate7 != GuardTable.keys[7])
            return;

        for (int index = ObjectRegistry.lists[2].length - 1; index >= 0; --index) {
            updateFloatingItem(ObjectRegistry.lists[2][index]);
        }
    }

    private final void updateMarkers() {
        if (stateGate1 != GuardTable.keys[1])
            return;

        for (int index = ObjectRegistry.lists[8].length - 1; index >= 0; --index) {
            updateMarker(ObjectRegistry.lists[8][index]);
        }
    }

    /**
     * Draws the current screen. Screens 1, 2 and 5 share the play view, layered as background,
     * overlay, map, HUD, effects, dialogue and game-over. The menu and the continue banner are
     * drawn after every screen, so they sit on top.
     */
    public final void renderOverlay(Graphics graphics) {
        if (stateGate1 != GuardTable.keys[1])
            return;

        switch (MainCanvas.currentScreenId) {
        case 1:
        case 2:
        case 5:
            MainCanvas.fillView(graphics, -16777216);
            drawOverlay(graphics);
            worldMap.render(graphics);

            // The boss bar and HUD are hidden during the full special pose. drawBossBar also
            // counts down hitTargetTimer, so that timer pauses during the pose.
            if (player.lastSequence != 9) {
                drawBossBar(graphics, hitTarget);
                drawHud(graphics);
            }

            MainCanvas.drawEffects(graphics);
            drawEffect(graphics);
            drawTalkPanel(graphics);
            drawGameOver(graphics);
            break;

        case 4:
            MainCanvas.fillView(graphics, -16777216);
            titleImage.drawImageRegion(graphics, 0, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, 17);
            titleText.draw(graphics, MainCanvas.viewX, MainCanvas.viewY + titleImage.getImageHeight(0));
            DrawUtil.drawStringAligned(graphics, "\u63090\u6216\u4e2d\u5fc3\u952e\u8df3\u8fc7", -65536, -16777216, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, 33);
            break;

        case 6:
            drawCredits(graphics);
            break;
        }

        if (MainCanvas.menuData != null) {
            MainCanvas.drawMenu(graphics);
        }

        if (waitingAnyKey) {
            DrawUtil.fillColorRect(graphics, MainCanvas.viewX, MainCanvas.viewY + (MainCanvas.viewHeight >> 1) - 10, MainCanvas.viewWidth, 20, -16777216);
            DrawUtil.drawStringAligned(graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", -1, -16777216, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, 3);
        }
    }

    /**
     * Draws the bottom HUD. The charge bar spans extra[2] * 78 / 100 pixels, the HP bar extra[0] *
     * 74 / playerMaxHp, and the meter bar extra[1] * 64 / 100. There are five empty streak slots,
     * with a lit icon for each streak level.
     */
    private final void drawHud(Graphics graphics) {
        if (stateGate0 != GuardTable.keys[0])
            return;

        DrawUtil.fillColorRect(graphics, MainCanvas.viewX, MainCanvas.viewY + MainCanvas.viewHeight - playerStu.getImageHeight(0) - gameStu.getImageHeight(0), MainCanvas.viewWidth, playerStu.getImageHeight(0) + gameStu.getImageHeight(0), -16777216);
        DrawUtil.tileImage(graphics, playerStu.images[3], MainCanvas.viewX, MainCanvas.viewY + MainCanvas.viewHeight - playerStu.getImageHeight(0) - gameStu.getImageHeight(0) - playerStu.getImageHeight(3), MainCanvas.viewWidth, playerStu.getImageHeight(3), 0);

        if (MainCanvas.menuData == null) {
            DrawUtil.fillColorRect(graphics, MainCanvas.viewX + 70, MainCanvas.viewY + MainCanvas.viewHeight - playerStu.getImageHeight(0) - gameStu.getImageHeight(0) + 27, player.extra[2] * 78 / 100, 3, -3815097);
            playerStu.drawImageRegion(graphics, 0, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight - gameStu.getImageHeight(0), 0, 36);
            DrawUtil.tileImage(graphics, playerStu.images[1], MainCanvas.viewX + 70, MainCanvas.viewY + MainCanvas.viewHeight - playerStu.getImageHeight(0) - gameStu.getImageHeight(0) + 34, player.extra[0] * 74 / playerMaxHp, playerStu.getImageHeight(1), 0);

            // The HP bar flickers once it is 14 pixels wide or less: for example, 50 of 300 HP
            // gives 50 * 74 / 300 = 12.
            if (player.extra[0] * 74 / playerMaxHp <= 14 && frameCounter % 2 == 0) {
                DrawUtil.fillColorRect(graphics, MainCanvas.viewX + 70, MainCanvas.viewY + MainCanvas.viewHeight - playerStu.getImageHeight(0) - gameStu.getImageHeight(0) + 34, player.extra[0] * 74 / playerMaxHp, playerStu.getImageHeight(1), -16777216);
            }

            DrawUtil.tileImage(graphics, playerStu.images[2], MainCanvas.viewX + 70, MainCanvas.viewY + MainCanvas.viewHeight - playerStu.getImageHeight(0) - gameStu.getImageHeight(0) + 40, player.extra[1] * 64 / 100, playerStu.getImageHeight(2), 0);

            if (player.extra[1] >= 100 && frameCounter % 2 == 0) {
                DrawUtil.fillColorRect(graphics, MainCanvas.viewX + 70, MainCanvas.viewY + MainCanvas.viewHeight - playerStu.getImageHeight(0) - gameStu.getImageHeight(0) + 40, player.extra[1] * 64 / 100, playerStu.getImageHeight(2), -1);
            }

            gameStu.drawImageRegion(graphics, 0, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth - (gameStu.getImageWidth(0) << 1), MainCanvas.viewHeight, 0, 33);
            DrawUtil.drawGlyphStringAligned(graphics, moneyNumbers, '0', 1, String.valueOf(Math.max(money, 0)), MainCanvas.viewX + (gameStu.getImageWidth(0) >> 1), MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 33);

            for (int index = 1; index <= 5; ++index) {
                fireImage.drawImage(graphics, 8, MainCanvas.viewX + 56 + index * 15, MainCanvas.viewY + MainCanvas.viewHeight - playerStu.getImageHeight(0) + 5);
            }

            // Each streak level draws its icons 15 pixels further right. The frames come from
            // streakFrame (5–7) and streakTimer (0–4).
            for (int level = 1; level <= hitStreak; ++level) {
                if (showStreakIcon) {
                    fireImage.drawImage(graphics, streakFrame, MainCanvas.viewX + 53 + level * 15, MainCanvas.viewY + MainCanvas.viewHeight - playerStu.getImageHeight(0) - 12);
                }

                if (showStreak) {
                    fireImage.drawImage(graphics, streakTimer, MainCanvas.viewX + 45 + level * 15, MainCanvas.viewY + MainCanvas.viewHeight - playerStu.getImageHeight(0) - 4);
                }
            }
        }
    }

    /**
     * Draws the top bar: the hit enemy's portrait, chosen by kind, and its HP as extra[0] * 80 /
     * extra[1] pixels, then the kill count and the sliding combo counter. The caller passes
     * hitTarget as target.
     */
    private final void drawBossBar(Graphics graphics, Sprite2 target) {
        if (stateGate6 != GuardTable.keys[6])
            return;

        // One tick per drawn frame: the enemy shown disappears 70 frames after its last hit, and
        // during the last 35 of those frames a defeated enemy's marker blinks.
        if (--hitTargetTimer < 0) {
            hitTarget = null;
            hitTargetTimer = 0;
        }

        DrawUtil.fillColorRect(graphics, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, enemyStu.getImageHeight(2), -16777216);

        if (hitTarget != null) {
            switch (hitTarget.imageIndex) {
            default:
                break;

            case 1:
                enemyStu.drawImageRegion(graphics, 5, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, 20);
                break;

            case 2:
                enemyStu.drawImageRegion(graphics, 6, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, 20);
                break;

            case 3:
                enemyStu.drawImageRegion(graphics, 7, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, 20);
                break;

            case 4:
                enemyStu.drawImageRegion(graphics, 8, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, 20);
                break;

            case 5:
                enemyStu.drawImageRegion(graphics, 4, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, 20);
                break;

            case 6:
                enemyStu.drawImageRegion(graphics, 4, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, 20);
                break;

            case 7:
                enemyStu.drawImageRegion(graphics, 9, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, 20);
                break;
            }

            enemyStu.drawImage(graphics, 0, MainCanvas.viewX + enemyStu.getImageWidth(2) + enemyStu.getImageWidth(0), MainCanvas.viewY + (enemyStu.getImageHeight(2) >> 1) - (enemyStu.getImageHeight(0) >> 1));
            enemyStu.drawImageEx(graphics, 0, MainCanvas.viewX + enemyStu.getImageWidth(2) + (enemyStu.getImageWidth(0) << 1) + 80, MainCanvas.viewY + (enemyStu.getImageHeight(2) >> 1) - (enemyStu.getImageHeight(0) >> 1), 2);

            int healthX = MainCanvas.viewX + enemyStu.getImageWidth(2) + (enemyStu.getImageWidth(0) << 1);
            DrawUtil.tileImage(graphics, enemyStu.images[1], healthX, MainCanvas.viewY + (enemyStu.getImageHeight(2) >> 1) - (enemyStu.getImageHeight(0) >> 1) + 2, target.extra[0] * 80 / target.extra[1], enemyStu.getImageHeight(1), 0);

            if (hitTarget.extra[0] <= 0 && hitTargetTimer <= 35 && frameCounter % 2 == 0) {
                gameStu.drawImage(graphics, 3, MainCanvas.viewX + 6, MainCanvas.viewY + 5);
            }
        }

        gameStu.drawImageRegion(graphics, 1, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, 24);
        // The kill counter shows at most two digits, capping at 99 and never showing a negative
        // value.
        DrawUtil.drawGlyphStringAligned(graphics, deadEnemyNumbers, '0', 1, String.valueOf(Math.max(killCount, 0) > 99 ? 99 : Math.max(killCount, 0)), MainCanvas.viewX - 25, MainCanvas.viewY + 3, MainCanvas.viewWidth, MainCanvas.viewHeight, 24);

        if (comboTimer > 0) {
            gameStu.drawImage(graphics, 2, MainCanvas.viewX + Math.max(comboX, MainCanvas.viewWidth - gameStu.getImageWidth(2)), MainCanvas.viewY + enemyStu.getImageHeight(2) + (enemyStu.getImageHeight(2) >> 1));
            DrawUtil.drawGlyphStringAligned(graphics, attNumbers, '0', 1, String.valueOf(comboCount), MainCanvas.viewX, MainCanvas.viewY + enemyStu.getImageHeight(2) + 5 + (enemyStu.getImageHeight(2) >> 1), Math.max(comboX, MainCanvas.viewWidth - gameStu.getImageWidth(2)), MainCanvas.viewHeight, 24);
        }
    }

    /**
     * Draws the dialogue panel three border-heights tall along the bottom. A speaker line that
     * starts with "M", in either case, adds portrait image 2, and a blinking indicator alternates
     * images 5 and 6. It relies on talkIndex being at least 2.
     */
    private final void drawTalkPanel(Graphics graphics) {
        if (stateGate4 != GuardTable.keys[4])
            return;

        if (MainCanvas.currentScreenId == 5) {
            switch (talkLines[talkIndex - 2].toUpperCase().toCharArray()[0]) {
            case 'M':
                talkBackImage.drawImageRegion(graphics, 2, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight - (talkBackImage.getImageHeight(2) >> 1), 2, 36);
                break;
            }

            DrawUtil.fillColorRect(graphics, MainCanvas.viewX, MainCanvas.viewY + MainCanvas.viewHeight - talkBackImage.getImageHeight(0) * 3, MainCanvas.viewWidth, talkBackImage.getImageHeight(0) * 3, -14339760);
            talkBackImage.drawImageRegion(graphics, 0, MainCanvas.viewX, MainCanvas.viewY - (talkBackImage.getImageHeight(0) << 1), MainCanvas.viewWidth, MainCanvas.viewHeight, 0, 36);
            talkBackImage.drawImageRegion(graphics, 0, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 1, 36);
            talkBackImage.drawImageRegion(graphics, 0, MainCanvas.viewX, MainCanvas.viewY - (talkBackImage.getImageHeight(0) << 1), MainCanvas.viewWidth, MainCanvas.viewHeight, 2, 40);
            talkBackImage.drawImageRegion(graphics, 0, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 3, 40);
            DrawUtil.tileImage(graphics, talkBackImage.images[1], MainCanvas.viewX + talkBackImage.getImageWidth(0), MainCanvas.viewY + (MainCanvas.viewHeight - talkBackImage.getImageHeight(0) * 3), MainCanvas.viewWidth - (talkBackImage.getImageHeight(0) << 1), talkBackImage.getImageHeight(1), 0);
            DrawUtil.tileImage(graphics, talkBackImage.images[1], MainCanvas.viewX + talkBackImage.getImageWidth(0), MainCanvas.viewY + (MainCanvas.viewHeight - talkBackImage.getImageHeight(1)), MainCanvas.viewWidth - (talkBackImage.getImageHeight(0) << 1), talkBackImage.getImageHeight(1), 1);
            DrawUtil.tileImage(graphics, talkBackImage.images[1], MainCanvas.viewX, MainCanvas.viewY + (MainCanvas.viewHeight - (talkBackImage.getImageHeight(0) << 1)), talkBackImage.getImageWidth(1), talkBackImage.getImageHeight(0), 6);
            DrawUtil.tileImage(graphics, talkBackImage.images[1], MainCanvas.viewX + (MainCanvas.viewWidth - talkBackImage.getImageWidth(1) - 1), MainCanvas.viewY + (MainCanvas.viewHeight - (talkBackImage.getImageHeight(0) << 1)), talkBackImage.getImageWidth(1), talkBackImage.getImageHeight(0), 5);
            talkText.draw(graphics, MainCanvas.viewX + talkBackImage.getImageWidth(0), MainCanvas.viewY + MainCanvas.viewHeight - talkBackImage.getImageHeight(0) * 3 + 3 + talkBackImage.getImageHeight(1));
            talkBackImage.drawImageRegion(graphics, frameCounter % 2 == 0 ? 5 : 6, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth - talkBackImage.getImageWidth(5) - 4, MainCanvas.viewHeight - talkBackImage.getImageHeight(1), 0, 40);
        }
    }

    /**
     * Draws the text from tick() case 6 inside a 1-pixel frame whose color steps through
     * colorCycle.
     */
    private final void drawCredits(Graphics graphics) {
        if (stateGate5 != GuardTable.keys[5])
            return;

        MainCanvas.fillView(graphics, -16777216);
        DrawUtil.fillFrame(graphics, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 1, colorCycle[colorIndex]);
        titleText.draw(graphics, MainCanvas.viewX + (MainCanvas.viewWidth >> 3 >> 1), MainCanvas.viewY);
    }

    /**
     * Draws banner image 10 above the view center and, once the countdown is 9 or lower, the image
     * whose index equals the countdown below it.
     */
    private final void drawGameOver(Graphics graphics) {
        if (stateGate5 != GuardTable.keys[5])
            return;

        if (MainCanvas.currentScreenId == 2) {
            gameOverImages.drawImageRegion(graphics, 10, MainCanvas.viewX, MainCanvas.viewY - (gameOverImages.getImageHeight(10) << 1), MainCanvas.viewWidth, MainCanvas.viewHeight, 0, 3);

            if (gameOverCountdown <= 9) {
                gameOverImages.drawImageRegion(graphics, gameOverCountdown, MainCanvas.viewX, MainCanvas.viewY + gameOverImages.getImageHeight(10), MainCanvas.viewWidth, MainCanvas.viewHeight, 0, 3);
            }
        }
    }

    /**
     * Registers the pause button sprite, sized to game image 0, with MainCanvas. runLoop polls it
     * through isSpriteTypeActive(Sprite.PAUSE). tick() clears it again on each screen change.
     */
    private final void addPauseButton() {
        if (stateGate3 != GuardTable.keys[3])
            return;

        int width = gameImages.getImageWidth(0);
        int height = gameImages.getImageHeight(0);
        int w = MainCanvas.canvasWidth - 2;
        int h = MainCanvas.canvasHeight - 2;

        MainCanvas.addConfiguredSprite(new Sprite(Sprite.PAUSE, gameImages.images[0]), width, height, 1, 1, w, h, 36);
    }

    /**
     * Registers the restart and skip buttons from game-over images 11 and 12, anchored differently
     * (36 and 40). runLoop polls them on screen 2.
     */
    private final void addGameOverButtons() {
        if (stateGate1 != GuardTable.keys[1])
            return;

        int restartWidth = gameOverImages.getImageWidth(11);
        int restartHeight = gameOverImages.getImageHeight(11);
        int skipWidth = gameOverImages.getImageWidth(12);
        int skipHeight = gameOverImages.getImageHeight(12);
        int w = MainCanvas.canvasWidth - 2;
        int h = MainCanvas.canvasHeight - 2;

        MainCanvas.addConfiguredSprite(new Sprite(Sprite.RESTART, gameOverImages.images[11]), restartWidth, restartHeight, 1, 1, w, h, 36);
        MainCanvas.addConfiguredSprite(new Sprite(Sprite.SKIP, gameOverImages.images[12]), skipWidth, skipHeight, 1, 1, w, h, 40);
    }

}
