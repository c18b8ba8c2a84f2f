/*
 * Holds one particle's spawn cell, its per-step movement, a random starting offset, a sprite and a
 * timer. The constructor stores the cell, derives the offset from it, loads the sprite and sets
 * the step.
 */
package unnamed;

public final class Particle {
	int originX;
	int originY;
	int stepX;
	int stepY;
	int offsetX;
	int offsetY;
	SpriteSheet sprite;
	int timer;

	public Particle(int posX, int posY, int seed) {
		originX = posX;
		originY = posY;
		initOffsets(originX, originY);
		sprite = SpriteCache.loadImage(6107);
		// Seeds 0 and 1 both give a step of 1 on each axis; any other seed leaves both steps at 0.
		switch (seed) {
		case 0:
			stepY = 1;
			stepX = 1;
			break;

		case 1:
			stepX = 1;
			stepY = 1;
			break;
		}
		timer = 0;
	}

	void initOffsets(int posX, int posY) {
		// w is two thirds of the box width and h is four fifths of the box height; for example, a
		// width of 240 gives w = 160 and thirds of 53.
		int w = (DeviceConfig.boxWidth / 3) << 1;
		int h = (DeviceConfig.boxHeight / 5) << 2;
		// Column 0 places the offset just above the top, with a negative y, and spreads it by posY
		// across the thirds of w. Column 1 places it just left, with a negative x, in quarter
		// bands of h. Any other column leaves both offsets at 0.
		switch (posX) {
		case 0:
			switch (posY) {
			case 0:
				offsetX = IoUtil.randomRange(0, (w / 3));
				offsetY = -IoUtil.randomRange(5, 10);
				break;

			case 1:
				offsetX = IoUtil.randomRange((w / 3), (w / 3) << 1);
				offsetY = -IoUtil.randomRange(5, 10);
				break;

			case 2:
				offsetX = IoUtil.randomRange((w / 3) << 1, w);
				offsetY = -IoUtil.randomRange(5, 10);
				break;
			}
			break;

		case 1:
			switch (posY) {
			case 0:
				offsetX = -IoUtil.randomRange(5, 10);
				offsetY = IoUtil.randomRange(10, (h / 4));
				break;

			case 1:
				offsetX = -IoUtil.randomRange(5, 10);
				offsetY = IoUtil.randomRange((h / 4), (h / 4) << 1);
				break;

			case 2:
				offsetX = -IoUtil.randomRange(5, 10);
				offsetY = IoUtil.randomRange((h / 4) << 1, (h / 4) * 3);
				break;
			}
			break;
		}
	}
}
