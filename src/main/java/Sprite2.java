/*
 * Loads a sprite description from a binary classpath resource and animates and draws it from
 * `MainCanvas.images[imageIndex]`. The resource holds three things: image regions, frames made of
 * parts plus two bounding boxes, and sequences of frame/delay pairs. `create` builds a sprite
 * whose `frames` array holds the frame ids of the current sequence. `playOnce` or `loop` step
 * `frame` through that array using per-frame delays, and `paint` draws each part of the current
 * frame, culled against the `TileScene` view. `applyFlip` fills a shared `bounds` array, and only
 * after that do the `getMinX`/`getWidth`/`getMinY`/`getHeight` getters return that frame's boxes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 implements GameResources {
  /**
   * Any nonzero value stops `advanceTimer` from counting, which freezes both `playOnce` and
   * `loop`.
   */
  public byte pauseFlag = 0;
  public int frame;
  public int frameTimer;
  public byte state;
  public byte layer;
  public int posX;
  public int posY;
  public boolean animated;
  public boolean visible;
  public int imageIndex;
  public int lastSequence;
  public boolean mirrored;
  public boolean flipped;
  public byte mirrorFlag;
  /**
   * Frame ids of the current sequence, indexed by `frame`.
   */
  public int[] frames;
  private short[] regions;
  private short[][] frameParts;
  private short[] frameBoxes;
  private short[][] sequences;
  private short[] sequenceLengths;
  public int currentSequence;
  public Sprite2 linked;
  public byte[] data;
  public short[] extra;
  /**
   * Scratch copy of one frame's two boxes as x1,y1,x2,y2 pairs; index 0–3 is box 1 and 4–7 is box
   * 2.
   */
  private short[] bounds = new short[8];
  public int velX;
  public int velY;
  public Image image; // MainCanvas.images[imageIndex]

  public Sprite2() {}

  /**
   * `loadData` must run first because `frames` is sized from `sequenceLengths[0]`;
   * `currentSequence` is still 0 here, so the sprite starts on sequence 0.
   */
  private Sprite2(int imageIndex, int x, int y, byte layer) {
    loadData("/sprite/" + GameResources.resourceNames[imageIndex] + ".bin");
    this.frames = new int[sequenceLengths[0]];
    loadFrames(currentSequence, frames);
    this.animated = true;
    this.visible = true;
    this.imageIndex = imageIndex;
    this.layer = layer;
    setPosition(x, y);
  }

  /**
   * `index` is a position in `frames`, not a frame id. Mirroring negates the x values and then
   * swaps each box's two x slots so the smaller value stays first; for example, x -5..10 becomes
   * 5,-10 and is swapped to -10..5.
   */
  public final void applyFlip(int index, boolean horizontal, boolean vertical) {
    for (int i = 0; i < 8; i++) {
      bounds[i] = frameBoxes[frames[index] * 8 + i];
    }
    if (horizontal) {
      for (int i = 0; i < 8; i += 2) {
        bounds[i] = (short) (bounds[i] * -1);
      }
      bounds = swap(bounds, 0, 2);
      bounds = swap(bounds, 4, 6);
    }
    if (vertical) {
      for (int i = 1; i < 8; i += 2) {
        bounds[i] = (short) (bounds[i] * -1);
      }
      bounds = swap(bounds, 1, 3);
      bounds = swap(bounds, 5, 7);
    }
  }

  private static short[] swap(short[] array, int a, int b) {
    short temp = array[a];
    array[a] = array[b];
    array[b] = temp;
    return array;
  }

  /**
   * `box` 1 selects the first box and any other value selects the second.
   */
  public final int getMinX(int box) {
    return bounds[box == 1 ? 0 : 4];
  }

  /**
   * Taking the absolute difference keeps the width non-negative even when the corners are
   * unordered.
   */
  public final int getWidth(int box) {
    return Math.abs(bounds[box == 1 ? 2 : 6] - bounds[box == 1 ? 0 : 4]);
  }

  public final int getMinY(int box) {
    return bounds[box == 1 ? 1 : 5];
  }

  public final int getHeight(int box) {
    return Math.abs(bounds[box == 1 ? 3 : 7] - bounds[box == 1 ? 1 : 5]);
  }

  /**
   * All numbers are big-endian 16-bit values. Each region is 4 shorts (x, y, w, h). Each frame is
   * a part count, then 4 shorts per part, then 8 box shorts. Each sequence is a length, then that
   * many pairs. A failure inside one frame leaves that frame's parts null and reading continues.
   */
  private void loadData(String path) {
    try {
      InputStream is = "a".getClass().getResourceAsStream(path);

      // region data
      int regionCount = readShort(is);
      // 4 shorts per region, so 3 regions need 12 shorts.
      int regionDataLen = regionCount << 2;
      this.regions = new short[regionDataLen];
      readShorts(is, this.regions, 0, regionDataLen);

      // frame data: parts and bounds share one count
      int frameCount = readShort(is);
      // 8 box shorts per frame; frame i starts at i<<3.
      this.frameBoxes = new short[frameCount << 3];
      this.frameParts = new short[frameCount][];
      for (int i = 0; i < frameCount; i++) {
        try {
          int partCount = readShort(is);
          int partDataLen = partCount << 2;
          int stateBase = i << 3;

          this.frameParts[i] = new short[partDataLen];
          readShorts(is, this.frameParts[i], 0, partDataLen);
          readShorts(is, this.frameBoxes, stateBase, 8);
        } catch (Exception e) {
        }
      }

      // sequences data
      int sequenceCount = readShort(is);
      this.sequences = new short[sequenceCount][];
      this.sequenceLengths = new short[sequenceCount];
      for (int i = 0; i < sequenceCount; i++) {
        int seqLen = readShort(is);
        // Each sequence entry is a frame id at an even slot followed by its delay at the next odd
        // slot.
        int doubled = seqLen * 2;
        this.sequenceLengths[i] = (short) seqLen;
        this.sequences[i] = new short[doubled];
        readShorts(is, this.sequences[i], 0, doubled);
      }

      is.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void loadFrames(int seqIndex, int[] outArray) {
    for (int i = 0; i < sequenceLengths[seqIndex]; i++) {
      outArray[i] = getFrameValue(seqIndex, i);
    }
  }

  private static int readShort(InputStream is) throws Exception {
    // `read()` gives -1 at end of stream, and masking turns it into 255, so a truncated file
    // yields 0xFF bytes instead of an exception.
    return (is.read() & 0xFF) << 8 | is.read() & 0xFF;
  }

  private static int readShorts(InputStream is, short[] array, int base, int count) {
    try {
      for (int i = 0; i < count; i++) {
        int hi = is.read() & 0xFF;
        int lo = is.read() & 0xFF;
        array[base + i] = (short) (hi << 8 | lo);
      }
      return count;
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Returns the frame id at the even slot, or -1 when either index is out of range.
   */
  private int getFrameValue(int seqIndex, int frameIdx) {
    if (seqIndex >= 0 && seqIndex < this.sequenceLengths.length) {
      if (frameIdx >= 0 && frameIdx < this.sequenceLengths[seqIndex]) {
        return this.sequences[seqIndex][frameIdx * 2];
      }
      return -1;
    }
    return -1;
  }

  public final void setPosition(int x, int y) {
    this.posX = x;
    this.posY = y;
  }

  public final void translate(int dx, int dy) {
    this.posX += dx;
    this.posY += dy;
  }

  public final void step() {
    this.posX += this.velX;
    this.posY += this.velY;
  }

  public final void toggleOption(int option) {
    switch (option) {
      case 1:
        this.mirrored = !this.mirrored;
        // `mirrorFlag` mirrors `mirrored` as 0 or 1; option values other than 1 and 2 do nothing.
        this.mirrorFlag = !this.mirrored ? (byte) 0 : (byte) 1;
        break;
      case 2:
        this.flipped = !this.flipped;
        break;
    }
  }

  public final void paint(Graphics g) {
    if (!this.visible) {
      return;
    }
    try {
      // `frames[frame]` gives the frame id. Each part is 4 shorts: region index, transform flags,
      // x offset and y offset.
      short[] parts = this.frameParts[this.frames[this.frame]];
      this.image = MainCanvas.images[this.imageIndex];

      int imgWidth = this.image.getWidth();
      int imgHeight = this.image.getHeight();

      for (int i = 0; i < parts.length; i += 4) {
        int partIdx = parts[i] << 2;
        int flags = parts[i + 1];

        short srcX = this.regions[partIdx];
        short srcY = this.regions[partIdx + 1];
        int w = this.regions[partIdx + 2];
        int h = this.regions[partIdx + 3];

        // Clips the region to the image; a region starting beyond the image edge gets w or h ≤ 0
        // and is skipped below.
        if (srcX + w > imgWidth) {
          w = imgWidth - srcX;
        }
        if (srcY + h > imgHeight) {
          h = imgHeight - srcY;
        }

        if (w <= 0 || h <= 0) {
          continue;
        }

        int drawX = this.posX;
        int drawY = this.posY;
        int flipMode;

        // Bit 2 means the region is drawn rotated, so its on-screen width is h. Flags 7 shifts the
        // origin up by w and other rotated flags shift it left by h; mirroring rewrites the flags
        // to 6 or 5 and moves x by h.
        if ((flags & 4) == 4) {
          // rotated mode (bit 2 set)
          // check vertical/horizontal center offset
          if ((flags & 7) == 7) {
            drawY -= w;
          } else if ((flags & 4) == 4) {
            drawX -= h;
          }

          // apply mirror with rotation
          if (this.mirrored) {
            if ((flags & 7) == 7) {
              drawX -= h;
              flags = 6;
            } else {
              drawX += h;
              flags = 5;
            }
            drawX -= parts[i + 2];
          } else {
            drawX += parts[i + 2];
          }
          drawY = this.flipped ? drawY - parts[i + 3] : drawY + parts[i + 3];
        } else {
          // Mirroring toggles bit 0 and flipping toggles bit 1, reversing the transform. A set bit
          // anchors the part at its right or bottom edge. For example, offset 10, w 16, mirrored
          // with flags 0 gives flags 1 and `drawX = posX - 26`.
          if (this.mirrored) {
            drawX -= parts[i + 2];
            flags ^= 1;
          } else {
            drawX += parts[i + 2];
          }
          if (this.flipped) {
            drawY -= parts[i + 3];
            flags ^= 2;
          } else {
            drawY += parts[i + 3];
          }
          if ((flags & 1) != 0) {
            drawX -= w;
          }
          if ((flags & 2) != 0) {
            drawY -= h;
          }
        }

        // map part flags to a drawRegion transform
        switch (flags) {
          case 0:
            flipMode = 0;
            break;
          case 1:
            flipMode = 2;
            break;
          case 2:
            flipMode = 1;
            break;
          case 3:
            flipMode = 3;
            break;
          case 4:
            flipMode = 5;
            break;
          case 5:
            flipMode = 4;
            break;
          case 6:
            flipMode = 7;
            break;
          case 7:
            flipMode = 6;
            break;
          default:
            flipMode = flags;
            break;
        }

        // draw only when the part overlaps the visible screen area
        if (drawX + w > TileScene.viewX
            && drawX < MainCanvas.viewWidth + TileScene.viewX
            && drawY + h > TileScene.viewY
            && drawY < MainCanvas.viewHeight + TileScene.viewY) {
          // Anchor 20 is `TOP|LEFT`; world coordinates become screen coordinates by subtracting
          // the view origin.
          g.drawRegion(this.image, srcX, srcY, w, h, flipMode,
              drawX - TileScene.viewX, drawY - TileScene.viewY, 20);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // counts ticks while not paused; true once the delay has passed
  private boolean advanceTimer(int delay) {
    // With delay 2, calls raise the timer to 1, 2, 3 and only the third returns true, resetting
    // the timer to 0.
    if (this.pauseFlag == 0) {
      this.frameTimer++;
      if (this.frameTimer > delay) {
        this.frameTimer = 0;
        return true;
      }
    }
    return false;
  }

  public final void setSequence(int sequence, int startFrame) {
    // `startFrame` is not checked against the new length. Delays are read from `lastSequence`, so
    // both fields are updated together.
    this.frames = new int[sequenceLengths[sequence]];
    loadFrames(sequence, frames);
    this.currentSequence = sequence;
    this.lastSequence = sequence;
    this.frame = startFrame;
  }

  public final boolean playOnce() {
    boolean finished = false;
    if (this.animated && advanceTimer(getFrameDelay(this.lastSequence, this.frame))) {
      // Once on the last frame, this returns true on every tick that passes the delay and stays
      // there.
      if (this.frame >= this.frames.length - 1) {
        this.frame = this.frames.length - 1;
        finished = true;
      } else {
        this.frame++;
        finished = false;
      }
    }
    return finished;
  }

  public final void loop() {
    if (this.animated && advanceTimer(getFrameDelay(this.lastSequence, this.frame))) {
      this.frame++;
      // Wraps to frame 0 after the last frame, repeating the sequence.
      if (this.frame >= this.frames.length) {
        this.frame = 0;
      }
    }
  }

  private int getFrameDelay(int seqIndex, int frameIdx) {
    // The delay is the odd slot following the frame id of entry `frameIdx`.
    return this.sequences[seqIndex][(frameIdx << 1) + 1];
  }

  /**
   * A positive `delta` inserts that many null slots at `index`; a negative one removes `-delta`
   * elements starting there. For example, length 5, index 2, delta -1 keeps 0–1 and moves 3–4 down
   * to 2–3.
   */
  public static final Sprite2[] resize(Sprite2[] array, int index, int delta) {
    int length = array.length;
    Sprite2[] result = new Sprite2[length + delta];
    System.arraycopy(array, 0, result, 0, index);
    if (delta > 0) {
      System.arraycopy(array, index, result, index + delta, length - index);
    } else {
      System.arraycopy(array, index - delta, result, index, length + delta - index);
    }
    return result;
  }

  public static final Sprite2 create(int imageIndex, int x, int y, byte layer) {
    return new Sprite2(imageIndex, x, y, layer);
  }
}
