package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class WalkTest {
    @Test
    public void arrowsStepOneCellWallsStopCameraFollowsWellTurns() throws Exception {
        newGame();
        int offsetX = getInt("S.sceneMap.offsetX");
        // He starts at cell 7,15, so this is one step right. The camera shifts 16 px, one cell.
        keyUntil(RIGHT, "S.sceneMap.player.tileX", 8);
        frames(10);
        assertEquals(8, getInt("S.sceneMap.player.tileX"));
        assertEquals(15, getInt("S.sceneMap.player.tileY"));
        assertEquals(1, getInt("S.sceneMap.player.facing"));
        assertEquals("the camera keeps the player in the middle", offsetX - 16, getInt("S.sceneMap.offsetX"));
        // Five DOWNs from row 15 stop at row 18, because row 19 is wall.
        for (int i = 0; i < 5; i++) key(DOWN);
        frames(10);
        assertEquals("the wall row stops him", 18, getInt("S.sceneMap.player.tileY"));
        assertEquals(2, getInt("S.sceneMap.player.facing"));
        byte[] cells = (byte[]) get("S.sceneMap.flagLayer");
        // flagLayer is row-major and 20 cells wide: 18 * 20 + 8 = 368.
        assertEquals("his marker stands in the cell grid", 10, cells[18 * 20 + 8]);
        assertEquals("the cell he left is free again", 0, cells[15 * 20 + 8]);
        java.util.Set<Byte> seen = new java.util.HashSet<>();
        // Samples tile 1's frame over 20 frames; it must show both 2 and 7.
        for (int i = 0; i < 20; i++, frames(1)) seen.add(((byte[]) get("S.sceneMap.tileAnim"))[1]);
        assertEquals("the well's tile turns between its two frames", new java.util.HashSet<>(java.util.Arrays.asList((byte) 2, (byte) 7)), seen);
    }
}
