package unnamed;

/**
 * Character on a scripted map. Positions are kept in sixteenths of a tile: tile 3 is stored as
 * posX 48.
 */
public final class Actor {

    public int id;
    public String label;
    public int posX;
    public int posY;
    public short tileX;
    public short tileY;
    public short lastTileX;
    public short lastTileY;
    public short tileUnder;
    public short startX;
    public short startY;
    public int mapX;
    public int mapY;
    public byte[] mapData;
    public Mover map;
    public RingBuffer controller;
    public Object[] attributes;
    public ShapeTable shape;
    public String shapeName;
    public int spriteId;
    public byte facing;
    public byte effectTimer;
    public byte restoreFacing;
    public byte queuedFacing;
    public boolean resetPending;
    public byte moveDir;
    public byte speed;
    public byte moveState;
    public short waitTicks;
    public short stepX;
    public short stepY;
    public boolean moving;
    public byte limit;
    public byte animFrame;
    public byte animDir;
    public byte animTick;
    public byte animPeriod;
    public short drawOffsetX;
    public short drawOffsetY;
    public boolean topLayer;
    public boolean active = true;
    public boolean enabled = true;
    public boolean hidden;
    public boolean visible;
    public boolean stepDone;
    public boolean autoMove;
    public byte pendingDirection;
    public boolean free;
    public boolean ready = true;
    public boolean idle;
    public short encounterId;

    public Actor(int id, String label, int x, int y, byte facing, byte limit, byte speed, byte animPeriod, ShapeTable shape, int spriteId, Mover map, RingBuffer controller, byte flags, Object[] attributes) {
        this.id = id;
        this.label = label;
        // Tile coordinates are scaled by 16 here and in moveTo, so x = 3 gives posX = 48.
        this.posX = x << 4;
        this.posY = y << 4;
        this.moveDir = facing;
        this.limit = limit;
        // The speed argument is an index into Constants.moveSpeeds, and the looked-up value is
        // stored. An index outside the table throws.
        this.speed = Constants.moveSpeeds[speed];
        this.animPeriod = animPeriod;
        this.shape = shape;
        this.spriteId = spriteId;
        this.map = map;
        this.controller = controller;
        this.topLayer = flags != 0;
        this.attributes = attributes;
        // setFacing ignores values outside 0..3, so a facing of 4 leaves facing at 0 while moveDir
        // still holds 4.
        this.setFacing(facing);
        // On a new actor effectTimer is already 0, so this leaves the animation fields alone and
        // only builds shapeName.
        this.setSubtype((byte)0);
    }

    /**
     * Returns a new instance of the first class in Constants.channelNames that loads and can be
     * created with no arguments. Any failure moves on to the next name. Returns null when none
     * succeeds.
     */
    public static Object instantiateFirstAvailable() {
        for(int i = 0; i < Constants.channelNames.length; ++i) {
            try {
                return Class.forName(Constants.channelNames[i]).newInstance();
            } catch(Exception e) {
                ;
            }
        }

        return null;
    }

    public final void setMapCell(int width, int height, byte[] cells) {
        this.mapX = width;
        this.mapY = height;
        this.mapData = cells;
        // mapData must be set before moveTo, setMap or saveCell run, because saveCell indexes it.
        this.map.spawn(this);
    }

    public final void setMap(Mover mover) {
        // Writes the remembered tile back into the old cells before the actor leaves this mover.
        this.saveCell();
        this.map = mover;
        this.moveState = 0;
        mover.spawn(this);
    }

    public final void setController(RingBuffer queue) {
        this.controller = queue;
        this.idle = false;
    }

    public final void setShape(ShapeTable table) {
        this.shape = table;
        this.animFrame = 0;
        this.animDir = 1;
    }

    /**
     * Values outside 0..3 are ignored, so the previous facing and shapeName stay.
     */
    public final void setFacing(int facing) {
        if(facing >= 0 && facing < 4) {
            this.facing = (byte)facing;
            this.shapeName = ShapeTable.key(this.facing, this.effectTimer);
        }
    }

    public final void setSubtype(byte state) {
        // Frame, direction and tick restart only on a real change. shapeName is rebuilt either
        // way, so a new facing is still picked up.
        if(this.effectTimer != state) {
            this.effectTimer = state;
            this.animFrame = 0;
            this.animDir = 1;
            this.animTick = 0;
        }

        this.shapeName = ShapeTable.key(this.facing, this.effectTimer);
    }

    // turns to the given side and runs the actor's own script once it stands still
    public final void setTypeIndex(byte facing) {
        this.restoreFacing = facing;
        this.resetPending = true;
    }

    public final void moveTo(int x, int y, byte facing) {
        this.saveCell();
        this.posX = x << 4;
        this.posY = y << 4;
        this.stepX = 0;
        this.stepY = 0;
        this.moveState = 0;
        this.map.spawn(this);
        this.setFacing(facing);
    }

    public final void saveCell() {
        // mapX is the row width. For example, lastTileX 2 and lastTileY 3 on a 10-wide map write
        // index 32.
        this.mapData[this.lastTileY * this.mapX + this.lastTileX] = (byte)this.tileUnder;
    }
}
