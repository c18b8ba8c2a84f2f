/*
 * Reads the device.bin resource once into static fields that other code reads later, so load must
 * run before they are used. After a leading int, readSettings reads a first block (digit glyphs,
 * spacing, key codes, point records), then load reads the rest in a fixed sequence. The read order
 * must match the file byte for byte. Box, centring and row sizes are derived from the values read.
 * Any exception while reading is swallowed, so fields read before it keep their new values and
 * later ones keep their old values.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class DeviceConfig {

	/**
	 * charSetCount groups of ten digit character codes, one group per set.
	 */
	public static int[] digitChars;

	public static int charSetCount;

	public static int margin;

	public static int padding;

	public static int lineSpacing;

	public static int cellGap;

	public static int cellSize;

	private static int keyOne;

	private static int keyTwo;

	public static int primaryKey;

	public static int secondaryKey;

	public static int primaryDir;

	public static int secondaryDir;

	public static boolean swapKeys;

	/**
	 * Flat records of five shorts each; stays unassigned when the file holds zero records.
	 */
	public static short[] pointData;

	public static boolean fastMode;

	public static boolean invertY;

	public static short originX;

	public static short originY;

	public static boolean soundOn;

	public static boolean vibrate;

	public static int viewX;

	public static int viewY;

	public static int boxWidth;

	public static int boxHeight;

	public static int itemWidth;

	public static int itemHeight;

	public static int centerX;

	public static int centerY;

	public static int boxX;

	public static int boxY;

	public static int boxRight;

	public static int boxBottom;

	public static int menuHeight;

	public static Font textFont = null;

	public static int rowHeight;

	public static int cursorStart;

	public static int cursorMin;

	public static int idleLimit;

	private static boolean useSmallFont;

	private static boolean shortMenu;

	public static boolean landscape;

	public static byte menuSize;

	public static int rowStride;

	public static int scrollSpeed;

	public static int defaultSpace = 5;

	public static boolean longPress;

	public static int scale;

	public static boolean debugMode;

	public static int timeout;

	public static void load() {
		// A missing resource is fatal.
		if (!IoUtil.openResource("/", "device.bin")) {
			throw new RuntimeException();
		}
		DataInputStream input = IoUtil.currentStream;
		try {
			@SuppressWarnings("unused")
			int magic = input.readInt();
			readSettings(input);

			soundOn = input.readBoolean();
			vibrate = input.readBoolean();

			viewX = input.readInt();
			viewY = input.readInt();
			itemWidth = input.readInt();
			itemHeight = input.readInt();

			boxX = input.readInt();
			boxY = input.readInt();
			boxRight = input.readInt();
			boxBottom = input.readInt();
			// For example, boxX 10 and boxRight 230 give boxWidth 220; with itemWidth 200, centerX
			// is 10.
			boxWidth = boxRight - boxX;
			boxHeight = boxBottom - boxY;

			centerX = (boxWidth - itemWidth) / 2;
			centerY = (boxHeight - itemHeight) / 2;

			// MIDP Font.getFont(face, style, size) with size 16 large, 0 medium, 8 small; any
			// other byte leaves textFont unchanged.
			switch (input.readByte()) {
			case 1:
				textFont = Font.getFont(0, 0, 16);
				break;
			case 2:
				textFont = Font.getFont(0, 0, 0);
				break;
			case 3:
				textFont = Font.getFont(0, 0, 8);

			}

			cursorStart = input.readByte();
			rowHeight = input.readByte();
			cursorMin = input.readByte();
			// For example, rowHeight 12 gives a stride of 15.
			rowStride = rowHeight + 3;

			scrollSpeed = input.readByte();
			idleLimit = input.readByte();

			// These two flags are stored inverted in the file.
			useSmallFont = !input.readBoolean();
			shortMenu = !input.readBoolean();
			landscape = input.readBoolean();
			longPress = input.readBoolean();
			scale = input.readUnsignedByte();
			debugMode = input.readBoolean();
			timeout = input.readInt();
			// Two shorts are read and discarded so the stream position stays in step with the file
			// layout.
			input.readShort();
			input.readShort();
			if (useSmallFont) {
				menuHeight = 14;
				// Changes the shared Constants.moveSpeeds table in place, copying entry 3 over
				// entry 2.
				Constants.moveSpeeds[2] = Constants.moveSpeeds[3];
			} else {
				menuHeight = 18;
			}
			menuSize = (byte) (shortMenu ? 5 : 10);

		} catch (Exception e) {
		}
		// The resource is closed even after a failed read, because the exception is caught above.
		IoUtil.closeResource();
		System.gc();
	}

	private static void readSettings(DataInputStream input) throws IOException {
		// This count is replaced by 1 when the fallback digits are used.
		charSetCount = input.readByte();
		byte digitMode;
		if ((digitMode = input.readByte()) <= 0) {
			// fall back to the ASCII digits '0'..'9'
			charSetCount = 1;
			digitChars = new int[1 * 10];
			digitChars[0] = 48;
			digitChars[1] = 49;
			digitChars[2] = 50;
			digitChars[3] = 51;
			digitChars[4] = 52;
			digitChars[5] = 53;
			digitChars[6] = 54;
			digitChars[7] = 55;
			digitChars[8] = 56;
			digitChars[9] = 57;
		} else {
			// Reads charSetCount*10 unsigned bytes, e.g. 20 bytes for two sets.
			digitChars = new int[charSetCount * 10];
			for (int i = 0; i < charSetCount * 10; ++i) {
				digitChars[i] = input.readUnsignedByte();
			}
		}

		margin = input.readByte();
		padding = input.readByte();
		lineSpacing = input.readByte();
		cellGap = input.readByte();
		cellSize = input.readByte();
		keyOne = input.readByte();
		keyTwo = input.readByte();

		// The assignment stores the flag and branches on it: true makes keyOne primary with
		// direction 1, false makes keyTwo primary with direction 3.
		if (swapKeys = input.readBoolean()) {
			primaryKey = keyOne;
			secondaryKey = keyTwo;
			primaryDir = 1;
			secondaryDir = 3;
		} else {
			primaryKey = keyTwo;
			secondaryKey = keyOne;
			primaryDir = 3;
			secondaryDir = 1;
		}

		fastMode = input.readBoolean();
		invertY = input.readBoolean();
		originX = input.readShort();
		originY = input.readShort();

		int pointCount;
		// Read unsigned, so 0..255 records.
		if ((pointCount = input.readUnsignedByte()) > 0) {
			pointData = new short[pointCount * 5];
			for (int i = 0; i < pointCount; ++i) {
				pointData[i * 5] = input.readShort();
				pointData[i * 5 + 1] = input.readShort();
				pointData[i * 5 + 2] = input.readShort();
				pointData[i * 5 + 3] = input.readShort();
				pointData[i * 5 + 4] = input.readShort();
			}
		}
	}
}
