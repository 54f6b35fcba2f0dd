/*
 * Runs a MIDP game's canvas. A main loop on the calling thread takes an input snapshot, swaps
 * screens, calls the current screen's per-frame update, repaints, and sleeps out the rest of
 * frameDelay. Paint letterboxes a view of at most 240x320 and draws the screen, sprite buttons and
 * transition wipes over it. Key and pointer callbacks gather bits that saveKeys copies once per
 * frame for the query helpers. A screen change is queued and a cover transition (loadState 2) runs
 * in paint; once the view is hidden the loop builds the new screen while the uncover (loadState 1)
 * plays. A second thread eases the loading bar toward DrawUtil.loadedPercent, and two save slots
 * are serialized as ints, shorts, bytes, then UTF strings, sized by the count tables.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Screen itself, with tick and renderOverlay doing nothing beyond the key check, and
 * Runnable so the same instance can drive the loading thread.
 */
public final class MainCanvas extends Canvas implements Screen, Runnable {
   /**
    * Visible play area, capped at 240x320 and centred in the canvas by sizeChanged; game drawing
    * is placed relative to viewX and viewY.
    */
   public static int viewWidth;
   public static int viewHeight;
   public static int viewX;
   public static int viewY;
   /**
    * Largest canvas size seen so far; sizeChanged only lets it grow.
    */
   public static int canvasWidth;
   public static int canvasHeight;
   /**
    * Target milliseconds per frame for both the main loop and the loading thread; 66 gives roughly
    * 15 frames a second.
    */
   public static int frameDelay;
   public static boolean quitting;
   public static boolean paused;
   public static Image[] images;
   /**
    * Per-slot field counts that fix the save record layout, indexed by slot 0 or 1; each row of
    * intData, shortData, byteData and stringData must have the matching length.
    */
   public static final byte[] intCounts;
   public static final byte[] shortCounts;
   public static final byte[] byteCounts;
   public static final byte[] stringCounts;
   private static int[][] intData;
   public static short[][] shortData;
   private static byte[][] byteData;
   public static String[][] stringData;
   /**
    * Written by the event callbacks: keyHeld is the live level of each bit, while keyPressedBits
    * and keyReleasedBits collect edges until saveKeys or clearKeys resets them.
    */
   private static int keyHeld;
   private static int keyPressedBits;
   private static int keyReleasedBits;
   private static boolean pointerDragging;
   private static int pointerX;
   private static int pointerY;
   /**
    * Per-frame copies made by saveKeys, so game logic sees one stable input state for the whole
    * frame.
    */
   private static int heldKeys;
   public static int pressedKeys;
   /**
    * Pointer position captured with the frame snapshot; isPointerInRect tests these, not the live
    * pointerX and pointerY.
    */
   public static int prevPointerX;
   public static int prevPointerY;
   /**
    * Set by the constructor; startLoadingThread uses it to start the loading thread and force a
    * repaint.
    */
   public static MainCanvas instance;
   private static Screen currentScreen;
   /**
    * Screen to build on the next unblocked loop pass, or -1; it starts at 1 so the first pass
    * creates the title screen.
    */
   private static int nextScreenId;
   /**
    * Sub-state handed to the screen through currentScreenId before its tick, or -1 when nothing is
    * pending.
    */
   private static int pendingScreenId;
   public static int currentScreenId;
   /**
    * True until the first screen other than id 1 is built; loadResources does its first-run work
    * only while it is set.
    */
   public static boolean firstRun;
   public static int alphaLevels;
   /**
    * Frame count of each transition style, indexed by loadStateParam.
    */
   private static final byte[] stateSteps;
   /**
    * 0 means no transition, 2 means the view is being covered, 1 means it is being uncovered.
    */
   public static int loadState;
   /**
    * Transition style index into stateSteps; -1 turns transitions off, and the initial -2 makes
    * setLoadState pick a random style each time.
    */
   public static int loadStateParam;
   private static boolean stateParamInit;
   private static byte stateTotal;
   private static byte stateCounter;
   /**
    * Amount stateCounter advances per painted frame; the counter is clamped to stateTotal, so a
    * larger step just ends a phase sooner.
    */
   public static byte stateSpeed;
   /**
    * Colour used by every transition style.
    */
   public static int fillColor;
   /**
    * While true, paint shows only the loading screen, and runLoop discards input and skips screen
    * updates.
    */
   private static boolean loadingActive;
   private static int loadingProgress;
   private int spinnerFrame;
   /**
    * Spinner state shared across paints: the angle in degrees and the last vertex positions
    * computed by drawLoadingSpinner.
    */
   public static int orbitAngle;
   public static int orbitX1;
   public static int orbitY1;
   public static int orbitX2;
   public static int orbitY2;
   public static int orbitX3;
   public static int orbitY3;
   private int colorIndex;
   /**
    * Spinner colour cycle; the sixteen values run one way and then back in reverse order.
    */
   public int[] ringColors;
   /**
    * For each menu group, the item value that opens it; -1 means no item opens that group.
    */
   private static byte[] groupOpeners;
   /**
    * Menu groups of item values built by initMenuSaves; each value is either an action for
    * handleMenuAction or an entry of groupOpeners.
    */
   public static byte[][] menuData;
   private static byte startMenuId;
   public static ImageBank menuRes;
   public static ImageBank loadingRes;
   public static String pendingText;
   private static UiPanel uiPanel;
   private static byte selectedGroup;
   private static byte selectedItem;
   private static byte defaultGroup;
   private static byte defaultItem;
   /**
    * Active menu mode; updateMenu copies pendingMode into it whenever pendingMode is 0 or more,
    * then rebuilds the sprites and the panel.
    */
   public static byte menuMode;
   public static byte pendingMode;
   /**
    * Set when a settings action changes slot 0, so that leaving the menu saves the slot once.
    */
   private static boolean menuDirty;
   /**
    * On-screen buttons, painted and hit-tested from last to first.
    */
   public static Sprite[] sprites;
   public static boolean showOverlay;
   public static int cursorX;
   public static int cursorY;
   private static int buttonCountdown;
   private static int shadowAlpha;
   private static int barDuration;
   private static int buttonHalfWidth;
   /**
    * Arrow outlines for the text panel, computed once in the static block from the initial 240x320
    * view.
    */
   public static final int[] triangleX;
   public static final int[] topTriangleY;
   public static final int[] bottomTriangleY;
   private static int effectX;
   private static int effectY;
   /**
    * Each entry holds the kind, the frames left, two endpoint pairs relative to effectX and
    * effectY, and then a colour.
    */
   private static int[][] effects;
   // Each method bails out early when its key doesn't match the guard table.
   public static int integrityKey8;
   public static int integrityKey9;
   public static int integrityKey10;
   public static int integrityKey11;
   public static int integrityKey12;
   public static int integrityKey13;

   /**
    * Zeroes every field of a slot, then applies slot-specific defaults. Slot 1 is written back
    * here; slot 0 is saved by loadResources right after it resets the slot.
    */
   private static void resetSlot(int slot) {
      if (integrityKey9 != GuardTable.keys[9]) {
         ;
      } else {
         for (int i = 0; i < intCounts[slot]; i++) {
            intData[slot][i] = 0;
         }

         for (int i = 0; i < shortCounts[slot]; i++) {
            shortData[slot][i] = 0;
         }

         for (int i = 0; i < byteCounts[slot]; i++) {
            byteData[slot][i] = 0;
         }

         for (int i = 0; i < stringCounts[slot]; i++) {
            // Strings start as null in the static block, and writeUTF cannot encode null, so this
            // gives them a value that can be saved.
            stringData[slot][i] = "";
         }

         switch (slot) {
            // Slot 0 defaults: byte 0 is 0, which loadResources turns into volume 0; byte 1 is 1
            // and byte 3 is 1.
            case 0:
               setByte0(0, 0);
               setByte0(1, 1);
               setByteAt(0, 3, 1);
               break;
            case 1:
               // A negative int 0 in slot 1 makes initMenuSaves build the first menu group without
               // entry 4.
               setInt1(0, -1);
               saveSlot(1);
         }
      }
   }

   /**
    * Reads a slot back in the exact order saveSlot writes it. It returns false when no record
    * exists or when the data is too short, because a short stream throws EOFException, which is an
    * IOException.
    */
   public static boolean loadSlot(int slot) {
      if (integrityKey12 != GuardTable.keys[12]) {
         return false;
      } else {
         // Slot 1's record number is shifted by byte 2 of slot 0 passed through
         // DrawUtil.clampValue; saveSlot uses the same expression, so both methods touch the same
         // record.
         int actualSlot = slot;
         if (slot == 1) {
            actualSlot = slot + DrawUtil.clampValue(getByte0(2), 0, 0);
         }

         byte[] data = DrawUtil.readRecord(actualSlot);
         if (data == null) {
            return false;
         } else {
            try {
               DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

               // The order is ints, shorts, bytes, strings, each in index order, matching saveSlot
               // field for field.
               for (int i = 0; i < intCounts[slot]; i++) {
                  intData[slot][i] = dis.readInt();
               }

               for (int i = 0; i < shortCounts[slot]; i++) {
                  shortData[slot][i] = dis.readShort();
               }

               for (int i = 0; i < byteCounts[slot]; i++) {
                  byteData[slot][i] = dis.readByte();
               }

               for (int i = 0; i < stringCounts[slot]; i++) {
                  stringData[slot][i] = dis.readUTF();
               }

               dis.close();
               return true;
            } catch (IOException e) {
               return false;
            }
         }
      }
   }

   /**
    * Serializes a slot with DataOutputStream and hands the bytes to DrawUtil.writeRecord. A fresh
    * slot 0 is 13 ints (52 bytes), 4 bytes and 12 empty strings at 2 bytes each, 80 bytes in all;
    * slot 1 is 17 ints, 68 bytes. If an IOException is raised before writeRecord, nothing is
    * written.
    */
   public static void saveSlot(int slot) {
      if (integrityKey10 != GuardTable.keys[10]) {
         ;
      } else {
         int actualSlot = slot;
         if (slot == 1) {
            actualSlot = slot + DrawUtil.clampValue(getByte0(2), 0, 0);
         }

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);

         try {
            for (int i = 0; i < intCounts[slot]; i++) {
               dos.writeInt(intData[slot][i]);
            }

            for (int i = 0; i < shortCounts[slot]; i++) {
               dos.writeShort(shortData[slot][i]);
            }

            for (int i = 0; i < byteCounts[slot]; i++) {
               dos.writeByte(byteData[slot][i]);
            }

            // writeUTF puts a two-byte length before each string, and readUTF in loadSlot reads
            // that length back.
            for (int i = 0; i < stringCounts[slot]; i++) {
               dos.writeUTF(stringData[slot][i]);
            }

            dos.close();
            byte[] data = baos.toByteArray();
            baos.close();
            DrawUtil.writeRecord(actualSlot, data);
         } catch (IOException e) {
         }
      }
   }

   /**
    * Byte setter for any slot; index must be below that slot's byteCounts entry.
    */
   private static void setByteAt(int slot, int index, int value) {
      if (integrityKey8 != GuardTable.keys[8]) {
         ;
      } else {
         byteData[slot][index] = (byte)value;
      }
   }

   private static int getInt0(int index) {
      if (integrityKey13 != GuardTable.keys[13]) {
         return 0;
      } else {
         return intData[0][index];
      }
   }

   private static void setInt0(int index, int value) {
      if (integrityKey13 != GuardTable.keys[13]) {
         ;
      } else {
         intData[0][index] = value;
      }
   }

   /**
    * Byte 0 of slot 0 holds the sound level that loadResources and handleMenuAction turn into a
    * volume; byte 1 is set by actions 12 and 13.
    */
   private static byte getByte0(int index) {
      if (integrityKey12 != GuardTable.keys[12]) {
         return 0;
      } else {
         return byteData[0][index];
      }
   }

   private static void setByte0(int index, int value) {
      if (integrityKey13 != GuardTable.keys[13]) {
         ;
      } else {
         byteData[0][index] = (byte)value;
      }
   }

   /**
    * Slot 1 accessors open to screens; changes stay in memory only until saveSlot(1) runs.
    */
   public static int getInt1(int index) {
      if (integrityKey13 != GuardTable.keys[13]) {
         return 0;
      } else {
         return intData[1][index];
      }
   }

   public static void setInt1(int index, int value) {
      if (integrityKey12 != GuardTable.keys[12]) {
         ;
      } else {
         intData[1][index] = value;
      }
   }

   // Maps a raw device key code to the game's key bit mask.
   private static final int keyToMask(int keyCode) {
      if (integrityKey11 != GuardTable.keys[11]) {
         return 0;
      } else {
         // Most codes give one bit, but -8 gives two: 69206016 is bits 21 and 26 together. Several
         // codes share a bit, for example -1 and 1 both give 4096, so either one satisfies
         // isPressed(4096). Unlisted codes give Integer.MIN_VALUE, the sign bit, which marks a
         // press without matching any listed bit.
         switch (keyCode) {
            case -12:
               return 16777216;
            case -8:
               return 69206016;
            case -4:
               return 32768;
            case -3:
               return 16384;
            case -2:
               return 8192;
            case -1:
               return 4096;
            case 35:
               return 1024;
            case 42:
               return 2048;
            case 48:
               return 1;
            case 49:
               return 2;
            case 50:
               return 4;
            case 51:
               return 8;
            case 52:
               return 16;
            case 53:
               return 32;
            case 54:
               return 64;
            case 55:
               return 128;
            case 56:
               return 256;
            case 57:
               return 512;
            case 1:
               return 4096;
            case 2:
               return 16384;
            case 5:
               return 32768;
            case 6:
               return 8192;
            case 10:
               return 524288;
            case 20:
               return 262144;
            case 21:
               return 65536;
            case 22:
               return 131072;
            case 23:
               return 8388608;
            case -50:
               return 4194304;
            case -31:
               return 67108864;
            case -30:
               return 33554432;
            case -23:
               return 8388608;
            case -22:
               return 131072;
            case -21:
               return 65536;
            case -20:
               return 262144;
            case -11:
               return 1048576;
            case -10:
               return 524288;
            case -9:
               return 33554432;
            case -7:
               return 131072;
            case -6:
               return 65536;
            case -5:
               return 262144;
            default:
               return Integer.MIN_VALUE;
         }
      }
   }

   /**
    * Runs on the event thread; it is synchronized with saveKeys so a press cannot fall between the
    * copy and the reset.
    */
   public final synchronized void keyPressed(int keyCode) {
      if (integrityKey12 != GuardTable.keys[12]) {
         ;
      } else {
         int mask = keyToMask(keyCode);
         // The edge bit survives until the next saveKeys even if the key is released before then,
         // so a quick tap is still seen for one frame.
         keyPressedBits |= mask;
         keyHeld |= mask;
      }
   }

   public final synchronized void keyReleased(int keyCode) {
      if (integrityKey11 != GuardTable.keys[11]) {
         ;
      } else {
         int mask = keyToMask(keyCode);
         keyReleasedBits |= mask;
         // Only the held level is cleared; a release within the same frame leaves the press edge
         // for isPressed.
         keyHeld &= ~mask;
      }
   }

   public final synchronized void pointerPressed(int x, int y) {
      if (integrityKey10 != GuardTable.keys[10]) {
         ;
      } else {
         // The pointer uses bit 27 (134217728), which no keyToMask result uses alone, so a tap
         // reads as its own button.
         keyPressedBits |= 134217728;
         keyHeld |= 134217728;
         pointerDragging = false;
         pointerX = x;
         pointerY = y;
      }
   }

   public final synchronized void pointerReleased(int x, int y) {
      if (integrityKey11 != GuardTable.keys[11]) {
         ;
      } else {
         keyReleasedBits |= 134217728;
         // -134217729 is ~134217728, so only the pointer bit is cleared.
         keyHeld &= -134217729;
         pointerDragging = false;
         pointerX = x;
         pointerY = y;
      }
   }

   /**
    * Updates the position without touching key bits, so a drag alone never counts as a tap in
    * isPointerInRect.
    */
   public final void pointerDragged(int x, int y) {
      if (integrityKey9 != GuardTable.keys[9]) {
         ;
      } else {
         pointerDragging = true;
         pointerX = x;
         pointerY = y;
      }
   }

   /**
    * Called once per frame by runLoop when no transition or loading is active. It copies edges and
    * levels for the frame and resets the edge collectors; keyReleasedBits is cleared without being
    * copied.
    */
   private final synchronized void saveKeys() {
      if (integrityKey8 != GuardTable.keys[8]) {
         ;
      } else {
         pressedKeys = keyPressedBits;
         heldKeys = keyHeld;
         prevPointerX = pointerX;
         prevPointerY = pointerY;
         keyPressedBits = 0;
         keyReleasedBits = 0;
      }
   }

   /**
    * Drops all input, both live and snapshot. runLoop calls it every frame during transitions and
    * loading, so presses made then are discarded rather than delivered late.
    */
   private static final void clearKeys() {
      if (integrityKey10 != GuardTable.keys[10]) {
         ;
      } else {
         keyPressedBits = 0;
         keyHeld = 0;
         keyReleasedBits = 0;
         pointerDragging = false;
         pressedKeys = 0;
         heldKeys = 0;
      }
   }

   /**
    * Edge test on the frame snapshot, true only on the frame after a press. A mask may combine
    * bits: 327712 is 262144, 65536 and 32, so any of those keys counts.
    */
   public static final boolean isPressed(int mask) {
      if (integrityKey12 != GuardTable.keys[12]) {
         return false;
      } else {
         return (pressedKeys & mask) != 0;
      }
   }

   public static final boolean isHeld(int mask) {
      if (integrityKey10 != GuardTable.keys[10]) {
         return false;
      } else {
         return (heldKeys & mask) != 0;
      }
   }

   /**
    * Also true for a key pressed and released within one frame, whose held bit is already clear.
    */
   public static final boolean isHeldOrPressed(int mask) {
      if (integrityKey12 != GuardTable.keys[12]) {
         return false;
      } else {
         return ((pressedKeys | heldKeys) & mask) != 0;
      }
   }

   /**
    * Hit test for a tap this frame at the snapshot position; x, y, w and h describe the rectangle
    * passed to DrawUtil.isInRect.
    */
   private static boolean isPointerInRect(int x, int y, int w, int h) {
      if (integrityKey8 != GuardTable.keys[8]) {
         return false;
      } else {
         return isPressed(134217728) && DrawUtil.isInRect(prevPointerX, prevPointerY, x, y, w, h);
      }
   }

   /**
    * Resuming clears input so that keys pressed while hidden are not replayed; setting the current
    * value again does nothing.
    */
   private static void setPaused(boolean value) {
      if (integrityKey10 != GuardTable.keys[10]) {
         ;
      } else if (paused != value) {
         if (!value) {
            clearKeys();
         }

         paused = value;
      }
   }

   public static final void fillView(Graphics g, int color) {
      if (integrityKey11 != GuardTable.keys[11]) {
         ;
      } else {
         g.setColor(color);
         g.fillRect(viewX, viewY, viewWidth, viewHeight);
      }
   }

   private static void clipToView(Graphics g) {
      if (integrityKey13 != GuardTable.keys[13]) {
         ;
      } else {
         g.setClip(viewX, viewY, viewWidth, viewHeight);
      }
   }

   public final void tick() {
      if (integrityKey9 != GuardTable.keys[9]) {
         ;
      }
   }

   /**
    * First-run startup: it shows the loading screen, loads or resets both save slots, counts this
    * start in slot 0, loads five sounds and applies the saved level, adding 24 points to
    * DrawUtil.loadedPercent along the way. On later calls only the images array is allocated
    * again.
    */
   private static void loadResources() {
      if (integrityKey10 != GuardTable.keys[10]) {
         ;
      } else {
         images = new Image[42];
         if (firstRun) {
            DrawUtil.loadResourceTable("/loading.pak");
            loadingRes = new ImageBank();

            for (int i = 0; i < 3; i++) {
               loadingRes.add(DrawUtil.loadResourceImage(i));
            }

            // The loading images are kept in loadingRes before the resource table is cleared, so
            // the spinner can still draw them.
            DrawUtil.clearResources();
            // Started only after loadingRes exists, because the loading thread's repaints draw it
            // at once.
            startLoadingThread();
            DrawUtil.loadedPercent += 2;
            if (!loadSlot(0)) {
               resetSlot(0);
            }

            // Int 0 of slot 0 grows by one each time this first-run block runs.
            setInt0(0, getInt0(0) + 1);
            // The offset of 8 puts the DrawUtil.clampValue bounds 8 and 11 on the same scale as
            // the action ids 8 to 11 that initMenuSaves builds as 8 plus this byte.
            setByte0(0, DrawUtil.clampValue(8 + getByte0(0), 8, 11) - 8);
            saveSlot(0);
            DrawUtil.loadedPercent += 2;
            if (!loadSlot(1)) {
               resetSlot(1);
               saveSlot(1);
            }

            DrawUtil.loadResourceTable("/sound.pak");

            for (int i = 0; i < 5; i++) {
               DrawUtil.loadedPercent += 4;
               SoundManager.loadSound(i, -1);
            }

            // Level to volume by integer division: levels 0, 1, 2 and 3 give 0, 33, 66 and 100,
            // the same values that handleMenuAction sets.
            SoundManager.setVolume(getByte0(0) * 100 / 3);
            DrawUtil.clearResources();
         }
      }
   }

   /**
    * Also called by runLoop with the starting size. A 360x640 canvas gives a 240x320 view at viewX
    * 60, viewY 160, while a 176x208 canvas gives a 176x208 view at 0,0. Because the canvas size
    * only grows, a later smaller size keeps the old view.
    */
   public final synchronized void sizeChanged(int width, int height) {
      if (integrityKey9 != GuardTable.keys[9]) {
         ;
      } else {
         canvasWidth = Math.max(canvasWidth, width);
         canvasHeight = Math.max(canvasHeight, height);
         viewWidth = Math.min(canvasWidth, 240);
         viewHeight = Math.min(canvasHeight, 320);
         // The minus binds tighter than the shift, so the whole leftover width is halved.
         viewX = canvasWidth - viewWidth >> 1;
         viewY = canvasHeight - viewHeight >> 1;
      }
   }

   /**
    * Blocks the calling thread until quitting is set or an exception leaves the loop. Each pass
    * takes or clears input, swaps screens, updates the current screen, repaints synchronously and
    * sleeps out the rest of frameDelay.
    */
   public final void runLoop() {
      if (integrityKey10 != GuardTable.keys[10]) {
         ;
      } else {
         // Full-screen mode is set before getWidth and getHeight are read, so sizeChanged receives
         // the full-screen size.
         Display.getDisplay(DrawUtil.midlet).setCurrent(this);
         this.setFullScreenMode(true);
         alphaLevels = Display.getDisplay(DrawUtil.midlet).numAlphaLevels();
         this.sizeChanged(this.getWidth(), this.getHeight());

         try {
            while (!quitting) {
               long start = System.currentTimeMillis();
               // Input is discarded while a transition or the loading bar is running, so it is not
               // delivered to the next screen.
               if (loadState != 0 || loadingActive) {
                  clearKeys();
               } else {
                  saveKeys();
               }

               // Nothing updates during the cover phase or while the loading bar is up; a queued
               // screen is built only after paint has turned the transition to uncovering.
               if (loadState != 2 && !loadingActive) {
                  if (nextScreenId >= 0) {
                     clearMenu();
                     currentScreen = null;
                     DrawUtil.setFontSize(8);
                     frameDelay = 66;
                     // Id 1 skips loadResources and keeps firstRun set, so the first-run load
                     // happens on the first switch to any other screen.
                     if (nextScreenId != 1) {
                        loadResources();
                     }

                     currentScreenId = -1;
                     // Only ids 1, 2 and 6 create a screen; the listed ids and any unknown id end
                     // the game, including 0.
                     switch (nextScreenId) {
                        case 1:
                           currentScreen = new TitleScreen();
                           break;
                        case 2:
                           currentScreen = new PlayScreen();
                           break;
                        case 3:
                        case 4:
                        case 5:
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                        case 12:
                        case 13:
                        default:
                           quitting = true;
                           setLoadState(2);
                           SoundManager.shutdown();
                           return;
                        case 6:
                           currentScreen = new GameStage();
                           break;
                        case 10:
                           break;
                     }

                     if (nextScreenId != 1) {
                        firstRun = false;
                     }

                     nextScreenId = -1;
                  }

                  // The pending id is exposed as currentScreenId for the screen's tick, then
                  // cleared; a pending id without a new screen id retargets the existing screen.
                  if (pendingScreenId >= 0) {
                     currentScreenId = pendingScreenId;
                     pendingScreenId = -1;
                     currentScreen.tick();
                  }

                  currentScreen.runLoop();
               }

               // serviceRepaints blocks until paint has finished, so the frame's drawing is
               // included in the elapsed time.
               this.repaint();
               this.serviceRepaints();
               DrawUtil.frameCounter++;
               long elapsed;
               // With frameDelay 66, a pass taking 20 ms sleeps 46 ms, while one taking 80 ms only
               // yields.
               if ((elapsed = System.currentTimeMillis() - start) < frameDelay) {
                  Thread.sleep(frameDelay - elapsed);
               } else {
                  Thread.yield();
               }
            }

            SoundManager.shutdown();
         } catch (Exception e) {
         }
      }
   }

   private static void requestLoadState() {
      if (integrityKey8 != GuardTable.keys[8]) {
         ;
      } else {
         setLoadState(2);
      }
   }

   /**
    * Chooses the style and resets the counter, or cancels any transition when loadStateParam is
    * -1. While stateParamInit is set, every call draws a new style from DrawUtil.randomRange(0,
    * 6), so uncovering can use a different style from covering.
    */
   private static final void setLoadState(int state) {
      if (integrityKey11 != GuardTable.keys[11]) {
         ;
      } else {
         if (loadStateParam == -1) {
            loadState = 0;
         } else {
            loadState = state;
            stateCounter = 0;
            if (stateParamInit) {
               loadStateParam = DrawUtil.randomRange(0, 6);
            }

            // stateTotal is the frame count of the chosen style, for example 8 for style 0 or 16
            // for style 5.
            stateTotal = stateSteps[loadStateParam];
         }
      }
   }

   /**
    * Switches to a screen with pending id 0, behind a transition.
    */
   public static final void switchScreen(int screenId) {
      if (integrityKey13 != GuardTable.keys[13]) {
         ;
      } else {
         switchToScreen(screenId, 0);
      }
   }

   private static void queueScreen(int screenId, int pendingId) {
      if (integrityKey11 != GuardTable.keys[11]) {
         ;
      } else {
         nextScreenId = screenId;
         pendingScreenId = pendingId;
      }
   }

   /**
    * The ids take effect in runLoop only after the cover phase ends.
    */
   public static void switchToScreen(int screenId, int pendingId) {
      if (integrityKey9 != GuardTable.keys[9]) {
         ;
      } else {
         queueScreen(screenId, pendingId);
         requestLoadState();
      }
   }

   /**
    * Sets the pending id with no transition; runLoop applies it on its next unblocked pass.
    */
   public static final void setPendingScreen(int pendingId) {
      if (integrityKey13 != GuardTable.keys[13]) {
         ;
      } else {
         pendingScreenId = pendingId;
      }
   }

   /**
    * Like setPendingScreen, but behind a transition.
    */
   public static final void requestScreen(int pendingId) {
      if (integrityKey12 != GuardTable.keys[12]) {
         ;
      } else {
         pendingScreenId = pendingId;
         requestLoadState();
      }
   }

   /**
    * Resets both the shown and the target progress to 0 before the thread starts, because run ends
    * as soon as loadingActive turns false. The forced repaint shows the loading screen before the
    * caller's blocking work begins.
    */
   private static void startLoadingThread() {
      if (integrityKey9 != GuardTable.keys[9]) {
         ;
      } else {
         DrawUtil.loadedPercent = 0;
         loadingProgress = 0;
         loadingActive = true;
         new Thread(instance).start();
         instance.repaint();
         instance.serviceRepaints();
      }
   }

   /**
    * Shows the loading screen and raises the target in eight fixed steps from 0.
    */
   public static void loadAll() {
      if (integrityKey9 != GuardTable.keys[9]) {
         ;
      } else {
         startLoadingThread();
         DrawUtil.loadedPercent += 2;
         DrawUtil.loadedPercent += 10;
         DrawUtil.loadedPercent += 20;
         DrawUtil.loadedPercent += 20;
         DrawUtil.loadedPercent += 15;
         DrawUtil.loadedPercent += 10;
         DrawUtil.loadedPercent += 10;
         DrawUtil.loadedPercent += 5;
      }
   }

   /**
    * The bar sits at three quarters of the view height. With a 240x320 view at 0,0 it is 238x8 at
    * y 240, and its inner fill is 234 * progress / 100 wide, 117 pixels at 50. The number is drawn
    * with a box width 20 less than the one used for the percent sign.
    */
   private void drawLoadingScreen(Graphics g) {
      if (integrityKey11 != GuardTable.keys[11]) {
         ;
      } else {
         fillView(g, -16777216);
         int barWidth = viewWidth - 2;
         int barHeight = 8;
         int barY = viewY + (viewHeight - (viewHeight >> 2));
         int barX = viewX + 1;
         DrawUtil.fillFrame(g, barX, barY, barWidth, barHeight, 1, -65536);
         DrawUtil.fillColorRect(g, barX + 2, barY + 2, (barWidth - 4) * loadingProgress / 100, barHeight - 4, -45233);
         this.drawLoadingSpinner(g);
         String progress = String.valueOf(loadingProgress);
         DrawUtil.drawStringAligned(g, progress, -65536, -16777216, viewX, viewY, viewWidth - 20, viewHeight - 20, 0, 40);
         DrawUtil.drawStringAligned(g, "%", -65536, -16777216, viewX, viewY, viewWidth, viewHeight - 20, 0, 40);
      }
   }

   /**
    * Draws two triangles 60 degrees apart on a radius of 50 around a point 20 pixels above the
    * view centre, with an image at each of the six vertices, then two circle outlines sized 100
    * and 115. Each call turns the angle by 5 degrees, so a full turn takes 72 paints; the image
    * frame cycles 1, 2, 0.
    */
   private void drawLoadingSpinner(Graphics g) {
      if (integrityKey9 != GuardTable.keys[9]) {
         ;
      } else {
         // Post-increment compare: when the index was 15 it becomes 16 and is reset to 0, so it
         // cycles through all 16 colours without passing the array end.
         if (this.colorIndex++ >= this.ringColors.length - 1) {
            this.colorIndex = 0;
         }

         int centerX = viewX + (viewWidth >> 1);
         int centerY = viewY + (viewHeight >> 1) - 20;
         if ((orbitAngle += 5) >= 360) {
            orbitAngle = 0;
         }

         if (this.spinnerFrame++ >= 2) {
            this.spinnerFrame = 0;
         }

         // Vertices are truncated to int after the centre is added, so positions move in whole
         // pixels.
         orbitX1 = (int)(centerX + Math.cos(Math.toRadians(orbitAngle)) * 50.0);
         orbitY1 = (int)(centerY + Math.sin(Math.toRadians(orbitAngle)) * 50.0);
         orbitX2 = (int)(centerX + Math.cos(Math.toRadians(orbitAngle + 120)) * 50.0);
         orbitY2 = (int)(centerY + Math.sin(Math.toRadians(orbitAngle + 120)) * 50.0);
         orbitX3 = (int)(centerX + Math.cos(Math.toRadians(orbitAngle + 240)) * 50.0);
         orbitY3 = (int)(centerY + Math.sin(Math.toRadians(orbitAngle + 240)) * 50.0);
         DrawUtil.drawColorLine(g, orbitX1, orbitY1, orbitX2, orbitY2, this.ringColors[this.colorIndex]);
         DrawUtil.drawColorLine(g, orbitX2, orbitY2, orbitX3, orbitY3, this.ringColors[this.colorIndex]);
         DrawUtil.drawColorLine(g, orbitX3, orbitY3, orbitX1, orbitY1, this.ringColors[this.colorIndex]);
         // Each image is offset from its vertex by the full width and height of image 0.
         loadingRes.drawImage(g, this.spinnerFrame, orbitX1 - loadingRes.getImageWidth(0), orbitY1 - loadingRes.getImageHeight(0));
         loadingRes.drawImage(g, this.spinnerFrame, orbitX2 - loadingRes.getImageWidth(0), orbitY2 - loadingRes.getImageHeight(0));
         loadingRes.drawImage(g, this.spinnerFrame, orbitX3 - loadingRes.getImageWidth(0), orbitY3 - loadingRes.getImageHeight(0));
         orbitX1 = (int)(centerX + Math.cos(Math.toRadians(orbitAngle + 60)) * 50.0);
         orbitY1 = (int)(centerY + Math.sin(Math.toRadians(orbitAngle + 60)) * 50.0);
         orbitX2 = (int)(centerX + Math.cos(Math.toRadians(orbitAngle + 180)) * 50.0);
         orbitY2 = (int)(centerY + Math.sin(Math.toRadians(orbitAngle + 180)) * 50.0);
         orbitX3 = (int)(centerX + Math.cos(Math.toRadians(orbitAngle + 300)) * 50.0);
         orbitY3 = (int)(centerY + Math.sin(Math.toRadians(orbitAngle + 300)) * 50.0);
         DrawUtil.drawColorLine(g, orbitX2, orbitY2, orbitX3, orbitY3, this.ringColors[this.colorIndex]);
         DrawUtil.drawColorLine(g, orbitX3, orbitY3, orbitX1, orbitY1, this.ringColors[this.colorIndex]);
         DrawUtil.drawColorLine(g, orbitX1, orbitY1, orbitX2, orbitY2, this.ringColors[this.colorIndex]);
         loadingRes.drawImage(g, this.spinnerFrame, orbitX2 - loadingRes.getImageWidth(0), orbitY2 - loadingRes.getImageHeight(0));
         loadingRes.drawImage(g, this.spinnerFrame, orbitX3 - loadingRes.getImageWidth(0), orbitY3 - loadingRes.getImageHeight(0));
         loadingRes.drawImage(g, this.spinnerFrame, orbitX1 - loadingRes.getImageWidth(0), orbitY1 - loadingRes.getImageHeight(0));
         DrawUtil.drawArcOutline(g, centerX, centerY, 100, 100, 0, 360, this.ringColors[this.colorIndex]);
         DrawUtil.drawArcOutline(g, centerX, centerY, 115, 115, 0, 360, -2891712);
      }
   }

   /**
    * Loading thread body: each step closes a quarter of the gap to DrawUtil.loadedPercent, at
    * least 1, and is clamped at the target. Example: a target of 40 from 0 gives 10, 17, 22, 26
    * and so on, slowing as it nears; paint clears loadingActive when the shown value reaches 100,
    * which ends this loop.
    */
   public final void run() {
      if (integrityKey12 != GuardTable.keys[12]) {
         ;
      } else {
         long lastTime = System.currentTimeMillis();

         while (loadingActive) {
            // The shift applies to the whole difference, because the minus binds tighter than >>.
            loadingProgress = loadingProgress + Math.max(1, DrawUtil.loadedPercent - loadingProgress >> 2);
            if (loadingProgress > DrawUtil.loadedPercent) {
               loadingProgress = DrawUtil.loadedPercent;
            }

            this.repaint();
            this.serviceRepaints();

            try {
               long elapsed = System.currentTimeMillis() - lastTime;
               // Sleeps out the rest of frameDelay measured from the previous wake-up, but at
               // least 1 ms, so the thread always gives up the processor.
               Thread.sleep(Math.max(1L, frameDelay - elapsed));
            } catch (InterruptedException e) {
            }

            lastTime = System.currentTimeMillis();
         }
      }
   }

   /**
    * Clips to the whole canvas to fill the letterbox bars, then clips to the view for everything
    * else. With a 360x640 canvas and a 240x320 view, the bars are 160 high above and below and 60
    * wide on the left and right.
    */
   public final void paint(Graphics g) {
      if (integrityKey10 != GuardTable.keys[10]) {
         ;
      } else {
         g.setClip(0, 0, canvasWidth, canvasHeight);
         g.setColor(-16777216);
         int borderTop = canvasHeight - viewHeight >> 1;
         if (viewHeight < canvasHeight) {
            g.fillRect(0, 0, canvasWidth, borderTop);
            g.fillRect(0, viewHeight + borderTop, canvasWidth, canvasHeight - viewHeight - borderTop);
         }

         if (viewWidth < canvasWidth) {
            int borderLeft = canvasWidth - viewWidth >> 1;
            g.fillRect(0, borderTop, borderLeft, viewHeight);
            g.fillRect(borderLeft + viewWidth, borderTop, canvasWidth - viewWidth - borderLeft, viewHeight);
         }

         clipToView(g);
         // The loading screen replaces all other drawing; reaching 100 ends it here, which also
         // stops run.
         if (loadingActive) {
            this.drawLoadingScreen(g);
            if (loadingProgress >= 100) {
               loadingActive = false;
            }

         } else {
            if (currentScreen != null) {
               // The screen draws first through renderOverlay, then the sprite buttons on top,
               // then any transition.
               currentScreen.renderOverlay(g);
            }

            if (showOverlay) {
               drawSprites(g);
            }

            // Screen transition: state 2 covers the view, state 1 uncovers it.
            if (loadState != 0) {
               switch (loadStateParam) {
                  case 0:
                     // Squares of size 16 * t / total are centred in each 16-pixel cell, with t
                     // counting up while covering and down while uncovering; at t 4 of 8 each
                     // square is 8 pixels, inset by 4. The loops run one cell past the view edge
                     // so that partial cells are covered.
                     int squareSize = 16 * (loadState == 2 ? stateCounter : stateTotal - stateCounter) / stateTotal;

                     for (int row = viewHeight / 16; row >= 0; row--) {
                        for (int col = viewWidth / 16; col >= 0; col--) {
                           DrawUtil.fillColorRect(g, viewX + col * 16 + (16 - squareSize) / 2, viewY + row * 16 + (16 - squareSize) / 2, squareSize, squareSize, fillColor);
                        }
                     }
                     break;
                  case 1:
                     // Bars grow from the top and the bottom, each reaching (viewHeight + 1) / 2
                     // at full; with height 320 and total 10 that is 321 * 10 / 20 = 160, so they
                     // meet in the middle.
                     int wipeHeight = (viewHeight + 1) * (loadState == 2 ? stateCounter : stateTotal - stateCounter) / (stateTotal << 1);
                     DrawUtil.fillColorRect(g, viewX, viewY, viewWidth, wipeHeight, fillColor);
                     DrawUtil.fillColorRect(g, viewX, viewY + viewHeight - wipeHeight, viewWidth, wipeHeight, fillColor);
                     break;
                  case 2:
                     // Same idea across the width; with width 240 and total 10 each bar reaches
                     // 241 * 10 / 20 = 120.
                     int wipeWidth = (viewWidth + 1) * (loadState == 2 ? stateCounter : stateTotal - stateCounter) / (stateTotal << 1);
                     DrawUtil.fillColorRect(g, viewX, viewY, wipeWidth, viewHeight, fillColor);
                     DrawUtil.fillColorRect(g, viewX + viewWidth - wipeWidth, viewY, wipeWidth, viewHeight, fillColor);
                     break;
                  case 3:
                     // Fade: the alpha 255 * t / total goes in the top byte next to fillColor's
                     // RGB, so at t 4 of 8 the alpha is 127.
                     DrawUtil.fillColorRect(g, viewX, viewY, viewWidth, viewHeight, 255 * (loadState == 2 ? stateCounter : stateTotal - stateCounter) / stateTotal << 24 | fillColor & 16777215);
                     break;
                  case 4:
                     int ellipseWidth;
                     int ellipseHeight;
                     int progress;
                     // The ellipse grows to 1.5 times the view on each axis at full, 360x480 for a
                     // 240x320 view; since (2/3)² + (2/3)² is below 1, its edge passes outside the
                     // view's corners.
                     if (loadState == 1) {
                        ellipseWidth = 3 * viewWidth * (stateTotal - stateCounter) / (stateTotal << 1);
                        ellipseHeight = 3 * viewHeight * (stateTotal - stateCounter) / (stateTotal << 1);
                     } else {
                        ellipseWidth = 3 * viewWidth * stateCounter / (stateTotal << 1);
                        ellipseHeight = 3 * viewHeight * stateCounter / (stateTotal << 1);
                     }

                     g.setColor(fillColor);
                     g.fillArc(viewX + (viewWidth - ellipseWidth >> 1), viewY + (viewHeight - ellipseHeight >> 1), ellipseWidth, ellipseHeight, 0, 360);
                     break;
                  case 5:
                     // Horizontal bands viewHeight / 10 pixels high, with one more band when that
                     // leaves a remainder; band i starts i frames later. With height 320 and total
                     // 16 the divisor is 16 - 10 = 6, so on the last frame band 10 reaches 32 * 6
                     // / 6 = 32, a full band, while earlier bands run into the next.
                     int delayFrames = 10;
                     progress = viewHeight / 10;
                     if (progress * 10 < viewHeight) {
                        delayFrames++;
                     }

                     for (int i = 0; i <= delayFrames; i++) {
                        int barElapsed = progress * (stateCounter - i) / (stateTotal - delayFrames);
                        // Uncovering shrinks each band from its top edge by the same staggered
                        // amount.
                        if (loadState == 1) {
                           DrawUtil.fillColorRect(g, viewX, viewY + barElapsed + i * progress, viewWidth, progress - barElapsed, fillColor);
                        } else {
                           DrawUtil.fillColorRect(g, viewX, viewY + i * progress, viewWidth, barElapsed, fillColor);
                        }
                     }
                     break;
                  case 6:
                     // The same staggered scheme in vertical columns viewWidth / 10 pixels wide,
                     // 24 for a 240 view.
                     int columns = 10;
                     progress = viewWidth / 10;
                     if (progress * 10 < viewWidth) {
                        columns++;
                     }

                     for (int i = 0; i <= columns; i++) {
                        int columnElapsed = progress * (stateCounter - i) / (stateTotal - columns);
                        if (loadState == 1) {
                           DrawUtil.fillColorRect(g, viewX + columnElapsed + i * progress, viewY, progress - columnElapsed, viewHeight, fillColor);
                        } else {
                           DrawUtil.fillColorRect(g, viewX + i * progress, viewY, columnElapsed, viewHeight, fillColor);
                        }
                     }
                     break;
                  // An unknown style ends the transition at once.
                  default:
                     loadState = 0;
               }

               // Once the counter has been drawn at its total for one frame, covering becomes
               // uncovering, which releases runLoop, and uncovering ends. With total 8 and speed
               // 1, each phase paints 9 frames, counter 0 through 8.
               if (stateCounter >= stateTotal) {
                  if (loadState == 2) {
                     setLoadState(1);
                  } else {
                     loadState = 0;
                  }
               } else {
                  stateCounter += stateSpeed;
                  if (stateCounter > stateTotal) {
                     stateCounter = stateTotal;
                  }
               }

            }
         }
      }
   }

   /**
    * Called by the platform when the canvas is hidden: sound is paused and the game is marked
    * paused.
    */
   public final void hideNotify() {
      if (integrityKey8 != GuardTable.keys[8]) {
         ;
      } else {
         SoundManager.pause();
         setPaused(true);
      }
   }

   /**
    * Clears input on return to the display; paused is left as it is.
    */
   public final void showNotify() {
      if (integrityKey12 != GuardTable.keys[12]) {
         ;
      } else {
         clearKeys();
      }
   }

   /**
    * Builds the carousel menu rooted at group startId and, when endProgress is above
    * startProgress, reports its load on the loading bar: 5%, 30% and 30% of the span, then exactly
    * endProgress. Example: 0 to 100 starts the loading thread and sets targets of 5, 35, 65, then
    * 100. The thread starts only when startProgress is 0, and a span that isn't positive leaves
    * the bar alone.
    */
   public static void animateBar(int startId, int startProgress, int endProgress) {
      if (integrityKey13 != GuardTable.keys[13]) {
         ;
      } else {
         int delta = endProgress - startProgress;
         boolean isLoading = delta > 0;
         if (isLoading) {
            if (startProgress == 0) {
               startLoadingThread();
            }

            DrawUtil.loadedPercent += 5 * delta / 100;
         }

         // The menu item is centred across the view, 36 pixels above its bottom.
         cursorX = viewX + (viewWidth >> 1);
         cursorY = viewY + viewHeight - 36;
         pendingMode = 0;
         startMenuId = (byte)startId;
         selectedGroup = startMenuId;
         selectedItem = 0;
         defaultGroup = startMenuId;
         defaultItem = 0;
         if (isLoading) {
            DrawUtil.loadedPercent += 30 * delta / 100;
         }

         DrawUtil.loadResourceTable("/menu.pak");
         menuRes = new ImageBank();

         for (int i = 0; i < 18; i++) {
            menuRes.add(DrawUtil.loadResourceImage(i));
         }

         DrawUtil.clearResources();
         if (isLoading) {
            DrawUtil.loadedPercent += 30 * delta / 100;
         }

         // One entry per groupOpeners entry; groups that initMenuSaves does not build stay null
         // and cannot be entered.
         menuData = new byte[groupOpeners.length][];
         initMenuSaves();
         if (isLoading) {
            DrawUtil.loadedPercent = endProgress;
         }

      }
   }

   /**
    * Drops the menu images, the groups and all sprite buttons; runLoop calls it before every
    * screen change.
    */
   public static void clearMenu() {
      if (integrityKey13 != GuardTable.keys[13]) {
         ;
      } else {
         menuRes = null;
         menuData = null;
         clearSprites();
      }
   }

   /**
    * Rebuilt after each setting change so the volume entry shows the current level. Group 0 gets
    * entry 4 only when int 0 of slot 1 is not negative, and resetSlot makes it -1; group 1 always
    * holds a single entry, 8 plus the stored level.
    */
   private static void initMenuSaves() {
      if (integrityKey8 != GuardTable.keys[8]) {
         ;
      } else {
         switch (startMenuId) {
            case 0:
               if (getInt1(0) < 0) {
                  menuData[0] = new byte[]{3, 7, 5, 6, 2};
               } else {
                  menuData[0] = new byte[]{4, 3, 7, 5, 6, 2};
               }
               break;
            case 2:
               menuData[2] = new byte[]{0, 1, 7, 5, 6};
         }

         menuData[1] = new byte[]{(byte)(8 + getByte0(0))};
      }
   }

   /**
    * Actions 8 to 11 cycle the sound level. Action 8 sets level 1 and volume 33, after which
    * initMenuSaves makes the entry 9; 9 leads to 10, 10 leads to 11, and 11 goes back to level 0
    * and entry 8. Action 2 requests screen 0, which runLoop treats as quitting; 5 and 6 open the
    * text panels behind a transition; 12 and 13 store 1 and 0 in byte 1 of slot 0.
    */
   private static void handleMenuAction(int action) {
      if (integrityKey10 != GuardTable.keys[10]) {
         ;
      } else {
         switch (action) {
            case 2:
               switchScreen(0);
               break;
            case 3:
            case 7:
               break;
            case 4:
            default:
               break;
            case 5:
               requestLoadState();
               pendingMode = 1;
               break;
            case 6:
               requestLoadState();
               pendingMode = 2;
               break;
            case 8:
               setByte0(0, 1);
               SoundManager.setVolume(33);
               menuDirty = true;
               initMenuSaves();
               // Sound 0 plays only when moving to level 1.
               SoundManager.play(0);
               break;
            case 9:
               setByte0(0, 2);
               SoundManager.setVolume(66);
               menuDirty = true;
               initMenuSaves();
               break;
            case 10:
               setByte0(0, 3);
               SoundManager.setVolume(100);
               menuDirty = true;
               initMenuSaves();
               break;
            case 11:
               setByte0(0, 0);
               SoundManager.setVolume(0);
               menuDirty = true;
               initMenuSaves();
               break;
            case 12:
            case 13:
               setByte0(1, 13 - action);
               menuDirty = true;
               initMenuSaves();
         }

      }
   }

   /**
    * The item value doubles as the image index in menuRes.
    */
   private static void drawMenuItem(Graphics g, int itemId, int x, int y) {
      if (integrityKey8 != GuardTable.keys[8]) {
         ;
      } else {
         menuRes.drawImageRegion(g, itemId, x, y, 0, 0, 0, 3);
      }
   }

   /**
    * Sizes both buttons from image 14 and anchors them inside the view, inset by 1 pixel; 36 and
    * 40 equal the MIDP sums BOTTOM|LEFT and BOTTOM|RIGHT. Confirm is added before back, so back is
    * at index 0 whenever confirm is left out.
    */
   private static final void buildMenuButtons(boolean showConfirm, boolean showBack) {
      if (integrityKey9 != GuardTable.keys[9]) {
         ;
      } else {
         DrawUtil.setFontSize(8);
         int btnW = menuRes.getImageWidth(14);
         int btnH = menuRes.getImageHeight(14);
         int rectX = viewX + 1;
         int rectY = viewY + 1;
         int rectW = viewWidth - 2;
         int rectH = viewHeight - 2;
         if (showConfirm) {
            addConfiguredSprite(new Sprite(Sprite.confirmType, menuRes.images[14]), btnW, btnH, rectX, rectY, rectW, rectH, 36);
         }

         if (showBack) {
            addConfiguredSprite(new Sprite(Sprite.backType, menuRes.images[15]), btnW, btnH, rectX, rectY, rectW, rectH, 40);
         }

      }
   }

   /**
    * Grows the array by one through Sprite.resizeArray and puts the sprite in the new last place.
    */
   private static void addSprite(Sprite sprite) {
      if (integrityKey11 != GuardTable.keys[11]) {
         ;
      } else {
         int oldLen = sprites.length;
         sprites = Sprite.resizeArray(sprites, oldLen, 1);
         sprites[oldLen] = sprite;
      }
   }

   public static final void addConfiguredSprite(Sprite sprite, int width, int height, int rectX, int rectY, int rectW, int rectH, int anchor) {
      if (integrityKey12 != GuardTable.keys[12]) {
         ;
      } else {
         sprite.setPosition(width, height);
         sprite.create(rectX, rectY, rectW, rectH, anchor);
         addSprite(sprite);
      }
   }

   public static final void clearSprites() {
      if (integrityKey13 != GuardTable.keys[13]) {
         ;
      } else {
         sprites = new Sprite[0];
      }
   }

   private static boolean isSpriteHit(int index) {
      if (integrityKey10 != GuardTable.keys[10]) {
         return false;
      } else {
         return isSpriteActive(sprites[index]);
      }
   }

   private static boolean isSpriteActive(Sprite sprite) {
      if (integrityKey9 != GuardTable.keys[9]) {
         return false;
      } else {
         return isPointerInRect(sprite.hitX, sprite.hitY, sprite.hitWidth, sprite.hitHeight);
      }
   }

   /**
    * True if any sprite of that type was tapped this frame; the search starts from the most
    * recently added sprite.
    */
   public static final boolean isSpriteTypeActive(int type) {
      if (integrityKey8 != GuardTable.keys[8]) {
         return false;
      } else {
         for (int i = sprites.length - 1; i >= 0; i--) {
            Sprite sprite = sprites[i];
            if (sprite.type == type && isSpriteHit(i)) {
               return true;
            }
         }

         return false;
      }
   }

   private static final void drawSprites(Graphics g) {
      if (integrityKey10 != GuardTable.keys[10]) {
         ;
      } else {
         for (int i = sprites.length - 1; i >= 0; i--) {
            Sprite sprite = sprites[i];
            sprite.paint(g);
         }

      }
   }

   /**
    * Returns -1 for no action, -2 when back is used in the start group, or the id of the action
    * just handled. A pending mode is applied first, and the panel height then subtracts
    * sprites[0].hitHeight, so modes 1 and 2 depend on buildMenuButtons having added the back
    * button.
    */
   public static int updateMenu() {
      if (integrityKey11 != GuardTable.keys[11]) {
         return 0;
      } else {
         if (pendingMode >= 0) {
            menuMode = pendingMode;
            pendingMode = -1;
            uiPanel = null;
            clearSprites();
            switch (menuMode) {
               case 0:
                  buildMenuButtons(true, true);
                  break;
               case 1:
                  buildMenuButtons(false, true);
                  uiPanel = new UiPanel(0, viewWidth, viewHeight - 1 - sprites[0].hitHeight, -1, -16777216, 0, 0);
                  uiPanel.setText(DrawUtil.decodeUtf8(DrawUtil.loadResourceEntry("/menu.pak", 18)));
                  break;
               case 2:
                  buildMenuButtons(false, true);
                  uiPanel = new UiPanel(2, viewWidth, viewHeight - 1 - sprites[0].hitHeight, -1, -16777216, 0, 0);
                  uiPanel.setText(pendingText);
                  uiPanel.mode = 3;
            }
         }

         int action = -1;
         switch (menuMode) {
            case 0:
               byte prevItem = selectedItem;
               // Arrow spacing pulses with the frame counter around 50, using FixedMath.sin
               // divided by 16 through the shift.
               buttonHalfWidth = 50 + (FixedMath.sin(DrawUtil.frameCounter << 10) >> 4);
               // The back key or button, or confirm on an item whose value is 0, leaves the
               // current group.
               if (isPressed(131072) || isSpriteTypeActive(Sprite.backType) || menuData[selectedGroup][selectedItem] == 0 && (isPressed(327712) || isSpriteTypeActive(Sprite.confirmType))) {
                  if (menuDirty) {
                     menuDirty = false;
                     saveSlot(0);
                  }

                  if (selectedGroup != startMenuId) {
                     // Return to the entry that opened this submenu.
                     boolean found = false;

                     // Searches the built groups in order and stops at the first item equal to the
                     // current group's opener; the found flag breaks the outer loop too.
                     for (byte i = 0; i < menuData.length; i++) {
                        if (menuData[i] != null) {
                           for (byte j = 0; j < menuData[i].length; j++) {
                              if (menuData[i][j] == groupOpeners[selectedGroup]) {
                                 selectedGroup = i;
                                 selectedItem = j;
                                 found = true;
                                 break;
                              }
                           }

                           if (found) {
                              break;
                           }
                        }
                     }
                  } else {
                     // -2 reports that back was used in the start group.
                     action = -2;
                  }
               } else if (isPressed(327712) || isSpriteTypeActive(Sprite.confirmType)) {
                  boolean isSubmenu = false;

                  // An item equal to a group's opener enters that group if it was built; otherwise
                  // its value runs as an action and is returned.
                  for (byte i = 0; i < groupOpeners.length; i++) {
                     if (menuData[selectedGroup][selectedItem] == groupOpeners[i] && menuData[i] != null) {
                        selectedGroup = i;
                        selectedItem = 0;
                        isSubmenu = true;
                        break;
                     }
                  }

                  if (!isSubmenu) {
                     action = menuData[selectedGroup][selectedItem];
                     handleMenuAction(action);
                  }
               } else if (!isPressed(32832) && !isPointerInRect(cursorX + buttonHalfWidth - 5, cursorY - 5, 10, 10)) {
                  if (isPressed(16400) || isPointerInRect(cursorX - buttonHalfWidth - 5, cursorY - 5, 10, 10)) {
                     // Adding length - 1 steps back without going negative: in a group of 5, item
                     // 0 becomes 4.
                     selectedItem = (byte)(selectedItem + (menuData[selectedGroup].length - 1));
                  }
               } else {
                  selectedItem = (byte)(selectedItem + 1);
               }

               if (prevItem != selectedItem) {
                  // Also wraps forward steps: item 4 + 1 in a group of 5 gives 0.
                  selectedItem = (byte)(selectedItem % menuData[selectedGroup].length);
               }
               break;
            case 1:
            case 2:
               // Panels update every frame; back returns to the carousel behind a transition.
               uiPanel.update();
               if (isPressed(131072) || isSpriteTypeActive(Sprite.backType)) {
                  requestLoadState();
                  pendingMode = 0;
               }
         }

         return action;
      }
   }

   /**
    * Modes 3 and 4 draw like mode 0: the selected item's image at the cursor and two strips of
    * image 16, 2 * buttonHalfWidth wide. The panel modes blank the view first, and the arrow
    * triangles show only in mode 1.
    */
   public static void drawMenu(Graphics g) {
      if (integrityKey10 != GuardTable.keys[10]) {
         ;
      } else {
         switch (menuMode) {
            case 0:
            case 3:
            case 4:
               drawMenuItem(g, menuData[selectedGroup][selectedItem], cursorX, cursorY);
               menuRes.drawImageRegion(g, 16, cursorX - buttonHalfWidth, cursorY - 6, buttonHalfWidth * 2, 12, 0, 6);
               menuRes.drawImageRegion(g, 16, cursorX - buttonHalfWidth, cursorY - 6, buttonHalfWidth * 2, 12, 2, 10);
               break;
            case 1:
            case 2:
               DrawUtil.fillColorRect(g, viewX, viewY, viewWidth, viewHeight, -16777216);
               uiPanel.paint(g, viewX, viewY);
               if (menuMode != 2) {
                  DrawUtil.fillTriangleFan(g, triangleX, topTriangleY, -65536);
                  DrawUtil.fillTriangleFan(g, triangleX, bottomTriangleY, -65536);
               }
         }

      }
   }

   /**
    * Iterates backwards, so dropping entry i through DrawUtil.insertArrays(effects, i, -1) does
    * not skip the next entry. An effect with 3 frames left draws on three calls and is dropped on
    * the fourth.
    */
   public static void drawEffects(Graphics g) {
      if (integrityKey8 != GuardTable.keys[8]) {
         ;
      } else {
         for (int i = effects.length - 1; i >= 0; i--) {
            int[] effect = effects[i];
            if (effect[1] <= 0) {
               effects = DrawUtil.insertArrays(effects, i, -1);
            } else {
               switch (effect[0]) {
                  case 0:
                     DrawUtil.drawColorLine(g, effectX + effect[2], effectY + effect[3], effectX + effect[4], effectY + effect[5], effect[6]);
                     break;
                  case 1:
                     // Kind 1 draws a wobbly line; other kinds draw nothing but still count down.
                     DrawUtil.drawWobblyLine(g, effectX + effect[2], effectY + effect[3], effectX + effect[4], effectY + effect[5], 2, 4, 10, effect[6]);
               }

               effect[1]--;
            }
         }

      }
   }

   public final void renderOverlay(Graphics g) {
      if (integrityKey10 != GuardTable.keys[10]) {
         ;
      }
   }

   /**
    * Must run before startLoadingThread, which starts the thread and repaints through instance.
    */
   public MainCanvas() {
      this.ringColors = new int[]{-11051986, -9604044, -8485322, -7102923, -5457357, -4338129, -3087324, -2033641, -2033641, -3087324, -4338129, -5457357, -7102923, -8485322, -9604044, -11051986};
      instance = this;
   }

   static {
      // The first view matches the 240x320 cap until sizeChanged runs; the triangle tables below
      // are computed from these values.
      viewWidth = 240;
      viewHeight = 320;
      frameDelay = 66;
      quitting = false;
      paused = false;
      // Layout of the two save slots: slot 0 holds 13 ints, 4 bytes and 12 strings, and slot 1
      // holds 17 ints; the arrays below must match these counts.
      intCounts = new byte[]{13, 17};
      shortCounts = new byte[2];
      byteCounts = new byte[]{4, 0};
      stringCounts = new byte[]{12, 0};
      intData = new int[][]{new int[13], new int[17]};
      shortData = new short[][]{new short[0], new short[0]};
      byteData = new byte[][]{new byte[4], new byte[0]};
      stringData = new String[][]{new String[12], new String[0]};
      keyHeld = 0;
      keyPressedBits = 0;
      keyReleasedBits = 0;
      pointerDragging = false;
      heldKeys = 0;
      pressedKeys = 0;
      currentScreen = null;
      nextScreenId = 1;
      firstRun = true;
      stateSteps = new byte[]{8, 10, 10, 8, 8, 16, 16};
      loadState = 0;
      // -2 makes stateParamInit true, so every transition picks a random style; the first pick
      // overwrites loadStateParam.
      loadStateParam = -2;
      stateParamInit = loadStateParam == -2;
      stateSpeed = 1;
      fillColor = -16777216;
      loadingActive = false;
      loadingProgress = 0;
      // Only item value 7 opens a group, and that group is group 1.
      groupOpeners = new byte[]{-1, 7, -1};
      uiPanel = null;
      menuMode = 0;
      pendingMode = 0;
      menuDirty = false;
      sprites = new Sprite[0];
      showOverlay = true;
      buttonCountdown = 0;
      shadowAlpha = -7680;
      barDuration = 9600;
      triangleX = new int[]{(viewWidth >> 1) - 8, viewWidth >> 1, (viewWidth >> 1) + 8};
      topTriangleY = new int[]{15, 0, 15};
      bottomTriangleY = new int[]{viewHeight - 15, viewHeight, viewHeight - 15};
      effects = new int[0][];
      integrityKey8 = 19705;
      integrityKey9 = 10597;
      integrityKey10 = 29156;
      integrityKey11 = 44239;
      integrityKey12 = 31031;
      integrityKey13 = 54329;
   }
}
