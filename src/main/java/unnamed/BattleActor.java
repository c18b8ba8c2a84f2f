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
	
	private static byte[] bounceTable = { 3, -2, 2, -1, 1, 0, 0, 0, 0 };
	private static byte[] walkTable = { 1, -1, 1, -1, 1, -1, 0 };
	private static byte[] fallTable = { 0, -7, -12, -13, -10, 0, -3, -5, -3, 0,
			0, 0, 0, 0 };

	private static byte[] sideTable = { 0, -4, -2, -1, 0, 0, 0, 0, 4, 2, 0, 0,
			0, 0 };

	public int mode = 0;

	public int targetX;

	public int targetY;

	public int slot;

	public int layer;

	private boolean hasTurned;
	public int walkStep;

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

	public final void setMode(int mode) {
		this.state = mode;
		this.frame = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.hasTurned = false;
	}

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
				offsetX = frame > 3 ? (owner.isAlly ? -26 : 26) : 0;
				offsetY = 0;
				break;
			}
			setMode(0);
			break;
		case 4:
			if (frame < 7) {
				offsetX = 0;
				offsetY = 0;
				break;
			}
			setMode(0);
			break;
		case 5:
			if (frame < fallTable.length) {				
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
		return state == 0 ? true : false;
	}

	public final void render(Graphics g) {		
		if (!enabled && owner.isAlly) {			
			if (hideCounter > 7) {
				return;
			}
			hideCounter++;
			if (hideCounter % 3 == 0) {				
				return;
			}
		}
		Graphics g2 = g;
		BattleActor actor2;
		int yOffset = (actor2 = this).owner.isAlly ? 0 : 5;
		int xOffset = 0;
		SpriteSheet sheet;
		int width = (sheet = SpriteCache.loadImage(5000 + actor2.owner.typeId))
				.getCellWidth();
		int height = sheet.getCellHeight();
		int frameIndex = 0;
		actor2.animTick++;
		actor2.animTick = actor2.animTick > 20 ? 0 : actor2.animTick;
		int x_offset = 0, y_offset = 0;
		
		switch (actor2.mode) {
		case 0:
			actor2.targetX = 0;
			actor2.targetY = 0;
			if (!actor2.owner.isAlly && actor2.owner.hasMoved) {
				frameIndex = 3;
			} else {
				actor2.retreatOffset = (actor2.retreatOffset - 2) >= 0 ? (actor2.retreatOffset - 2) : 0;
				if (actor2.owner.isAlly) {
					frameIndex = 0;					
					xOffset = actor2.retreatOffset;
				} else {
					xOffset = -actor2.retreatOffset;					
					if (actor2.animTick < 10) {
						frameIndex = 0;
					} else {
						frameIndex = 1;	
					}
					if (actor2.state == 1 || actor2.state == 2) {						
						frameIndex = 2;
					}
				}
			}
			x_offset = actor2.posX + actor2.offsetX - width / 2;
			y_offset = actor2.posY - height;
			break;
		case 1:
			int sideX = actor2.walkStep < sideTable.length ? sideTable[actor2.walkStep]
					: 0;
							
			if (actor2.walkStep > 3 && actor2.walkStep <= 7 && actor2.owner.isAlly) {
				frameIndex = 1;
			} else {
				frameIndex = 0;
			}
			int dX = actor2.owner.isAlly ? -sideX : 0;
			frameIndex = actor2.owner.isAlly ? frameIndex : 0;
			actor2.targetX += dX;
			actor2.walkStep++;			
			x_offset = actor2.targetX + actor2.offsetX - width / 2;
			y_offset = actor2.targetY - height;			
			break;
		case 2:
		case 3:
		case 4:
			x_offset = actor2.targetX + actor2.offsetX - width / 2;
			y_offset = actor2.targetY - height;			
			break;
		}
		sheet.drawFrame(g2, frameIndex, x_offset + xOffset, y_offset + yOffset);		
		
		g2 = g;
		
		switch ((actor2 = this).state) {
		case 4:
			SpriteSheet deathImage;
			if ((deathImage = SpriteCache.loadImage(6105)) != null) {
				deathImage.draw(g2,
						actor2.posX - deathImage.getCellWidth() / 2,
						actor2.posY + actor2.fallY - 7
								- deathImage.getCellHeight());
			}
			break;
		case 5:
			if (actor2.owner.hpDelta != 0 || actor2.owner.mpDelta != 0) {
				int spriteId;
				if (!actor2.hasTurned) {
					int widthSprite = actor2.owner.hpDelta > 0 ? 6055
							: 6054;
					spriteId = widthSprite;
					Renderer.drawSpriteNumber(actor2.owner.hpDelta, 1,
							SpriteCache.loadImage(spriteId), g2,
							actor2.posX, actor2.posY + actor2.fallY
									- 7);
				} else {
					int spSprite = actor2.owner.mpDelta > 0 ? 6057
							: 6056;
					spriteId = spSprite;
					Renderer.drawSpriteNumber(actor2.owner.mpDelta, 1,
							SpriteCache.loadImage(spriteId), g2,
							actor2.posX, actor2.posY + actor2.fallY
									- 7);
				}
			}
		}
	}
}
