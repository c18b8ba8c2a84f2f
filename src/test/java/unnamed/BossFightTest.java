package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class BossFightTest {
    @Test
    public void theFoxCellOpensTheBossBattle() throws Exception {
        newGame();
        script("scene 1 7 4 0");
        waitFor("S.fieldOpen", true, 5000);
        settle(5000);
        set("GameCanvas.instance.scene.noFight", true);
        key(UP);
        waitFor("S.dialog.active", true, 3000);
        waitFor("S.dialog.typing", false, 3000);
        key(FIRE);
        waitFor("S.currentStage", 3, 5000);
        assertEquals(0, getInt("S.fightId"));
        assertEquals(1, getInt("S.battleType"));
        assertEquals("the party, then the fox", 3, getInt("S.battleScreen.units.size"));
        assertEquals("妖狐", get("S.battleScreen.units.items[2].name"));
    }
}
