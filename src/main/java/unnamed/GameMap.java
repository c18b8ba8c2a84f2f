/*
 * Loads a map, moves its actors and camera each tick, and draws the map with its actors and
 * markers. load reads a map record from the given stream, fills the tile layers through readLayers
 * and the zone table through readZoneTable, builds the actors plus the player, then syncs the
 * images SpriteCache holds. update advances tile animations, pans or follows the camera through
 * scrollBy, and steps each actor through its Mover. paint relies on the offsets update left: it
 * redraws or scrolls the offscreen tile buffer, then draws markers and depth-sorted actors. Image
 * ids and the game's transition counters are shared with SpriteCache and the ScriptRunner.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMap extends Panel {

    public int mapId;
    /**
     * Zero means the map has no tile sheet and paint skips the tile pass; otherwise it is the
     * sheet's image id, the map byte plus 2000.
     */
    public int eventId = 0;
    public int level = -1;
    public int width;
    public int height;
    private int version;
    /**
     * One byte per cell, row-major, width*height long; a negative value -k marks an animated cell
     * drawn with tileAnim[k].
     */
    public byte[] groundLayer;
    /**
     * Read only for map data with version above 2, and drawn over the ground layer with the same
     * sheet.
     */
    public byte[] overlayLayer;
    public byte[] flagLayer;
    /**
     * Each entry is a byte array whose element 0 is the number of ticks per frame and whose
     * remaining elements are the tile frames of one animation.
     */
    public Vector tileFrames = new Vector();
    /**
     * Slot k holds the current frame of animation k, the one in tileFrames at k-1; slot 0 is
     * unused, so ground value -1 maps to the first animation.
     */
    private byte[] tileAnim;
    public Object[] zones;
    public short[] cellData;
    public byte[][] cellRows;
    public int randomDelay;
    public boolean isIndoor;
    /**
     * Start tile of each loaded actor as x,y pairs, so actor i is at indices 2i and 2i+1.
     */
    public short[] spawnPoints;
    public Object[] objectData;
    public Vector actors = new Vector();
    /**
     * Image ids this map has loaded into SpriteCache; load compares them with the new map's ids to
     * free or keep each one.
     */
    private Vector loadedIds = new Vector();
    /**
     * Screen position in pixels of the map's top-left corner; scrollBy keeps it at or below zero
     * on an axis where the map is larger than the screen.
     */
    public int offsetX;
    public int offsetY;
    public Actor player;
    /**
     * While set, update pans toward focusX/focusY instead of following the player and decrements
     * game.transitionCount once on arrival; cameraSpeed at or below zero jumps in one tick.
     */
    public boolean cameraPending;
    public int cameraSpeed;
    private Vector visibleActors = new Vector();
    private int animTick;
    public int focusX;
    public int focusY;
    /**
     * Distance to the pan target seen on the previous pan step; if a step leaves it unchanged, the
     * camera is stuck against the map edge.
     */
    private int lastDx;
    private int lastDy;
    /**
     * Offsets before the last scroll; paint compares them with the current ones to decide how far
     * to shift the buffer.
     */
    private int prevOffsetX;
    private int prevOffsetY;
    public boolean needsRedraw = true;
    private int frameParity = 0;

    public GameMap(ScriptRunner runner) {
        super(runner);
    }

    /**
     * On activation, the tile animation clock restarts, the next paint rebuilds the whole buffer,
     * and held keys are dropped so they don't carry into the map.
     */
    public final void setActive(boolean active) {
        if(active) {
            this.animTick = 0;
            this.needsRedraw = true;
            TouchControls.clearKeys();
        }

    }

    /**
     * The record is read in a fixed order: event byte, map file byte, cell data, indoor flag, zone
     * table, object row, actor count and actors. The player is added last, at the given tile and
     * facing.
     */
    public final void load(DataInputStream in, int mapId, int playerX, int playerY, int playerFacing) {
        this.mapId = mapId;
        Vector usedImages = new Vector();

        try {
            int eventByte;
            // A zero byte means no tile sheet; any other value is offset by 2000 and recorded as
            // used so it survives the image sync below.
            if((eventByte = in.readUnsignedByte()) > 0) {
                this.eventId = eventByte + 2000;
                usedImages.addElement(new Integer(this.eventId));
            } else {
                this.eventId = 0;
            }

            // The layers come from a separate resource named by the next byte, e.g. a byte of 7
            // opens "/mapdata/" "7.map".
            IoUtil.openResource("/mapdata/", (new StringBuffer()).append(in.readUnsignedByte()).append(".map").toString());
            this.readLayers(IoUtil.currentStream);
            IoUtil.closeResource();
            System.gc();
            this.cellData = IoUtil.readShortRow(in);
            if(this.cellData != null) {
                // Element 0 is skipped and each group of four after it yields three values at its
                // offsets 1..3, e.g. a length of 9 gives two groups reading indices 2,3,4 and
                // 6,7,8.
                this.cellRows = new byte[3][(this.cellData.length - 1) / 4];

                for(int i = 0; i < this.cellRows[0].length; ++i) {
                    this.cellRows[0][i] = (byte)this.cellData[(i << 2) + 2];
                    this.cellRows[1][i] = (byte)this.cellData[(i << 2) + 3];
                    this.cellRows[2][i] = (byte)this.cellData[(i << 2) + 4];
                }
            }

            this.isIndoor = in.readBoolean();
            this.zones = readZoneTable(in);
            this.objectData = IoUtil.readRow(in);
            int count = in.readInt();
            // Two shorts per actor for its start tile.
            this.spawnPoints = new short[count << 1];

            Actor actor;
            for(int i = 0; i < count; ++i) {
                byte actorId = in.readByte();
                String actorName = IoUtil.readString(in);
                short x = in.readShort();
                this.spawnPoints[i << 1] = x;
                short y = in.readShort();
                this.spawnPoints[(i << 1) + 1] = y;
                byte facing = in.readByte();
                byte moveType = in.readByte();
                byte speed = in.readByte();
                byte layer = in.readByte();
                ShapeTable shape = SpriteCache.getObject(IoUtil.readString(in));
                // The text field is parsed as a number and offset by 1000 into the image id, which
                // is also marked as used; a non-numeric value throws and ends the load.
                int spriteId = 1000 + Integer.parseInt(IoUtil.readString(in));
                usedImages.addElement(new Integer(spriteId));
                Mover mover = SpriteCache.getHolder(IoUtil.readString(in));
                RingBuffer path = IoUtil.readParsedRow(in);
                byte flags = in.readByte();
                Object[] extras = IoUtil.readRow(in);
                (actor = new Actor(actorId, actorName, x, y, facing, moveType, speed, layer, shape, spriteId, mover, path, flags, extras)).setMapCell(this.width, this.height, this.flagLayer);
                this.actors.addElement(actor);
            }

            // Player uses the fixed sprite id 1099 while game.waitingSplayer is set, otherwise the
            // game's configured sprite id.
            int playerSprite = this.game.waitingSplayer ? 1099 : this.game.playerSpriteId;
            actor = new Actor(0, ((Unit)this.game.party.elementAt(0)).name, playerX, playerY, (byte)playerFacing, (byte)0, this.game.playerSpeed, (byte)2, SpriteCache.getObject(this.game.playerSpriteName), playerSprite, SpriteCache.getHolder("manual"), (RingBuffer)null, (byte)0, (Object[])null);
            actor.setMapCell(this.width, this.height, this.flagLayer);
            // Player starts hidden; paint shows the footer while the player actor is active and
            // hidden.
            actor.hidden = true;
            this.actors.addElement(actor);
            this.player = actor;
            // Centres the camera on the player at once so the first frame is already in place.
            this.followPlayer();
        } catch(Exception e) {
            ;
        }

        try {
            in.close();
        } catch(IOException e) {
            ;
        }

        System.gc();
        // The delay becomes 16 plus IoUtil.nextRandom(6).
        this.randomizeDelay();
        this.animTick = 0;
        // The buffer is rebuilt in full on the next paint, since the old one holds the previous
        // map.
        this.needsRedraw = true;

        // drop images that the new map no longer uses
        for(int i = 0; i < this.loadedIds.size(); ++i) {
            // The i-- keeps the loop on the element that slid into the removed slot, so no id is
            // skipped.
            if(usedImages.indexOf(this.loadedIds.elementAt(i)) == -1) {
                SpriteCache.removeImage(((Integer)this.loadedIds.elementAt(i)).intValue());
                this.loadedIds.removeElementAt(i--);
            }
        }

        System.gc();

        // Every used image is loaded, and only ids not yet tracked are added, so loadedIds never
        // holds duplicates.
        for(int i = 0; i < usedImages.size(); ++i) {
            Integer imageId = (Integer)usedImages.elementAt(i);
            SpriteCache.loadImage(imageId.intValue());
            if(this.loadedIds.indexOf(imageId) == -1) {
                this.loadedIds.addElement(imageId);
            }
        }

        // The effect layouts are loaded only when the map has cell data; otherwise any held
        // layouts are cleared.
        if(this.cellData != null) {
            IoUtil.openResource("/", "effect.bin");
            SpriteCache.loadLayouts(IoUtil.currentStream);
            IoUtil.closeResource();
        } else {
            SpriteCache.clearLayouts();
        }

        System.gc();
    }

    /**
     * Reads width, height and a version byte, then width*height bytes each for the ground layer,
     * the optional overlay and the flags, then the animation table. A failure stops the read,
     * leaving later layers as they were.
     */
    private void readLayers(DataInputStream in) {
        try {
            this.width = in.readInt();
            this.height = in.readInt();
            this.version = in.readByte();
            int size = this.width * this.height;
            this.groundLayer = new byte[size];
            in.readFully(this.groundLayer, 0, size);
            if(this.version > 2) {
                this.overlayLayer = new byte[size];
                in.readFully(this.overlayLayer, 0, size);
            }

            this.flagLayer = new byte[size];
            in.readFully(this.flagLayer, 0, size);
            byte animCount;
            // With no animations, tileFrames and tileAnim are left untouched.
            if((animCount = in.readByte()) > 0) {
                this.tileFrames.removeAllElements();
                this.tileAnim = new byte[animCount + 1];

                for(int i = 0; i < animCount; ++i) {
                    // The length byte counts tile frames; one more slot is allocated for the
                    // ticks-per-frame value stored first.
                    byte[] frames = new byte[in.readByte() + 1];

                    for(int j = 0; j < frames.length; ++j) {
                        frames[j] = in.readByte();
                    }

                    this.tileFrames.addElement(frames);
                }
            }

            // The stream is closed here, and load then also calls IoUtil.closeResource on it.
            in.close();
        } catch(Exception e) {
            ;
        }

    }

    /**
     * Returns null for a missing or empty string; otherwise one ObjectPair per '$'/'#' row,
     * pairing a point list from the row's first field with a value table from its second.
     */
    private static Object[] readZoneTable(DataInputStream in) {
        String text;
        if((text = IoUtil.readString(in)) != null && text.length() > 0) {
            Object[] rows = IoUtil.parseTable(text, '$', '#');
            Object[] zones = new Object[rows.length];

            for(int i = 0; i < rows.length; ++i) {
                // Each '/'-separated cell gives two comma-separated integers, stored as a short
                // pair.
                Object[] cells = IoUtil.parseTable(((String[])rows[i])[0], '/', ',');
                Object[] points = new Object[cells.length];

                for(int j = 0; j < cells.length; ++j) {
                    String[] cell = (String[])cells[j];
                    short[] point;
                    (point = new short[2])[0] = (short)Integer.parseInt(cell[0]);
                    point[1] = (short)Integer.parseInt(cell[1]);
                    points[j] = point;
                }

                // The value table is kept as IoUtil.parseTable returns it, split on ';' and ' '.
                Object[] values = IoUtil.parseTable(((String[])rows[i])[1], ';', ' ');
                zones[i] = new ObjectPair(points, values);
            }

            return zones;
        } else {
            return null;
        }
    }

    public final void randomizeDelay() {
        this.randomDelay = IoUtil.nextRandom(6) + 16;
    }

    /**
     * An actor already in the list, by Vector.indexOf, is not added again.
     */
    public final void addActor(Actor actor) {
        if(this.actors.indexOf(actor) < 0) {
            this.actors.addElement(actor);
        }

    }

    /**
     * Linear search returning the first actor with the id, or null; the player is id 0.
     */
    public final Actor findActor(int id) {
        for(int i = 0; i < this.actors.size(); ++i) {
            Actor actor;
            if((actor = (Actor)this.actors.elementAt(i)).id == id) {
                return actor;
            }
        }

        return null;
    }

    /**
     * Sets the active flag of every actor; update only moves actors whose flag is set.
     */
    public final void setActorsVisible(boolean visible) {
        for(int i = 0; i < this.actors.size(); ++i) {
            ((Actor)this.actors.elementAt(i)).active = visible;
        }

    }

    /**
     * Shifts the offsets by dx,dy in pixels and clamps them so no gap shows past the map edge,
     * with tiles 16 pixels wide. On a 30-tile-wide map (480 px) and a 176 px screen, offsetX stays
     * in -304..0.
     */
    private void scrollBy(int dx, int dy) {
        int screenWidth = DeviceConfig.boxWidth;
        int screenHeight = DeviceConfig.boxHeight;
        this.prevOffsetX = this.offsetX;
        this.prevOffsetY = this.offsetY;
        int mapWidth;
        // A map no wider than the screen is centred instead, e.g. 10 tiles (160 px) on a 176 px
        // screen gives offsetX 8, whatever dx is.
        if((mapWidth = this.width << 4) <= screenWidth) {
            this.offsetX = (screenWidth - mapWidth) / 2;
        } else {
            this.offsetX += dx;
            if(this.offsetX > 0) {
                this.offsetX = 0;
            }

            if(this.offsetX + mapWidth < screenWidth) {
                this.offsetX = screenWidth - mapWidth;
            }
        }

        int mapHeight;
        if((mapHeight = this.height << 4) <= screenHeight) {
            this.offsetY = (screenHeight - mapHeight) / 2;
        } else {
            this.offsetY += dy;
            if(this.offsetY > 0) {
                this.offsetY = 0;
            }

            if(this.offsetY + mapHeight < screenHeight) {
                this.offsetY = screenHeight - mapHeight;
            }
        }
    }

    /**
     * Computes how far the player sprite is from the screen centre, with fixed pixel corrections
     * of 9 and 16, and scrolls only when the distance is nonzero.
     */
    private void followPlayer() {
        int dx = DeviceConfig.boxWidth / 2 - this.offsetX - this.player.posX - 9;
        int dy = DeviceConfig.boxHeight / 2 - this.offsetY - this.player.posY - 16;
        if(dx != 0 || dy != 0) {
            this.scrollBy(dx, dy);
        }

    }

    /**
     * Runs one tick: tile animations, then the camera, then each actor's step and sprite
     * animation. Actors are processed in list order, and each actor's move decision sees the grid
     * marks left by earlier ones.
     */
    public final void update() {
        if(this.tileAnim != null) {
            for(int i = 0; i < this.tileFrames.size(); ++i) {
                byte[] frames = (byte[])this.tileFrames.elementAt(i);
                // For frames {4, a, b, c} at animTick 9: 9/4 = 2, 2 % 3 = 2, so slot i+1 gets
                // frames[3], which is c.
                this.tileAnim[i + 1] = frames[this.animTick / frames[0] % (frames.length - 1) + 1];
            }
        }

        ++this.animTick;
        if(this.cameraPending) {
            // Distance in pixels from the focus point's screen position to the screen centre; zero
            // on both axes means it is centred.
            int dx = DeviceConfig.boxWidth / 2 - this.offsetX - this.focusX;
            int dy = DeviceConfig.boxHeight / 2 - this.offsetY - this.focusY;
            boolean arrived;
            if(this.cameraSpeed > 0) {
                // stop once the target is reached or the camera no longer moves (clamped at the map edge)
                if(this.lastDx == dx && this.lastDy == dy || dx == 0 && dy == 0) {
                    arrived = true;
                } else {
                    int moveX;
                    int moveY;
                    // The larger axis is capped at cameraSpeed and the other scaled in proportion,
                    // e.g. dx 40, dy 20, speed 4 gives moveX 4 and moveY 20*4/40 = 2.
                    if(Math.abs(dx) >= Math.abs(dy)) {
                        moveX = Math.abs(dx) > this.cameraSpeed ? IoUtil.signum(dx) * this.cameraSpeed : dx;
                        moveY = dy * moveX / dx;
                    } else {
                        moveY = Math.abs(dy) > this.cameraSpeed ? IoUtil.signum(dy) * this.cameraSpeed : dy;
                        moveX = dx * moveY / dy;
                    }

                    this.scrollBy(moveX, moveY);
                    this.lastDx = dx;
                    this.lastDy = dy;
                    arrived = false;
                }
            } else {
                // No speed set: jump straight to the target and finish in this tick.
                this.scrollBy(dx, dy);
                arrived = true;
            }

            if(arrived) {
                this.cameraPending = false;
                --this.game.transitionCount;
            }
        } else if(this.player != null) {
            this.followPlayer();
        }

        for(int i = 0; i < this.actors.size(); ++i) {
            Actor actor = (Actor)this.actors.elementAt(i);
            step: {
                // Actors without a Mover or with active false are not moved, but their sprite
                // animation still advances below.
                if(actor.active && actor.map != null) {
                    Mover mover = actor.map;
                    // A step ends when waitTicks drops below zero; the Mover is then told the
                    // actor has left its step.
                    if(actor.moving && --actor.waitTicks < 0) {
                        actor.moving = false;
                        mover.onExit(actor);
                    }

                    if(!actor.moving) {
                        // A pending reset takes this tick: the move direction is queued as the
                        // next facing, the saved facing is shown, and the actor's script is
                        // queued. No step starts until the next tick.
                        if(actor.resetPending) {
                            actor.queuedFacing = actor.moveDir;
                            actor.setFacing(actor.restoreFacing);
                            mover.owner.queueScript(actor.attributes, false);
                            actor.resetPending = false;
                            break step;
                        }

                        if(actor.queuedFacing != -1) {
                            actor.setFacing(actor.queuedFacing);
                            actor.queuedFacing = -1;
                        }

                        actor.stepY = 0;
                        actor.stepX = 0;
                        mover.tileCode = -1;
                        // With no steps left, the Mover may queue new ones through onEnter before
                        // the check below.
                        if(actor.moveState <= 0) {
                            mover.onEnter(actor);
                            mover.blocked = false;
                        }

                        if(actor.moveState > 0) {
                            actor.moving = true;
                            // Step length is 16 px: at speed 2, waitTicks is 7, and the actor
                            // moves 2 px in this tick and the next seven, 8 ticks in all.
                            actor.waitTicks = (short)(16 / actor.speed - 1);
                            switch(actor.moveDir) {
                                case 0:
                                    // A step is taken only when isBlocked returns true for the
                                    // target cell; then the tile moves at once and the pixel
                                    // position follows over the step's ticks.
                                    if(mover.isBlocked(actor, actor.tileX, actor.tileY - 1)) {
                                        --actor.tileY;
                                        actor.stepY = (short)(-actor.speed);
                                    }
                                    break;
                                case 1:
                                    if(mover.isBlocked(actor, actor.tileX + 1, actor.tileY)) {
                                        ++actor.tileX;
                                        actor.stepX = (short)actor.speed;
                                    }
                                    break;
                                case 2:
                                    if(mover.isBlocked(actor, actor.tileX, actor.tileY + 1)) {
                                        ++actor.tileY;
                                        actor.stepY = (short)actor.speed;
                                    }
                                    break;
                                case 3:
                                    if(mover.isBlocked(actor, actor.tileX - 1, actor.tileY)) {
                                        --actor.tileX;
                                        actor.stepX = (short)(-actor.speed);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // With no movement, a direction of 4 or more, or a false result from
                            // interact, uses up one queued step; a true result keeps the count for
                            // another try.
                            if(actor.stepX == 0 && actor.stepY == 0) {
                                if(actor.moveDir >= 4 || !mover.interact(actor, mover.tileCode)) {
                                    --actor.moveState;
                                }
                            } else {
                                // move the actor's marker in the cell grid, restoring what was under it
                                actor.mapData[actor.lastTileY * actor.mapX + actor.lastTileX] = (byte)actor.tileUnder;
                                actor.tileUnder = (short)actor.mapData[actor.tileY * actor.mapX + actor.tileX];
                                actor.mapData[actor.tileY * actor.mapX + actor.tileX] = (byte)(actor.id + 10);
                                actor.lastTileX = actor.tileX;
                                actor.lastTileY = actor.tileY;
                                --actor.moveState;
                            }
                        }
                    }

                    // While the Mover is blocked, holding the key that matches the move direction
                    // (codes 2, 5, 3, 4 for directions 0 to 3) sets autoMove.
                    if(mover.blocked) {
                        if(!actor.autoMove) {
                            byte key = TouchControls.firstDownKey();
                            switch(actor.moveDir) {
                                case 0:
                                    if(key == 2) {
                                        actor.autoMove = true;
                                    }
                                    break;
                                case 1:
                                    if(key == 5) {
                                        actor.autoMove = true;
                                    }
                                    break;
                                case 2:
                                    if(key == 3) {
                                        actor.autoMove = true;
                                    }
                                    break;
                                case 3:
                                    if(key == 4) {
                                        actor.autoMove = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // When not blocked, the Mover becomes blocked as soon as no key is held.
                        mover.blocked = TouchControls.firstDownKey() < 0;
                    }

                    if(actor.stepX != 0 || actor.stepY != 0) {
                        actor.posX += actor.stepX;
                        actor.posY += actor.stepY;
                    }
                }
            }

            if(actor.shape != null) {
                short[] frameInfo;
                // Only a shape with more than one frame animates, once every animPeriod ticks;
                // frameInfo[2] is the frame count.
                if((frameInfo = (short[])actor.shape.shapes.get(actor.shapeName)) != null && frameInfo[2] > 1 && ++actor.animTick >= actor.animPeriod) {
                    actor.animTick = 0;
                    actor.animFrame += actor.animDir;
                    if(frameInfo[4] != 0) {
                        // ping-pong animation
                        if(actor.animFrame >= frameInfo[2] - 1) {
                            actor.animFrame = (byte)(frameInfo[2] - 1);
                            actor.animDir = -1;
                        }

                        if(actor.animFrame > 0) {
                            // Still moving backwards: skip the direction reset below so the frame
                            // keeps falling until it reaches 0.
                            continue;
                        }

                        actor.animFrame = 0;
                    } else if(actor.animFrame >= frameInfo[2]) {
                        actor.animFrame = 0;
                    }

                    actor.animDir = 1;
                }
            }
        }

    }

    /**
     * Draws in layers: tiles or a full-screen image, markers of layer 50 or below, visible actors
     * in depth order, markers above 50, then an optional status label and the footer.
     */
    public final void paint(Graphics g) {
        int screenWidth = DeviceConfig.boxWidth;
        int screenHeight = DeviceConfig.boxHeight;
        int parity = (this.frameParity + 1) % 2;
        // Without a full-screen image, tiles come from the offscreen buffer; a map with eventId 0
        // only blits the buffer as it stands.
        if(this.game.imageSprite == null) {
            SpriteSheet tiles;
            if(this.eventId != 0 && (tiles = SpriteCache.loadImage(this.eventId)) != null) {
                int startCol;
                // First visible column, e.g. offsetX -64 gives 4; a positive offset (centred map)
                // clamps to 0.
                if((startCol = (0 - this.offsetX) / 16) < 0) {
                    startCol = 0;
                }

                int endCol;
                // Note that width - startCol << 4 is (width - startCol) * 16. With width 30,
                // startCol 4 and a 176 px screen, (416-176)/16 = 15, so endCol = 30-15+1 = 16.
                if((endCol = this.width - ((this.width - startCol << 4) - screenWidth) / 16 + 1) > this.width) {
                    endCol = this.width;
                }

                int startRow;
                if((startRow = (0 - this.offsetY) / 16) < 0) {
                    startRow = 0;
                }

                int endRow;
                if((endRow = this.height - ((this.height - startRow << 4) - screenHeight) / 16 + 1) > this.height) {
                    endRow = this.height;
                }

                // A jump of more than one tile cannot be covered by the two-strip update, so the
                // whole buffer is rebuilt.
                if(Math.abs(this.prevOffsetX - this.offsetX) > 16 || Math.abs(this.prevOffsetY - this.offsetY) > 16) {
                    this.needsRedraw = true;
                }

                if(this.needsRedraw) {
                    Renderer.clearOffscreen();
                    Renderer.drawTileMap(tiles, this.groundLayer, this.offsetX, this.offsetY, this.width, startCol, startRow, endCol, endRow);
                    if(this.overlayLayer != null) {
                        Renderer.drawTileMap(tiles, this.overlayLayer, this.offsetX, this.offsetY, this.width, startCol, startRow, endCol, endRow);
                    }

                    this.needsRedraw = false;
                } else {
                    // shift the buffer and draw only the newly exposed strips
                    int dx = this.offsetX - this.prevOffsetX;
                    int dy = this.offsetY - this.prevOffsetY;
                    // A negative dx moves the map left, so fresh columns show at the right edge
                    // (endCol-1, endCol-2); a positive dx exposes the left edge, and the same
                    // holds for rows.
                    Renderer.scroll(dx, dy);
                    if(dx < 0) {
                        Renderer.drawTileStrip(tiles, false, this.groundLayer, this.offsetX, this.offsetY, this.width, startRow, endRow, endCol - 1);
                        Renderer.drawTileStrip(tiles, false, this.groundLayer, this.offsetX, this.offsetY, this.width, startRow, endRow, endCol - 2);
                        if(this.overlayLayer != null) {
                            Renderer.drawTileStrip(tiles, false, this.overlayLayer, this.offsetX, this.offsetY, this.width, startRow, endRow, endCol - 1);
                            Renderer.drawTileStrip(tiles, false, this.overlayLayer, this.offsetX, this.offsetY, this.width, startRow, endRow, endCol - 2);
                        }
                    }

                    if(dx > 0) {
                        Renderer.drawTileStrip(tiles, false, this.groundLayer, this.offsetX, this.offsetY, this.width, startRow, endRow, startCol);
                        Renderer.drawTileStrip(tiles, false, this.groundLayer, this.offsetX, this.offsetY, this.width, startRow, endRow, startCol + 1);
                        if(this.overlayLayer != null) {
                            Renderer.drawTileStrip(tiles, false, this.overlayLayer, this.offsetX, this.offsetY, this.width, startRow, endRow, startCol);
                            Renderer.drawTileStrip(tiles, false, this.overlayLayer, this.offsetX, this.offsetY, this.width, startRow, endRow, startCol + 1);
                        }
                    }

                    if(dy < 0) {
                        Renderer.drawTileStrip(tiles, true, this.groundLayer, this.offsetX, this.offsetY, this.width, startCol, endCol, endRow - 1);
                        Renderer.drawTileStrip(tiles, true, this.groundLayer, this.offsetX, this.offsetY, this.width, startCol, endCol, endRow - 2);
                        if(this.overlayLayer != null) {
                            Renderer.drawTileStrip(tiles, true, this.overlayLayer, this.offsetX, this.offsetY, this.width, startCol, endCol, endRow - 1);
                            Renderer.drawTileStrip(tiles, true, this.overlayLayer, this.offsetX, this.offsetY, this.width, startCol, endCol, endRow - 2);
                        }
                    }

                    if(dy > 0) {
                        Renderer.drawTileStrip(tiles, true, this.groundLayer, this.offsetX, this.offsetY, this.width, startCol, endCol, startRow);
                        Renderer.drawTileStrip(tiles, true, this.groundLayer, this.offsetX, this.offsetY, this.width, startCol, endCol, startRow + 1);
                        if(this.overlayLayer != null) {
                            Renderer.drawTileStrip(tiles, true, this.overlayLayer, this.offsetX, this.offsetY, this.width, startCol, endCol, startRow);
                            Renderer.drawTileStrip(tiles, true, this.overlayLayer, this.offsetX, this.offsetY, this.width, startCol, endCol, startRow + 1);
                        }
                    }
                }

                // Animated cells are drawn over the buffer every frame, since the strip and full
                // redraws don't track their changing frames.
                for(int i = 0; this.tileAnim != null && i < this.groundLayer.length; ++i) {
                    if(this.groundLayer[i] < 0) {
                        Renderer.drawSprite(this.eventId, this.offsetX + (i % this.width << 4), this.offsetY + (i / this.width << 4), this.tileAnim[-this.groundLayer[i]]);
                    }
                }

                // Stored only after a tile pass, so the next frame scrolls by the full change
                // since the last time the buffer was updated.
                this.prevOffsetX = this.offsetX;
                this.prevOffsetY = this.offsetY;
            }

            Renderer.drawOffscreenWrapped(g, 0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
            this.frameParity = parity;
        } else {
            // With a full-screen image, the screen is cleared to black and the image drawn at the
            // map offsets; the tile buffer is neither drawn nor updated.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.game.imageSprite.draw(g, this.offsetX, this.offsetY);
        }

        // markers are stored as groups of four: layer, image, column, row
        Vector markers = this.game.markers;
        // Markers cycle through frames 0..2, advancing every 3 ticks of animTick.
        int markerFrame = this.animTick / 3 % 3;
        for(int i = 0; i < markers.size(); i += 4) {
            if(((Integer)markers.elementAt(i)).intValue() <= 50) {
                int imageId = ((Integer)markers.elementAt(i + 1)).intValue();
                int col = ((Integer)markers.elementAt(i + 2)).intValue();
                int row = ((Integer)markers.elementAt(i + 3)).intValue();
                // Marker images use their id plus 3000; each is drawn bottom-aligned to its cell
                // and centred across its 16 px width.
                SpriteSheet sprite = SpriteCache.loadImage(imageId + 3000);
                sprite.drawFrame(g, markerFrame, this.offsetX + (col << 4) - (sprite.getCellWidth() - 16) / 2, this.offsetY + (row << 4) + 16 - sprite.getCellHeight());
            }
        }

        // Rebuilt every frame; it holds only actors whose sprite box overlaps the screen.
        this.visibleActors.removeAllElements();

        for(int i = 0; i < this.actors.size(); ++i) {
            Actor actor = (Actor)this.actors.elementAt(i);
            SpriteSheet sprite = SpriteCache.loadImage(actor.spriteId);
            int spriteWidth = sprite.getCellWidth();
            int spriteHeight = sprite.getCellHeight();
            int x = this.offsetX + actor.posX + actor.drawOffsetX - (spriteWidth - 16) / 2;
            int y = this.offsetY + actor.posY + actor.drawOffsetY - spriteHeight + 16;
            // Off-screen actors are culled by their sprite box, so a tall sprite stays drawn while
            // any part of it is visible.
            if(x > -spriteWidth && x < screenWidth && y > -spriteHeight && y < screenHeight) {
                // ground actors are ordered by row, top-layer actors come after them ordered by column
                int index;
                Actor other;
                // The scan passes every actor that should draw earlier, so equal keys keep list
                // order and the new actor goes after them.
                for(index = 0; index < this.visibleActors.size() && ((other = (Actor)this.visibleActors.elementAt(index)).topLayer || actor.topLayer || other.posY <= actor.posY) && (!other.topLayer || !actor.topLayer || other.posX <= actor.posX) && (!other.topLayer || actor.topLayer); ++index) {
                }

                this.visibleActors.insertElementAt(actor, index);
            }
        }

        for(int i = 0; i < this.visibleActors.size(); ++i) {
            Actor actor = (Actor)this.visibleActors.elementAt(i);
            if(actor.enabled && actor.shape != null) {
                ShapeTable shape = actor.shape;
                int x = this.offsetX + actor.posX + actor.drawOffsetX;
                int y = this.offsetY + actor.posY + actor.drawOffsetY;
                short[] frameInfo = (short[])shape.shapes.get(actor.shapeName);
                SpriteSheet sprite = SpriteCache.loadImage(actor.spriteId);
                if(frameInfo != null && sprite != null) {
                    int frame;
                    // Layout "1*1*1" takes its frame from animPeriod-1; every other layout draws
                    // frameInfo[3], the first frame, plus the current animation frame.
                    if(shape.layoutName.equals("1*1*1")) {
                        frame = actor.animPeriod - 1;
                    } else {
                        frame = frameInfo[3] + actor.animFrame;
                    }

                    sprite.drawFrame(g, frame, x - (sprite.getCellWidth() - 16) / 2, y - sprite.getCellHeight() + 16);
                    // at random intervals an extra frame is drawn on top
                    if(shape.layoutName.equals("4*2*3") && actor.effectTimer == 0 && ++shape.shapeCount > IoUtil.randomRange(60, 120)) {
                        shape.shapeCount = 0;
                        sprite.drawFrame(g, frameInfo[3] + 2, x - (sprite.getCellWidth() - 16) / 2, y - sprite.getCellHeight() + 16);
                    }
                }
            }
        }

        for(int i = 0; i < markers.size(); i += 4) {
            // Markers above layer 50 are drawn after the actors, so they cover them.
            if(((Integer)markers.elementAt(i)).intValue() > 50) {
                int imageId = ((Integer)markers.elementAt(i + 1)).intValue();
                int col = ((Integer)markers.elementAt(i + 2)).intValue();
                int row = ((Integer)markers.elementAt(i + 3)).intValue();
                SpriteSheet sprite = SpriteCache.loadImage(imageId + 3000);
                sprite.drawFrame(g, markerFrame, this.offsetX + (col << 4) - (sprite.getCellWidth() - 16) / 2, this.offsetY + (row << 4) + 16 - sprite.getCellHeight());
            }
        }

        // The label is drawn only while the field is open and game.waitingSplayer is set.
        if(this.game.fieldOpen && this.game.waitingSplayer) {
            g.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
            g.setColor(2281215);
            Renderer.drawShadowedString(g, "不遇敌状态中", 1, 1, false);
            g.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
        }

        Actor playerActor;
        // The footer is drawn only while player id 0 exists, is active and is hidden.
        if((playerActor = this.findActor(0)) != null && playerActor.active && playerActor.hidden) {
            Renderer.drawFooter(g);
        }

    }
}
