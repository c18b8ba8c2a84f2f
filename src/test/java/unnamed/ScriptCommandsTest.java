package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The crow's cutscene (event 1, a zone cell in the village) uses the map, camera, sprite, overlay and sound commands. */
public class ScriptCommandsTest {
    @Test
    public void theCrowCutsceneRunsEveryCommandInTurn() throws Exception {
        newGame();
        // Element 0 of stat 3; spro later takes 5 from it.
        int hp = ((int[]) get("S.party[0].stats[3]"))[0];
        int water = getInt("SpriteCache.items[2].count");
        // From (13, 9), DOWN sets off event 1.
        script("msprite 0 13 9 2");
        settle(3000);
        key(DOWN);
        // Most effects are brief, so every frame is polled and each command seen at least once is
        // recorded by name.
        Set<String> seen = new HashSet<>();
        // A 25-second cap; the loop ends early once flag 1 is set, the crow is gone, the queue is
        // empty and no transition runs.
        long end = System.currentTimeMillis() + 25000;
        while (System.currentTimeMillis() < end) {
            Object crow = call("S.sceneMap", "findActor", 5);
            if (crow != null) {
                seen.add("csprite");
                // scenter on the crow makes it the player; scenter 0 later points the player back
                // at actor 0.
                if (crow == get("S.sceneMap.player")) seen.add("scenter");
                if ("灵鸦".equals(get("S.sceneMap.actors[5].label"))) seen.add("setname");
                if (getInt("S.sceneMap.actors[5].tileY") == 8) seen.add("serial ymoveto");
                if (!(Boolean) get("S.sceneMap.actors[5].enabled")) seen.add("show 0");
                if ((Boolean) get("S.sceneMap.actors[5].idle")) seen.add("serial over");
            }
            if ((Boolean) get("ScreenOverlay.pulsing")) seen.add("film");
            if ((Boolean) get("S.sceneMap.cameraPending")) seen.add("pcenter");
            if (((java.util.Vector) get("S.markers")).size() == 4) seen.add("mark");
            if (get("S.messageLines") != null) seen.add("text");
            if (getInt("ScreenOverlay.fadeTicks") > 0) seen.add("flash");
            if (getInt("ScreenOverlay.textFrames") > 0 && getInt("ScreenOverlay.iconId") == 1050) seen.add("black+image");
            if (get("S.imageSprite") != null) seen.add("imagemap");
            if (getInt("ScreenOverlay.wipeOffset") > 0) seen.add("fadeout");
            if ((Boolean) get("S.dialog.active")) {
                // Dialog lines are recorded as text, so the two crow lines are checked alongside
                // the command names.
                seen.add(String.valueOf(get("S.dialog.text")));
                if (getInt("S.dialog.slotIcons[0]") == 1) seen.add("emotion");
                // FIRE is pressed only once the text has finished typing.
                if (!(Boolean) get("S.dialog.typing")) key(FIRE);
            }
            if ((Boolean) call("SpriteCache", "isFlagSet", 1) && crow == null && getInt("S.scriptQueue.size") == 0
                    && getInt("S.transitionCount") == 0) break;
            frames(1);
        }
        for (String s : new String[] {"csprite", "scenter", "setname", "serial ymoveto", "serial over", "show 0", "film", "mark",
                "text", "black+image", "imagemap", "fadeout", "emotion", "(灵鸦：)嘎——！", "灵鸦：北边林中有妖气，快去！"}) {
            assertTrue(s + " in " + seen, seen.contains(s));
        }
        // 13 * 16 + 9 = 217.
        assertEquals("pcenter", 13 * 16 + 9, getInt("S.sceneMap.focusX"));
        assertEquals("flash", 255, getInt("ScreenOverlay.fadeRed"));
        assertNull("dsprite", call("S.sceneMap", "findActor", 5));
        assertEquals("the crow's serial trigger gave water", water + 1, getInt("SpriteCache.items[2].count"));
        assertEquals("spro", hp - 5, ((int[]) get("S.party[0].stats[3]"))[0]);
        assertEquals("film 0", false, get("ScreenOverlay.pulsing"));
        assertEquals("scenter 0", get("S.sceneMap.player"), call("S.sceneMap", "findActor", 0));
        assertEquals("in", 0, getInt("ScreenOverlay.wipeOffset"));
        assertNull("text", get("S.messageLines"));
        assertNull("imagemap", get("S.imageSprite"));
        assertEquals("mark 1 removed", 0, ((java.util.Vector) get("S.markers")).size());
        // dserial clears the crow's serial entry.
        assertEquals("dserial", null, ((Object[]) get("S.actionArgs"))[1]);
        assertEquals("csound", 50, getInt("SoundManager.volume"));
        assertEquals("ssound then psound", "1.mid", get("SoundManager.currentMusic"));
    }
}
