/*
 * Static helpers for a MIDP game: translucent and outlined drawing on a Graphics, image tiling and
 * anchoring, text layout, UTF-8 decoding and splitting, reading a length-prefixed resource file,
 * persisting indexed records, small array and math helpers, and a rolling buffer of input codes.
 * Each method first compares one of four guard fields with an entry of GuardTable.keys and returns
 * early when they differ, doing nothing or returning zero, false or null. Shared state lives in
 * static fields. The current font and its cached height feed the text and alignment helpers.
 * resourceData holds the table from loadResourceTable for loadResourceImage and getResourceBytes.
 * buffer and idleFrames carry input between feedByte and endsWithTail. midlet must be set before
 * any resource is read, and resetBuffer must run before feedByte, because buffer starts out null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class DrawUtil {
	
	public static int frameCounter;
	/**
	 * Supplies the class whose getResourceAsStream opens resource files; it must be set before
	 * loadResourceTable or loadResourceEntry run.
	 */
	public static MIDlet midlet;
	public static int loadedPercent;
	public static Font font;
	/**
	 * Cached height of font; setFontSize keeps it in step, and drawStringAligned uses it for
	 * vertical alignment.
	 */
	public static int fontHeight;
	/**
	 * Decoded entries of the last table read by loadResourceTable, indexed by entry number; null
	 * after clearResources or before any load.
	 */
	public static byte[][] resourceData;
	public static Random random;
	// Guard values: every method does nothing unless its value matches GuardTable
	public static int guardKey14;
	/**
	 * Nonzero codes fed so far, oldest first; null until resetBuffer is first called.
	 */
	private static byte[] buffer;
	/**
	 * Count of consecutive zero codes fed since the last nonzero one; a nonzero value here blocks
	 * matchTail.
	 */
	private static byte idleFrames;
	public static int guardKey15;
	public static int guardKey16;
	public static int guardKey17;
	
	static {
		guardKey14 = 0x4167;
		guardKey15 = 0xE578;
		guardKey16 = 0xE25B;
		guardKey17 = 0x481C;
		// In MIDP constants, getFont(0, 0, 8) is the system face, plain style and small size, used
		// when no default font is available.
		DrawUtil.font = Font.getDefaultFont();
		if (DrawUtil.font == null) {
			DrawUtil.font = Font.getFont(0, 0, 8);
		}
		DrawUtil.fontHeight = DrawUtil.font.getHeight();
		DrawUtil.random = new Random();
		DrawUtil.buildCrcTable();
	}
	
	public static final void fillColorRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int argb) {
		if (DrawUtil.guardKey15 != GuardTable.keys[15]) {
			return;
		}
		// A fully opaque colour can use fillRect directly, and a fully transparent one draws
		// nothing; only partial alpha needs the drawRGB path.
		if ((argb & 0xFF000000) == 0xFF000000) {
			graphics.setColor(argb);
			graphics.fillRect(x, y, width, height);
			return;
		}
		if ((argb & 0xFF000000) == 0x0) {
			return;
		}
		// The row is filled by doubling copies: for width 5, the copies fill indexes 1, then 2 to
		// 3, then only index 4, because 4 + 4 exceeds 5.
		final int[] row = new int[width];
		row[0] = argb;
		int i = 1;
		while (i < row.length) {
			System.arraycopy(row, 0, row, i, (i + i > row.length) ? (row.length - i) : i);
			i += i;
		}
		try {
			// A scanlength of 0 makes drawRGB reuse the same row for every line, so one row of
			// width pixels covers the whole height.
			graphics.drawRGB(row, 0, 0, x, y, width, height, true);
		}
		catch (RuntimeException ex) {
			// If the single call throws, the rectangle is drawn one line at a time from the bottom
			// up, each line reading the row with a normal scanlength.
			int line = height;
			while (--line >= 0) {
				graphics.drawRGB(row, 0, width, x, y + line, width, 1, true);
			}
		}
	}
	
	public static final void fillFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int thickness, final int argb) {
		if (DrawUtil.guardKey17 != GuardTable.keys[17]) {
			return;
		}
		// The four strips form a pinwheel that never overlaps, so translucent corners are not
		// blended twice. For width 10, height 6 and thickness 2: top x..x+7, right column from y
		// for 4 rows, bottom from x+2, left from y+2.
		fillColorRect(graphics, x, y, width - thickness, thickness, argb);
		fillColorRect(graphics, x + width - thickness, y, thickness, height - thickness, argb);
		fillColorRect(graphics, x + thickness, y + height - thickness, width - thickness, thickness, argb);
		fillColorRect(graphics, x, y + thickness, thickness, height - thickness, argb);
	}
	
	public static final void drawColorLine(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int color) {
		if (DrawUtil.guardKey16 != GuardTable.keys[16]) {
			return;
		}
		graphics.setColor(color);
		graphics.drawLine(x1, y1, x2, y2);
	}
	
	public static final void drawArcOutline(final Graphics graphics, final int centerX, final int centerY, final int width, final int height, final int startAngle, final int arcAngle, final int color) {
		if (DrawUtil.guardKey15 != GuardTable.keys[15]) {
			return;
		}
		graphics.setColor(color);
		// MIDP drawArc covers width+1 by height+1 pixels, so subtracting 1 makes the outline match
		// the area that fillArcColor fills for the same size.
		graphics.drawArc(centerX - (width >> 1), centerY - (height >> 1), width - 1, height - 1, startAngle, arcAngle);
	}
	
	public static final void fillArcColor(final Graphics graphics, final int centerX, final int centerY, final int width, final int height, final int startAngle, final int arcAngle, final int color) {
		if (DrawUtil.guardKey14 != GuardTable.keys[14]) {
			return;
		}
		graphics.setColor(color);
		graphics.fillArc(centerX - (width >> 1), centerY - (height >> 1), width, height, startAngle, arcAngle);
	}
	
	public static final void fillTriangleFan(final Graphics graphics, final int[] xs, final int[] ys, final int color) {
		if (DrawUtil.guardKey14 != GuardTable.keys[14]) {
			return;
		}
		graphics.setColor(color);
		// Fans out from vertex 0: with 4 points it draws triangles (0,2,3) then (0,1,2); fewer
		// than 3 points draw nothing.
		int index = xs.length - 2;
		while (index > 0) {
			graphics.fillTriangle(xs[0], ys[0], xs[index], ys[index], xs[index + 1], ys[index + 1]);
			--index;
		}
	}
	
	public static final void drawWobblyLine(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int minStep, final int maxStep, final int jitter, final int color) {
		if (DrawUtil.guardKey16 != GuardTable.keys[16]) {
			return;
		}
		final int dx = x2 - x1;
		final int dy = y2 - y1;
		final int lengthSq = dx * dx + dy * dy;
		// The squared length is scaled by 64 before FixedMath.sqrt and the result shifted back by
		// 6, giving an integer length used to divide the direction per step.
		final int length = FixedMath.sqrt(lengthSq << 6) >> 6;
		int prevX = x1;
		int prevY = y1;
		int travelled = 0;
		while (true) {
			// Each step advances a random distance between minStep and maxStep, so minStep must be
			// positive for the loop to reach the end point.
			travelled += randomRange(minStep, maxStep);
			int nextX;
			int nextY;
			// Comparing squares avoids another root. Once the distance travelled passes the line
			// length, the segment goes exactly to the end point.
			if (travelled * travelled >= lengthSq) {
				nextX = x2;
				nextY = y2;
			}
			else {
				// Intermediate points lie on the straight line at the travelled distance, offset
				// by up to jitter in each axis. With dx 100, length 100 and travelled 30, the x
				// offset is 30 plus the jitter.
				nextX = x1 + dx * travelled / length + randomRange(-jitter, jitter);
				nextY = y1 + dy * travelled / length + randomRange(-jitter, jitter);
			}
			drawColorLine(graphics, prevX, prevY, nextX, nextY, color);
			// The loop ends when a point lands on (x2, y2), which also happens if a jittered point
			// hits it early.
			if (nextX == x2 && nextY == y2) {
				return;
			}
			prevX = nextX;
			prevY = nextY;
		}
	}
	
	public static final void drawImageTransformed(final Graphics graphics, final Image image, final int x, final int y, final int transform) {
		if (DrawUtil.guardKey15 != GuardTable.keys[15]) {
			return;
		}
		if (transform == 0) {
			// Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the top-left corner in both
			// branches.
			graphics.drawImage(image, x, y, 20);
			return;
		}
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 20);
	}
	
	public static final void tileImage(final Graphics graphics, final Image image, int x, int y, int width, int height, final int transform) {
		if (DrawUtil.guardKey16 != GuardTable.keys[16]) {
			return;
		}
		int tileWidth;
		int tileHeight;
		// Sprite transforms 4 to 7 include a 90 or 270 degree rotation, so the drawn tile swaps
		// width and height.
		if (transform < 4) {
			tileWidth = image.getWidth();
			tileHeight = image.getHeight();
		}
		else {
			tileWidth = image.getHeight();
			tileHeight = image.getWidth();
		}
		// Rounds up so partial tiles are drawn: width 50 with 16-pixel tiles gives 4 columns, and
		// the clip trims the last one.
		final int rows = (height + tileHeight - 1) / tileHeight;
		int cols = (width + tileWidth - 1) / tileWidth;
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		// clipRect intersects with the caller's clip, so tiles never spill outside either area.
		graphics.clipRect(x, y, width, height);
		for (int i = 0; i < rows; ++i) {
			int tileX = x;
			for (int j = 0; j < cols; ++j) {
				drawImageTransformed(graphics, image, tileX, y, transform);
				tileX += tileWidth;
			}
			y += tileHeight;
		}
		// Restores the caller's clip so later drawing is not limited to the tiled rectangle.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	public static final void drawImageAligned(final Graphics graphics, final Image image, final int x, final int y, final int areaWidth, final int areaHeight, final int transform, final int anchor) {
		if (DrawUtil.guardKey15 != GuardTable.keys[15]) {
			return;
		}
		int width;
		int height;
		if (transform < 4) {
			width = image.getWidth();
			height = image.getHeight();
		}
		else {
			width = image.getHeight();
			height = image.getWidth();
		}
		// Alignment uses the size after the transform, so a rotated image is centred or
		// right-aligned by its on-screen dimensions.
		drawImageTransformed(graphics, image, alignX(width, x, areaWidth, anchor), alignY(height, y, areaHeight, anchor), transform);
	}
	
	public static final void setFontSize(final int size) {
		if (DrawUtil.guardKey14 != GuardTable.keys[14]) {
			return;
		}
		// Only rebuilds the font when the size changes, keeping its face and style, and refreshes
		// fontHeight so alignment stays correct.
		if (DrawUtil.font.getSize() != size) {
			DrawUtil.font = Font.getFont(DrawUtil.font.getFace(), DrawUtil.font.getStyle(), size);
			DrawUtil.fontHeight = DrawUtil.font.getHeight();
		}
	}
	
	public static final int measureText(final String s) {
		if (DrawUtil.guardKey14 != GuardTable.keys[14]) {
			return 0;
		}
		return DrawUtil.font.stringWidth(s);
	}
	
	// Each bit of outlineMask enables one of the 3x3 neighbour offsets for the outline pass
	private static void drawStringOutlined(final Graphics graphics, final String s, final int x, final int y, final int color, final int outlineColor, int outlineMask) {
		if (DrawUtil.guardKey16 != GuardTable.keys[16]) {
			return;
		}
		graphics.setFont(DrawUtil.font);
		if (outlineMask != 0x0) {
			graphics.setColor(outlineColor);
			// Bits are read row by row from the top-left: mask 0xAA sets bits 1, 3, 5 and 7,
			// drawing copies above, left, right and below for a four-way outline.
			int i = y - 1;
			while (i <= y + 1) {
				for (int j = x - 1; j <= x + 1; ++j) {
					if ((outlineMask & 0x1) != 0x0) {
						graphics.drawString(s, j, i, 20);
					}
					outlineMask >>= 1;
				}
				++i;
			}
		}
		// The main text is drawn last so it sits on top of the outline copies.
		graphics.setColor(color);
		graphics.drawString(s, x, y, 20);
	}
	
	public static final void drawStringAligned(final Graphics graphics, final String s, final int color, final int outlineColor, final int x, final int y, final int width, final int height, final int outlineMask, final int anchor) {
		if (DrawUtil.guardKey17 != GuardTable.keys[17]) {
			return;
		}
		final int alignedX = alignX(measureText(s), x, width, anchor);
		final int alignedY = alignY(DrawUtil.fontHeight, y, height, anchor);
		drawStringOutlined(graphics, s, alignedX, alignedY, color, outlineColor, outlineMask);
	}
	
	private static void drawGlyphString(final Graphics graphics, final ImageBank bank, final char baseChar, final int spacing, final String s, final int x, final int y) {
		if (DrawUtil.guardKey17 != GuardTable.keys[17]) {
			return;
		}
		int glyphX = x;
		for (int i = 0; i < s.length(); ++i) {
			// Glyph images are indexed from baseChar; with baseChar '0' the character '3' draws
			// image 3, and each glyph advances by its own width plus spacing.
			final int glyph = s.charAt(i) - baseChar;
			bank.drawImage(graphics, glyph, glyphX, y);
			glyphX += bank.getImageWidth(glyph) + spacing;
		}
	}
	
	public static final void drawGlyphStringAligned(final Graphics graphics, final ImageBank bank, final char baseChar, final int spacing, final String str, final int x, final int y, final int width, final int height, final int anchor) {
		if (DrawUtil.guardKey15 != GuardTable.keys[15]) {
			return;
		}
		// Width is estimated from glyph 0 for every character: glyph width 6, spacing 1 and "123"
		// give 7 * 3 - 1 = 20, leaving no trailing gap.
		final int textWidth = (bank.getImageWidth(0) + spacing) * str.length() - spacing;
		final int textHeight = bank.getImageHeight(0);
		drawGlyphString(graphics, bank, baseChar, spacing, str, alignX(textWidth, x, width, anchor), alignY(textHeight, y, height, anchor));
	}
	
	public static final String decodeUtf8(final byte[] array) {
		if (DrawUtil.guardKey17 != GuardTable.keys[17]) {
			return null;
		}
		final StringBuffer sb = new StringBuffer();
		int pos = 0;
		while (pos < array.length) {
			int lead;
			// Bytes below 128 map straight to characters.
			if ((lead = (array[pos++] & 0xFF)) < 128) {
				sb.append((char)lead);
			}
			else if (lead > 191 && lead < 224) {
				sb.append((char)((lead & 0x1F) << 6 | (array[pos++] & 0x3F)));
			}
			else {
				sb.append((char)((lead & 0xF) << 12 | (array[pos++] & 0x3F) << 6 | (array[pos++] & 0x3F)));
			}
		}
		return sb.toString();
	}
	
	public static final String[] splitBytesToStrings(final byte[] array, final char separator) {
		if (DrawUtil.guardKey14 != GuardTable.keys[14]) {
			return null;
		}
		return splitString(decodeUtf8(array), separator);
	}
	
	private static String[] splitString(final String s, final char separator) {
		if (DrawUtil.guardKey17 != GuardTable.keys[17]) {
			return null;
		}
		final Vector vector = new Vector<String>();
		int start = 0;
		int end = 0;
		// Empty pieces are kept: "a,,b" gives "a", "", "b", "a," gives "a", "", and an empty
		// string gives an empty array.
		while (end < s.length()) {
			end = s.indexOf(separator, start);
			if (end == -1) {
				end = s.length();
			}
			vector.addElement(s.substring(start, end));
			start = end + 1;
		}
		final String[] array = new String[vector.size()];
		vector.copyInto(array);
		return array;
	}
	
	// Entries are stored obfuscated by subtracting (count * 2 + 1) from every byte
	public static final byte[][] loadResourceTable(final String str) {
		if (DrawUtil.guardKey14 != GuardTable.keys[14]) {
			return null;
		}
		try {
			// Cleared first, so a failure before the count is read leaves the table null instead
			// of the previous one.
			DrawUtil.resourceData = null;
			final DataInputStream dataInputStream = new DataInputStream(DrawUtil.midlet.getClass().getResourceAsStream(str));
			// The file holds a short entry count, then, for each entry, a short length followed by
			// that many bytes.
			DrawUtil.resourceData = new byte[dataInputStream.readShort()][];
			// The key depends on the entry count: 3 entries give 7, and each byte is reduced by 7,
			// wrapping within the byte range.
			final int key = (DrawUtil.resourceData.length << 1) + 1;
			for (int i = 0; i < DrawUtil.resourceData.length; ++i) {
				DrawUtil.resourceData[i] = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(DrawUtil.resourceData[i]);
				for (int j = DrawUtil.resourceData[i].length - 1; j >= 0; --j) {
					DrawUtil.resourceData[i][j] -= key;
				}
			}
			dataInputStream.close();
		}
		catch (IOException ex) {}
		return DrawUtil.resourceData;
	}
	
	public static final void clearResources() {
		if (DrawUtil.guardKey16 != GuardTable.keys[16]) {
			return;
		}
		DrawUtil.resourceData = null;
	}
	
	public static final Image loadResourceImage(final int index) {
		if (DrawUtil.guardKey14 != GuardTable.keys[14]) {
			return null;
		}
		// The entry must hold encoded image data that Image.createImage accepts; loadResourceTable
		// must have run.
		return createImage(DrawUtil.resourceData[index]);
	}
	
	private static Image createImage(final byte[] array) {
		if (DrawUtil.guardKey15 != GuardTable.keys[15]) {
			return null;
		}
		return Image.createImage(array, 0, array.length);
	}
	
	public static final byte[] getResourceBytes(final int index) {
		if (DrawUtil.guardKey17 != GuardTable.keys[17]) {
			return null;
		}
		return DrawUtil.resourceData[index];
	}
	
	public static final byte[] loadResourceEntry(final String str, final int index) {
		if (DrawUtil.guardKey17 != GuardTable.keys[17]) {
			return null;
		}
		byte[] array = null;
		try {
			final DataInputStream dataInputStream = new DataInputStream(DrawUtil.midlet.getClass().getResourceAsStream(str));
			final int count = dataInputStream.readShort();
			// Earlier entries are skipped by reading each length prefix and jumping over that many
			// bytes.
			for (int i = 0; i < index && i < count; ++i) {
				dataInputStream.skipBytes(dataInputStream.readShort());
			}
			array = new byte[dataInputStream.readShort()];
			dataInputStream.readFully(array);
			// Uses the same count-based key as loadResourceTable, so a single entry decodes to the
			// same bytes as in the full table.
			final int key = (count << 1) + 1;
			for (int j = array.length - 1; j >= 0; --j) {
				array[j] -= key;
			}
			dataInputStream.close();
		}
		catch (Exception ex) {}
		return array;
	}
	
	public static final byte[] readRecord(final int index) {
		if (DrawUtil.guardKey16 != GuardTable.keys[16]) {
			return null;
		}
		byte[] record = null;
		try {
			final RecordStore open = RecordStore.openRecordStore("HavenLight_N7370", true);
			// Record ids start at 1, so index 0 is record 1; null comes back when the store has no
			// such record or access fails.
			if (open.getNumRecords() > index) {
				record = open.getRecord(index + 1);
			}
			open.closeRecordStore();
		}
		catch (Exception ex) {}
		return record;
	}
	
	// Rewrites the whole store so that record ids stay in sequence
	public static final void writeRecord(final int index, final byte[] data) {
		if (DrawUtil.guardKey14 != GuardTable.keys[14]) {
			return;
		}
		try {
			final RecordStore open = RecordStore.openRecordStore("HavenLight_N7370", true);
			// Slots default to empty arrays. With 2 stored records and index 4, the array has 5
			// slots, slots 2 and 3 stay empty, and slot 4 holds data.
			final byte[][] array2 = new byte[Math.max(index + 1, open.getNumRecords())][0];
			int i = open.getNumRecords();
			while (i > 0) {
				array2[i - 1] = open.getRecord(i);
				--i;
			}
			array2[index] = data;
			open.closeRecordStore();
			// Deleting and re-adding every record in order keeps id i + 1 paired with index i,
			// which readRecord relies on.
			RecordStore.deleteRecordStore("HavenLight_N7370");
			final RecordStore open2 = RecordStore.openRecordStore("HavenLight_N7370", true);
			for (int j = 0; j < array2.length; ++j) {
				open2.addRecord(array2[j], 0, array2[j].length);
			}
			open2.closeRecordStore();
		}
		catch (Exception ex) {}
	}
	
	public static final int clampValue(final int value, final int min, final int max) {
		if (DrawUtil.guardKey15 != GuardTable.keys[15]) {
			return 0;
		}
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}
	
	private static boolean inBounds(final int px, final int py, final int left, final int top, final int right, final int bottom) {
		if (DrawUtil.guardKey16 != GuardTable.keys[16]) {
			return false;
		}
		return px >= left && px <= right && py >= top && py <= bottom;
	}
	
	public static final boolean isInRect(final int px, final int py, final int x, final int y, final int width, final int height) {
		if (DrawUtil.guardKey15 != GuardTable.keys[15]) {
			return false;
		}
		// The right and bottom edges are inclusive, so a 10-pixel width starting at x covers x to
		// x+9.
		return inBounds(px, py, x, y, x + width - 1, y + height - 1);
	}
	
	// Inserts (delta > 0) or removes (delta < 0) elements at index
	public static final byte[] insertBytes(final byte[] array, final int index, final int delta) {
		if (DrawUtil.guardKey14 != GuardTable.keys[14]) {
			return null;
		}
		final byte[] array2 = new byte[array.length + delta];
		System.arraycopy(array, 0, array2, 0, index);
		// With [a,b,c,d] and index 1: delta 2 gives [a,0,0,b,c,d], and delta -2 gives [a,d].
		// Elements from index onward shift by delta.
		System.arraycopy(array, (delta > 0) ? index : (index - delta), array2, (delta > 0) ? (index + delta) : index, ((delta > 0) ? array.length : (array.length + delta)) - index);
		return array2;
	}
	
	public static final int[][] insertArrays(final int[][] array, final int index, final int delta) {
		if (DrawUtil.guardKey17 != GuardTable.keys[17]) {
			return null;
		}
		final int[][] array2 = new int[array.length + delta][];
		System.arraycopy(array, 0, array2, 0, index);
		// Same shifting as insertBytes; inserted slots are null.
		System.arraycopy(array, (delta > 0) ? index : (index - delta), array2, (delta > 0) ? (index + delta) : index, ((delta > 0) ? array.length : (array.length + delta)) - index);
		return array2;
	}
	
	public static final boolean hasFlag(final int value, final int mask) {
		if (DrawUtil.guardKey17 != GuardTable.keys[17]) {
			return false;
		}
		return (value & mask) != 0x0;
	}
	
	public static final int randomRange(final int min, final int max) {
		if (DrawUtil.guardKey14 != GuardTable.keys[14]) {
			return 0;
		}
		// The shift makes the value non-negative before the modulo, giving an inclusive range: min
		// -2 and max 2 yield -2 to 2.
		return (DrawUtil.random.nextInt() >>> 1) % (max - min + 1) + min;
	}
	
	private static final int[] buildCrcTable() {
		if (DrawUtil.guardKey16 != GuardTable.keys[16]) {
			return null;
		}
		final int[] array = new int[256];
		// Each entry is the byte value run through 8 shift-and-xor steps with the reflected CRC-32
		// polynomial, the usual lookup table for byte-at-a-time CRC-32.
		for (int i = 0; i < 256; ++i) {
			int crc = i;
			for (int j = 0; j < 8; ++j) {
				if ((crc & 0x1) != 0x0) {
					crc = (crc >>> 1) ^ 0xEDB88320;
				}
				else {
					crc >>>= 1;
				}
			}
			array[i] = crc;
		}
		return array;
	}
	
	public static final int alignX(final int size, final int start, final int areaSize, final int anchor) {
		if (DrawUtil.guardKey15 != GuardTable.keys[15]) {
			return 0;
		}
		// Bits 4 and 8 are Graphics.LEFT and RIGHT; with neither set the item is centred, so size
		// 20 in area 100 from 10 gives 10 + 40 = 50.
		if ((anchor & 0x4) != 0x0) {
			return start;
		}
		if ((anchor & 0x8) != 0x0) {
			return start + areaSize - size;
		}
		return start + (areaSize - size >> 1);
	}
	
	public static final int alignY(final int size, final int start, final int areaSize, final int anchor) {
		if (DrawUtil.guardKey15 != GuardTable.keys[15]) {
			return 0;
		}
		// Bits 16 and 32 are Graphics.TOP and BOTTOM; otherwise the item is centred vertically, as
		// in alignX.
		if ((anchor & 0x10) != 0x0) {
			return start;
		}
		if ((anchor & 0x20) != 0x0) {
			return start + areaSize - size;
		}
		return start + (areaSize - size >> 1);
	}
	
	public static void resetBuffer() {
		if (DrawUtil.guardKey14 != GuardTable.keys[14]) {
			return;
		}
		DrawUtil.buffer = new byte[0];
		DrawUtil.idleFrames = 0;
	}
	
	public static final void feedByte(final int value, final int maxIdle) {
		if (DrawUtil.guardKey16 != GuardTable.keys[16]) {
			return;
		}
		// A zero code counts idle calls only while something is buffered. With maxIdle 3, three
		// zeros raise idleFrames to 3 and the fourth clears the buffer.
		if (value == 0) {
			if (DrawUtil.buffer.length <= 0) {
				return;
			}
			if (DrawUtil.idleFrames < maxIdle) {
				++DrawUtil.idleFrames;
				return;
			}
			resetBuffer();
		}
		else {
			// Any nonzero code resets the idle count and is appended, so the buffer keeps every
			// code since the last reset.
			DrawUtil.idleFrames = 0;
			final int length = DrawUtil.buffer.length;
			DrawUtil.buffer = insertBytes(DrawUtil.buffer, length, 1);
			DrawUtil.buffer[length] = (byte)value;
		}
	}
	
	private static boolean matchTail(final byte[] array, final boolean reset) {
		if (DrawUtil.guardKey17 != GuardTable.keys[17]) {
			return false;
		}
		// A match is only possible right after a nonzero code, while idleFrames is 0, so the same
		// sequence cannot fire again during idle calls.
		if (DrawUtil.idleFrames != 0 || array.length > DrawUtil.buffer.length) {
			return false;
		}
		for (int i = 1; i <= array.length; ++i) {
			if (array[array.length - i] - DrawUtil.buffer[DrawUtil.buffer.length - i] != 0) {
				return false;
			}
		}
		// Clearing on a match keeps the same codes from matching again on later checks.
		if (reset) {
			resetBuffer();
		}
		return true;
	}
	
	public static boolean endsWithTail(final byte[] array) {
		if (DrawUtil.guardKey16 != GuardTable.keys[16]) {
			return false;
		}
		return matchTail(array, true);
	}
	
}
