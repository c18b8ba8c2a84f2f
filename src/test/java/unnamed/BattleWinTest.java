package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.BattleTest.*;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class BattleWinTest {
    @Test
    public void bossFightByKeysWonWithFireGivesMoneyDropsExperienceAndSkills() throws Exception {
        newGame();
        walkToBoss();
        // Read before the fight so the checks below measure only the gains.
        int money = getInt("S.money");
        int ethers = getInt("SpriteCache.items[2].count");
        fight(true);
        waitFor("S.currentStage", 4, 5000);
        // Lets the post-fight script hand out its rewards.
        settle(15000);
        assertEquals("the script reads result = 1", 1, getInt("S.fightStatus"));
        assertEquals("the fox's 100, then the script's reward of 500", money + 600, getInt("S.money"));
        assertEquals("the fox's drop", ethers + 1, getInt("SpriteCache.items[2].count"));
        // stats[0][0] is the level.
        assertEquals("level 2 from the fox's 60 points, 3 from the script's levelup", 3, ((int[]) get("S.party[0].stats[0]"))[0]);
        assertEquals("林风 learnt the heal at level 2", 21, getInt("S.party[0].abilities[1]"));
        assertEquals("苏雪 learnt the fireball", 20, getInt("S.party[1].abilities[1]"));
    }
}
