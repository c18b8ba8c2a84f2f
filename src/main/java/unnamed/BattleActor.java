/*
 * Animates and draws one battle unit from a sprite sheet picked by its owner's type id. There are
 * two independent selectors. The private state, set through setMode, runs a timed effect that
 * update advances one frame per call; update returns true once the state is back to idle 0. The
 * public mode, written from outside, chooses where render places the sprite. Horizontal effect
 * offsets are negated for allied owners so both sides move mirror-wise, and render also draws
 * overlays for states 4 and 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleActor {

	private Unit owner;
	public boolean enabled = true;
	public int posX;
	public int posY;
	private int offsetX;
	private int offsetY;
	private int fallY;
	
	private int state;
	private int frame;
	
	/**
	 * Per-frame x offsets for state 1; its nine entries make the shake last nine updates before
	 * setMode(0).
	 */
	private static byte[] bounceTable = { 3, -2, 2, -1, 1, 0, 0, 0, 0 };
	private static byte[] walkTable = { 1, -1, 1, -1, 1, -1, 0 };
	/**
	 * Per-frame vertical offsets for the number shown in state 5; negative values lift it above
	 * the feet line.
	 */
	private static byte[] fallTable = { 0, -7, -12, -13, -10, 0, -3, -5, -3, 0,
			0, 0, 0, 0 };

	/**
	 * Indexed by walkStep in render mode 1; allies add the negated entry to targetX each render,
	 * e.g. +4, +2, +1 over steps 1–3, then -4, -2 at steps 8–9, a net shift of +1.
	 */
	private static byte[] sideTable = { 0, -4, -2, -1, 0, 0, 0, 0, 4, 2, 0, 0,
			0, 0 };

	public int mode = 0;

	public int targetX;

	public int targetY;

	public int slot;

	public int layer;

	/**
	 * In state 5, false shows hpDelta and true shows mpDelta.
	 */
	private boolean hasTurned;
	public int walkStep;

	/**
	 * Shrinks by 2 per render in mode 0 and stops at 0 (5, 3, 1, 0); allies add it to x, enemies
	 * subtract it.
	 */
	public int retreatOffset;

	private int hideCounter;

	private int animTick = 0;	
	
	public BattleActor(Unit owner) {
		this.owner = owner;
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
		offsetX = 0;
		offsetY = 0;
		fallY = 0;
	}

	/**
	 * Sets the effect state, not the public mode, and zeroes frame so update starts its tables at
	 * index 0.
	 */
	public final void setMode(int mode) {
		this.state = mode;
		this.frame = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.hasTurned = false;
	}

	/**
	 * Frame is incremented after the switch, so on a state's last frame the switch resets it and
	 * returns true on that same call.
	 */
	public final boolean update() {		
		switch (this.state) {
		case 0:
			offsetX = 0;
			offsetY = 0;
			break;
		case 1:
			if (frame < bounceTable.length) {
				offsetX = bounceTable[frame];
				offsetX = owner.isAlly ? -offsetX : offsetX;
				offsetY = 0;
				break;
			}
			setMode(0);
			break;
		case 2:
			if (frame < walkTable.length) {
				offsetX = walkTable[frame];
				offsetX = owner.isAlly ? -offsetX : offsetX;
				offsetY = 0;
				break;
			}
			setMode(0);
			break;
		case 3:
			if (frame < 12) {
				// Frames 0–3 stay in place, frames 4–11 lunge 26 px toward the other side, 12
				// updates in all.
				offsetX = frame > 3 ? (owner.isAlly ? -26 : 26) : 0;
				offsetY = 0;
				break;
			}
			setMode(0);
			break;
		case 4:
			// Only waits 7 updates; render draws the state-4 overlay meanwhile.
			if (frame < 7) {
				offsetX = 0;
				offsetY = 0;
				break;
			}
			setMode(0);
			break;
		case 5:
			if (frame < fallTable.length) {				
				// With no hp change, the first pass already shows the mp value.
				if (owner.hpDelta == 0 && frame == 0) {
					hasTurned = true;					
				}
				fallY = fallTable[frame];				
			} else if (!hasTurned && owner.mpDelta != 0) {				
				// replay the animation once more for the second value
				hasTurned = true;
				frame = 0;
			} else {
				setMode(0);
			}
		}
		frame++;
		return state == 0;
	}

	public final void render(Graphics g) {		
		// A disabled ally blinks: counter values 3 and 6 skip drawing, and once it passes 7
		// nothing is drawn.
		if (!enabled && owner.isAlly) {			
			if (hideCounter > 7) {
				return;
			}
			hideCounter++;
			if (hideCounter % 3 == 0) {				
				return;
			}
		}
		// Enemies are drawn 5 px lower.
		int yOffset = owner.isAlly ? 0 : 5;
		int xOffset = 0;
		SpriteSheet sheet;
		int width = (sheet = SpriteCache.loadImage(5000 + owner.typeId))
				.getCellWidth();
		int height = sheet.getCellHeight();
		int frameIndex = 0;
		animTick++;
		// Cycles 0..20; enemy idle shows frame 0 below tick 10 and frame 1 from 10 on.
		animTick = animTick > 20 ? 0 : animTick;
		int drawX = 0, drawY = 0;
		
		switch (mode) {
		case 0:
			targetX = 0;
			targetY = 0;
			if (!owner.isAlly && owner.hasMoved) {
				frameIndex = 3;
			} else {
				retreatOffset = (retreatOffset - 2) >= 0 ? (retreatOffset - 2) : 0;
				if (owner.isAlly) {
					frameIndex = 0;					
					xOffset = retreatOffset;
				} else {
					xOffset = -retreatOffset;					
					if (animTick < 10) {
						frameIndex = 0;
					} else {
						frameIndex = 1;	
					}
					if (state == 1 || state == 2) {						
						frameIndex = 2;
					}
				}
			}
			// The sprite is bottom-centred on posX/posY.
			drawX = posX + offsetX - width / 2;
			drawY = posY - height;
			break;
		case 1:
			int sideX = walkStep < sideTable.length ? sideTable[walkStep]
					: 0;
							
			if (walkStep > 3 && walkStep <= 7 && owner.isAlly) {
				frameIndex = 1;
			} else {
				frameIndex = 0;
			}
			int dX = owner.isAlly ? -sideX : 0;
			frameIndex = owner.isAlly ? frameIndex : 0;
			// targetX accumulates on every render, so this movement advances with render calls
			// rather than update.
			targetX += dX;
			walkStep++;			
			drawX = targetX + offsetX - width / 2;
			drawY = targetY - height;			
			break;
		case 2:
		case 3:
		case 4:
			drawX = targetX + offsetX - width / 2;
			drawY = targetY - height;			
			break;
		}
		sheet.drawFrame(g, frameIndex, drawX + xOffset, drawY + yOffset);		
		
		switch (state) {
		case 4:
			SpriteSheet deathImage;
			// The overlay is skipped when the cache returns null; it sits 7 px above the feet,
			// shifted by fallY.
			if ((deathImage = SpriteCache.loadImage(6105)) != null) {
				deathImage.draw(g,
						posX - deathImage.getCellWidth() / 2,
						posY + fallY - 7
								- deathImage.getCellHeight());
			}
			break;
		case 5:
			if (owner.hpDelta != 0 || owner.mpDelta != 0) {
				int spriteId;
				// hasTurned picks which delta to show, and its sign picks the sprite id.
				if (!hasTurned) {
					spriteId = owner.hpDelta > 0 ? 6055
							: 6054;
					Renderer.drawSpriteNumber(owner.hpDelta, 1,
							SpriteCache.loadImage(spriteId), g,
							posX, posY + fallY
									- 7);
				} else {
					spriteId = owner.mpDelta > 0 ? 6057
							: 6056;
					Renderer.drawSpriteNumber(owner.mpDelta, 1,
							SpriteCache.loadImage(spriteId), g,
							posX, posY + fallY
									- 7);
				}
			}
		}
	}
}
