package unnamed;

public class Mover {
    public ScriptRunner owner;
    public int tileCode;
    public boolean blocked;

    public Mover(ScriptRunner engine) {
        owner = engine;
    }

    public boolean spawn(Actor sprite) {
        sprite.cellX = (short) (sprite.posX / 16);
        sprite.cellY = (short) (sprite.posY / 16);
        sprite.curX = sprite.cellX;
        sprite.curY = sprite.cellY;
        sprite.startX = sprite.cellX;
        sprite.startY = sprite.cellY;
        sprite.pending = false;
        sprite.prevIndex = -1;
        sprite.savedTile = (short) sprite.mapData[sprite.curY * sprite.mapX + sprite.curX];
        sprite.mapData[sprite.curY * sprite.mapX + sprite.curX] = (byte) (sprite.id + 10);
        return false;
    }

    public final boolean isBlocked(Actor sprite, int x, int y) {
        if (x < 0 || x >= sprite.mapX || y < 0 || y >= sprite.mapY) return false;
        if (sprite.flagL) return true;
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
