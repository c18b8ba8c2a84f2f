/*
 * Wraps one decoded image split into a grid of equal cells. The constructor reads the stream's
 * bytes into the shared IoUtil.buffer, decodes them, derives the cell size from the column and row
 * counts, and precomputes each cell's origin in row-major order. The draw methods clip to the
 * target rectangle and draw the whole image shifted so the wanted cell lands at x,y. They save and
 * restore the caller's clip through one static array shared by every sheet, so each save/restore
 * pair must finish before another starts.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	private Image image;

	private int cellWidth;

	private int cellHeight;

	private short[] cellX;

	private short[] cellY;

	private static int[] clipState = new int[4];

	/**
	 * Frame index = row*columns + col; for example, a 64x32 image with 16x16 cells has 4 columns,
	 * and frame 5 starts at (16,16).
	 */
	private void buildCellTables() {
		int columns = image.getWidth() / cellWidth;
		int rows = image.getHeight() / cellHeight;
		cellX = new short[columns * rows];
		cellY = new short[columns * rows];
		int index = 0;
		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < columns; ++col) {
				cellX[index] = (short) (col * cellWidth);
				cellY[index] = (short) (row * cellHeight);
				index++;
			}
		}
	}

	public SpriteSheet(DataInputStream input, int pad, int columns, int rows) {
		image = loadImage(input, -1);
		cellWidth = image.getWidth() / columns;
		cellHeight = image.getHeight() / rows;
		buildCellTables();
	}

	/**
	 * With a non-positive length it reads until read returns 0 or -1, or until the buffer is full,
	 * so the buffer size caps the image size.
	 */
	private static Image loadImage(DataInputStream input, int length) {
		Image loaded = null;
		int count = 0;
		try {
			if (length > 0) {
				input.readFully(IoUtil.buffer, 0, length);
				count = length;
			} else {
				int n;
				while ((n = input.read(IoUtil.buffer, count, IoUtil.buffer.length - count)) > 0)
					count += n;
			}
		} catch (Exception e) {
			throw new RuntimeException();
		}
		loaded = Image.createImage(IoUtil.buffer, 0, count);
		return loaded;
	}

	public final int getCellWidth() {
		return cellWidth;
	}

	public final int getCellHeight() {
		return cellHeight;
	}

	public final void draw(Graphics g, int x, int y) {
		drawRegion(g, 0, x, y, 0, 0, cellWidth, cellHeight);
	}

	public final void drawFrame(Graphics g, int frame, int x, int y) {
		drawRegion(g, frame, x, y, 0, 0, cellWidth, cellHeight);
	}

	/**
	 * Draws the whole image at x,y, clipped to w by h from that point, without using the cell
	 * tables.
	 */
	public final void drawClip(Graphics g, int x, int y, int w, int h) {
		saveClip(g);
		g.setClip(x, y, w, h);
		g.drawImage(image, x, y, 0);
		restoreClip(g);
	}

	public final void drawRegion(Graphics g, int frame, int x, int y,
			int clipX, int clipY, int clipW, int clipH) {
		// The clip is the cell at x,y narrowed by clipX/clipY and clipW/clipH.
		int cx = Math.max(x, x + clipX);
		int cy = Math.max(y, y + clipY);
		int cw = Math.min(cellWidth - clipX, clipW);
		int ch = Math.min(cellHeight - clipY, clipH);
		saveClip(g);
		g.setClip(cx, cy, cw, ch);
		// Shifting by the cell origin puts the chosen frame under the clip.
		g.drawImage(image, x - cellX[frame], y - cellY[frame], 0);
		restoreClip(g);
	}

	public final void drawTile(Graphics g, int x, int y, int clipX, int clipY,
			int clipW, int clipH) {
		drawRegion(g, 0, x, y, clipX, clipY, clipW, clipH);
	}

	private static void saveClip(Graphics g) {
		clipState[0] = g.getClipX();
		clipState[1] = g.getClipY();
		clipState[2] = g.getClipWidth();
		clipState[3] = g.getClipHeight();
	}

	private static void restoreClip(Graphics g) {
		g.setClip(clipState[0], clipState[1], clipState[2], clipState[3]);
	}

	public final int getColumns() {
		return image.getWidth() / cellWidth;
	}
}
