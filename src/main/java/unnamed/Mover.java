/*
 * Places actors on a byte tile map of 16-pixel cells: spawn marks an actor's cell with id + 10,
 * and isBlocked reads a cell and, when it holds such a marker, leaves the code in tileCode.
 * onEnter, interact and onExit are empty hooks that subclasses can override.
 */
package unnamed;

public class Mover {
    public ScriptRunner owner;
    public int tileCode;
    public boolean blocked;

    public Mover(ScriptRunner engine) {
        owner = engine;
    }

    public boolean spawn(Actor sprite) {
        // Pixel positions become tile indices by integer division, so posX 40 gives tile 2. The
        // cell's old value is kept in tileUnder before the marker overwrites it.
        sprite.tileX = (short) (sprite.posX / 16);
        sprite.tileY = (short) (sprite.posY / 16);
        sprite.lastTileX = sprite.tileX;
        sprite.lastTileY = sprite.tileY;
        sprite.startX = sprite.tileX;
        sprite.startY = sprite.tileY;
        sprite.moving = false;
        sprite.queuedFacing = -1;
        sprite.tileUnder = (short) sprite.mapData[sprite.lastTileY * sprite.mapX + sprite.lastTileX];
        sprite.mapData[sprite.lastTileY * sprite.mapX + sprite.lastTileX] = (byte) (sprite.id + 10);
        return false;
    }

    /**
     * Returns false outside the map, true for free actors and for cells below 7, and otherwise
     * false with tileCode set to the cell minus 10, so a cell of 13 gives 3.
     */
    public final boolean isBlocked(Actor sprite, int x, int y) {
        if (x < 0 || x >= sprite.mapX || y < 0 || y >= sprite.mapY) return false;
        if (sprite.free) return true;
        int idx = y * sprite.mapX + x;
        if (sprite.mapData[idx] < 7) return true;
        tileCode = sprite.mapData[idx] - 10;
        return false;
    }

    public void onEnter(Actor sprite) {
    }

    public boolean interact(Actor sprite, int keyPress) {
        return false;
    }

    public void onExit(Actor sprite) {
    }
}
