/*
 * Runs the game from a queue of string-array commands and hosts the six screen panels. The
 * constructor reads stored scores, builds the panels and queues "init". Each update tick then
 * counts down any delay and advances the multi-step prompt sequence started by startSequence. When
 * nothing blocks, runScript takes commands off the queue. It evaluates "if" blocks through
 * evaluateCondition and operandValue, and hands each keyword to party, map, actor, sound, overlay
 * and stage helpers. State shared across calls includes the queue, the ten actionArgs slots that
 * some commands fill and others read, and the transitionCount/blockCount counters that blocking
 * commands raise.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScriptRunner {

    public GameCanvas host;
    public Vector party = new Vector();
    public Vector reserveParty = new Vector();
    public int playerSpriteId;
    /**
     * Starts as one of the five shape keys that "init" registers; "sanimation" replaces it with
     * the shape name it applies to actor 0.
     */
    public String playerSpriteName = "4*2*3";
    /**
     * Written only by "cspeed" when it targets actor 0; it keeps the speed level, not the
     * Constants.moveSpeeds value.
     */
    public byte playerSpeed = 2;
    public int money;
    /**
     * NamedValue entries that addMission keeps ordered by descending value; "smission" rewrites
     * their extra field.
     */
    public Vector scheduledMissions = new Vector();
    /**
     * Flat list of four Integers per marker; the second Integer plus 3000 is the image id freed
     * when the marker or the scene goes away.
     */
    public Vector markers = new Vector();
    /**
     * Set by the "random" command and read back by the "random" condition operand.
     */
    public int randomValue;
    public boolean noFight;
    public boolean fieldOpen;
    /**
     * While true, randomEncounter does nothing; "nfopen 0" clears it and queues a deferred
     * "splayer" ahead of other commands.
     */
    public boolean waitingSplayer = false;
    public int stageId;
    public int scrollX;
    public int scrollY;
    public int scrollFlags;
    public int sceneLevel;
    /**
     * Read by the "choice" operand and by prompt-sequence states 3 and 5, where 0 lets the
     * sequence continue.
     */
    public int choice;
    /**
     * Exposed to conditions as the "result" operand.
     */
    public int fightStatus;
    public int fightId;
    public int battleType;
    public GameMap sceneMap;
    /**
     * Cleared before each runScript call from update, so applyEffect acts at most once per such
     * call.
     */
    private boolean eventFired;
    /**
     * Ten scratch slots: "caction"/"cserial" fill them, "saction"/"sserial"/createSprite read
     * them, "dserial" empties them all, and scene and stage changes clear slot 0.
     */
    private Object[] actionArgs;
    private RingBuffer scriptQueue = new RingBuffer(300);
    /**
     * Set by runScript whenever it reaches a command other than "end" or a false "if"; checkAction
     * reports it.
     */
    private boolean stepped;
    /**
     * Reused wrapper that lets one String[] command go through queueScript's list path; its
     * contents are enqueued before queueScript returns.
     */
    private Object[] singleArgs = new Object[1];

    private ScreenHolder introScreen;
    private GameScreen gameScreen;
    private BattleScreen battleScreen;
    private ShopPanel shopPanel;
    private MiniGame miniGame;
    /**
     * Indexed by stage id in switchStage: 0 intro, 1 game screen, 2 shop, 3 battle, 4 scene map, 5
     * mini game. "shop", "fight" and "mini" switch to 2, 3 and 5.
     */
    private Panel[] panels;
    /**
     * Stays -1 until the first switchStage, which then skips deactivating a previous panel.
     */
    public int currentStage = -1;
    /**
     * While above zero, update sets textShown and so holds the script; "black", "fadeout",
     * "fadein", centerOn and startSequence raise it.
     */
    public int transitionCount;
    private ExpressionParser expressionParser;
    /**
     * Holds the whole "text" command, so element 0 is the keyword and lines start at index 1.
     */
    private String[] messageLines;
    /**
     * Pixel width of the widest message line, used by paint to centre every line on the same left
     * edge.
     */
    private int messageWidth;
    /**
     * Image id (2000 plus the script argument) of the picture loaded by "imagemap", kept so it can
     * be removed later.
     */
    private int imageMapId = -1;
    public SpriteSheet imageSprite = null;
    public String soundName = null;
    public int soundVolume = 0;
    private boolean pendingFade = false;
    private PopupDialog dialog;
    private int mapIndex = -1;
    private boolean sceneLocked = false;
    /**
     * Current step of the prompt sequence; 0 means idle, and any value outside 1..7 finishes it on
     * the next inactive-dialog tick.
     */
    private int fightState = 0;
    /**
     * Which sequence is running; each state's switch branches on it (values 0, 1, 4, 5 and 9 are
     * handled).
     */
    private int fightSub = -1;
    /**
     * Numbers passed to startSequence; index 0 is a flag index, later entries depend on the
     * sequence.
     */
    private int[] fightArgs = null;
    public boolean shopBusy = false;
    public int verifyScore;
    public int lastScore;
    /**
     * Loaded once from the "limit" record; checkPayment compares it with
     * GameDataLoader.versionCode.
     */
    private static int limit;
    /**
     * Counted down once per update; script commands run only when it is 0.
     */
    private int delayTicks;
    /**
     * Raised with transitionCount by blocking commands; while above zero update hides the map's
     * actors.
     */
    public int blockCount;
    /**
     * Remembers that actors are currently hidden, so update switches visibility only on the edges
     * of blockCount.
     */
    private boolean sceneChanging;
    /**
     * Recomputed at the top of every update and set again by showDialog; when true, no commands
     * run that tick.
     */
    private boolean textShown;
    /**
     * Loaded by "init" from the "first" record, with a stored 9999 replaced by 1.
     */
    private int firstVisit;
    private boolean canCommit;
    private int counter;

    /**
     * Order matters here: the offscreen buffer and stored records come first. Next the handlers
     * are registered and the panels built. Only then is "init" queued, so the first update runs it
     * against fully built panels.
     */
    public ScriptRunner(GameCanvas gamecanvas) {
        this.expressionParser = new ExpressionParser(this);
        this.messageLines = null;
        this.messageWidth = 0;
        this.pendingFade = false;
        this.mapIndex = -1;
        this.sceneLocked = false;
        this.fightState = 0;
        this.fightSub = -1;
        this.fightArgs = null;
        this.shopBusy = false;
        this.delayTicks = 0;
        this.blockCount = 0;
        this.sceneChanging = false;
        this.textShown = false;
        this.firstVisit = 1;
        this.canCommit = true;
        this.counter = 0;
        // Ten slots; a script slot index of 10 or more fails with an array index exception.
        this.actionArgs = new Object[10];
        this.host = gamecanvas;
        Renderer.createOffscreen();
        int j;
        IoUtil.loadRecordString("member");
        // A stored 9999 is replaced by 0 for each of the three score records.
        if ((j = IoUtil.loadRecordInt("verify")) == 9999)
            this.verifyScore = 0;
        else
            this.verifyScore = j;
        if ((j = IoUtil.loadRecordInt("last")) == 9999)
            this.lastScore = 0;
        else
            this.lastScore = j;
        if ((j = IoUtil.loadRecordInt("limit")) == 9999)
            ScriptRunner.limit = 0;
        else
            ScriptRunner.limit = j;
        // Holds the host in busy state 1 for the whole setup; it drops back to 0 at the end.
        setBusy(true);
        SaveSlots.setHandler(this);
        ScreenOverlay.setGame(this);
        this.dialog = new PopupDialog(this);
        this.introScreen = new ScreenHolder(this);
        this.gameScreen = new GameScreen(this);
        this.shopPanel = new ShopPanel(this);
        this.battleScreen = new BattleScreen(this);
        this.sceneMap = new GameMap(this);
        this.miniGame = new MiniGame(this);
        this.panels = new Panel[6];
        this.panels[0] = this.introScreen;
        this.panels[1] = this.gameScreen;
        this.panels[2] = this.shopPanel;
        this.panels[3] = this.battleScreen;
        this.panels[4] = this.sceneMap;
        this.panels[5] = this.miniGame;
        // The queue is emptied so that "init" is the only pending command; it is enqueued directly
        // as a String[], the same shape runScript dequeues.
        scriptQueue.clear();
        String as[] = new String[1];
        as[0] = "init";

        scriptQueue.enqueue(as);

        SaveSlots.loadTimes(0);
        setBusy(false);
    }

    /**
     * Maps the flag onto host state 1 (busy) or 0 (not busy); switchStage and loadScene bracket
     * their work with it.
     */
    private void setBusy(boolean flag) {
        if (flag) {
            this.host.setState((byte) 1);
            return;
        } else {
            this.host.setState((byte) 0);
            return;
        }
    }

    public final void hold() {
        this.host.shutdown();
    }

    /**
     * Returns false and queues nothing for null or empty input. A lone String[] is treated as one
     * command, any other array as a list of commands. With flag true the new commands go ahead of
     * everything already queued. For example, queue [A,B] plus queueScript([C,D], true) gives
     * [C,D,A,B], while false gives [A,B,C,D].
     */
    public final boolean queueScript(Object aobj[], boolean flag) {
        boolean queued;
        if (aobj == null || aobj.length < 1) {
            queued = false;
        } else {
            if (aobj instanceof String[]) {
                singleArgs[0] = aobj;
                aobj = singleArgs;
            }
            Object pending[] = null;
            // Drains the whole queue into pending so it can be put back after the new commands.
            if (flag && scriptQueue.size > 0) {
                pending = new Object[scriptQueue.size];
                for (int k = 0; k < pending.length; k++) {
                    pending[k] = scriptQueue.dequeue();

                }

            }
            for (int i = 0; i < aobj.length; i++) {
                scriptQueue.enqueue(aobj[i]);
            }

            if (pending != null) {
                for (int j = 0; j < pending.length; j++) {
                    // Requeued entries are cast to String[], so the queue is expected to hold only
                    // String[] commands.
                    scriptQueue.enqueue((String[]) pending[j]);
                }

            }
            queued = true;
        }
        return queued;
    }

    /**
     * Returns the first index whose Unit.level equals i, or -1. Every script command that names a
     * party member finds it this way.
     */
    private static int indexOfPlayer(Vector vector, int i) {
        int j = -1;
        for (int k = 0; k < vector.size(); k++) {
            if (((Unit) vector.elementAt(k)).level == i) {
                j = k;
                break;
            }
        }

        return j;
    }

    // Evaluates a script condition with an operator-precedence parser; returns 1 for true, 0 otherwise.
    private int evaluateCondition(String s) {
        ExpressionParser parser = expressionParser;
        parser.expression = s;
        parser.position = 0;
        // end is the last valid index, inclusive, so the loop below treats position > end as input
        // exhausted.
        parser.end = s.length() - 1;
        parser.operands.count = 0;
        parser.operators.count = 0;
        // 35 ('#') marks the bottom of the operator stack and the end of the input
        parser.operators.push(35);
        while (true) {
            // Finishes once input is used up and only the sentinel remains; any positive final
            // value counts as true.
            if (parser.position > parser.end && parser.operators.peek() == 35)
                return parser.operands.pop() > 0 ? 1 : 0;
            char c;
            if (parser.position <= parser.end)
                c = parser.expression.charAt(parser.position);
            else
                c = '#';
            int column;
            if ((column = parser.operatorChars.indexOf(c)) < 0) {
                // operand: letters, digits, brackets and commas
                int start = parser.position;
                // Brackets and commas count as operand characters, so "item[2,1]" is read as one
                // operand; the loop leaves position just past the operand or at end+1.
                for (char ch = parser.expression.charAt(parser.position); parser.position <= parser.end
                        && (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9'
                                || ch == '[' || ch == ']' || ch == ',')
                        && ++parser.position <= parser.end; ch = parser.expression.charAt(parser.position)) {
                }
                parser.operands.push(operandValue(parser.expression, start, parser.position));
                continue;
            }
            // The table is indexed by the operator on top of the stack (row) and the incoming
            // character (column).
            switch (parser.precedence[parser.operatorChars.indexOf(parser.operators.peek())][column]) {
                case 60: // '<': shift
                    parser.operators.push(c);
                    parser.position++;
                    continue;
                case 61: // '=': matching pair
                    parser.operators.pop();
                    parser.position++;
                    continue;
                case 62: { // '>': reduce
                    int op = parser.operators.pop();
                    int right = 0;
                    // '!' is unary: it pops only one operand, which lands in left. For example,
                    // "!x" with x = 3 yields 0.
                    if (op != 33)
                        right = parser.operands.pop();
                    // Binary results are 1 or 0; reducing '>' with left 10 and right 5 pushes 1.
                    int left = parser.operands.pop();
                    switch (op) {
                        case 33: // '!'
                            left = left > 0 ? 0 : 1;
                            break;
                        case 38: // '&'
                            left = left > 0 && right > 0 ? 1 : 0;
                            break;
                        case 60: // '<'
                            left = left < right ? 1 : 0;
                            break;
                        case 61: // '='
                            left = left == right ? 1 : 0;
                            break;
                        case 62: // '>'
                            left = left > right ? 1 : 0;
                            break;
                        case 124: // '|'
                            // '|' gives 0 only when both sides are 0 or below.
                            left = left <= 0 && right <= 0 ? 0 : 1;
                            break;
                        default:
                            break;
                    }
                    parser.operands.push(left);
                    continue;
                }
                case 69: // 'E': invalid expression
                    return 0;
                default:
                    continue;
            }
        }
    }

    /**
     * Turns the operand text between i and j into an int. Each keyword is matched with
     * indexOf(prefix, i) == i, i.e. a prefix test at offset i. Numbers parse directly, and bracket
     * arguments are read up to the next ']'. Only the number form uses j.
     */
    private int operandValue(String s, int i, int j) {
        if (s.charAt(i) <= '9' && s.charAt(i) >= '0')
            return IoUtil.parseIntRange(s, i, j);
        if (s.indexOf("event[", i) == i) {
            // Skips the six characters of "event[" so the parse starts at the flag index.
            i += 6;
            return SpriteCache.isFlagSet(IoUtil.parseIntRange(s, i, s.indexOf(']', i))) ? 1 : 0;
        }
        if (s.indexOf("item[", i) == i) {
            i += 5;
            int close = s.indexOf(']', i);
            int comma = s.indexOf(",", i);
            // "item[id,count]" is true when the item count check passes; the comma is searched
            // from the id onwards.
            return SpriteCache.hasItemCount(IoUtil.parseIntRange(s, i, comma),
                    IoUtil.parseIntRange(s, comma + 1, close)) ? 1 : 0;
        }
        if (s.indexOf("choice", i) == i)
            return choice;
        if (s.indexOf("result", i) == i)
            return fightStatus;
        if (s.indexOf("money", i) == i)
            return money;
        if (s.indexOf("random", i) == i)
            return randomValue;
        if (s.indexOf("x[", i) == i) {
            i += 2;
            int id = IoUtil.parseIntRange(s, i, s.indexOf(']', i));
            // Returns the tile column of the actor with that id; "y[" below gives the row.
            return sceneMap.findActor(id).tileX;
        }
        if (s.indexOf("y[", i) == i) {
            i += 2;
            int id = IoUtil.parseIntRange(s, i, s.indexOf(']', i));
            return sceneMap.findActor(id).tileY;
        }
        if (s.indexOf("verify", i) == i)
            return verifyScore;
        if (s.indexOf("last", i) == i)
            return lastScore;
        // Parses GameDataLoader.defaultLocale as a decimal int, so that field must hold digits.
        if (s.indexOf("part", i) == i)
            return Integer.parseInt(GameDataLoader.defaultLocale);
        if (s.indexOf("ml", i) == i) {
            // Highest stat (0,0) in the party, or 0 for an empty party.
            int max = 0;
            for (int k = 0; k < party.size(); k++) {
                Unit unit;
                if ((unit = (Unit) party.elementAt(k)).getStat(0, 0) > max)
                    max = unit.getStat(0, 0);
            }
            return max;
        }
        if (s.indexOf("ll", i) == i) {
            // An empty party yields -1; otherwise the lowest stat (0,0) in the party.
            if (party.size() <= 0)
                return -1;
            int min = ((Unit) party.elementAt(0)).getStat(0, 0);
            for (int k = 0; k < party.size(); k++) {
                Unit unit;
                if ((unit = (Unit) party.elementAt(k)).getStat(0, 0) < min)
                    min = unit.getStat(0, 0);
            }
            return min;
        }
        if (s.indexOf("pay", i) == i)
            return Payment.isPaid() ? 1 : 0;
        if (s.indexOf("al", i) == i) {
            // Threshold from table 0. For example, a first entry of 1 and a length of 81 give 1 +
            // 10 - 2 = 9. The result is 1 if any party member has stat (0,0) of at least that.
            int threshold = GameDataLoader.intTables[0][0] + GameDataLoader.intTables[0].length / 8 - 2;
            for (int k = 0; k < party.size(); k++) {
                if (((Unit) party.elementAt(k)).getStat(0, 0) >= threshold)
                    return 1;
            }
            return 0;
        }
        if (s.indexOf("cost[", i) == i) {
            i += 5;
            // True when flag table row cost[n] is unlocked at index 0.
            return FlagTable.isUnlocked((byte) IoUtil.parseIntRange(s, i, s.indexOf(']', i)), 0) ? 1 : 0;
        }
        if (s.indexOf("ftrigger[", i) == i) {
            i += 9;
            byte flag = (byte) IoUtil.parseIntRange(s, i, s.indexOf(']', i));
            return FlagTable.saved[flag][0] ? 1 : 0;
        }
        // "account[n]" is the last form tried; any unrecognised operand throws. When runScript is
        // called from update, that exception is caught there.
        if (s.indexOf("account[", i) != i)
            throw new RuntimeException();
        i += 8;
        return GameDataLoader.signedBytes[IoUtil.parseIntRange(s, i, s.indexOf(']', i))];
    }

    /**
     * Takes commands off the queue until it is empty or a command returns to wait for the player,
     * an animation or a stage change. Commands that end in continue, or that fall through the
     * chains below, move straight on to the next one. Unknown keywords are ignored.
     */
    private void runScript() {
        nextCommand: do {
            if (scriptQueue.size < 1)
                break;
            String as[];
            if ((as = (String[]) scriptQueue.dequeue())[0].equals("if")) {
                int i = 1;
                do {
                    String skipped[];
                    // A false condition discards commands until the matching "end", tracking
                    // nesting depth. For example, with "if A" false followed by "if B", x, "end",
                    // "end", the depth goes 2, 2, 1, 0 and stops after the second "end".
                    if (evaluateCondition(as[1]) == 0) {
                        do {
                            if ((skipped = (String[]) scriptQueue.dequeue())[0].equals("if"))
                                i++;
                            if (skipped[0].equals("end"))
                                i--;
                        } while (skipped != null && i != 0);
                        continue nextCommand;
                    }
                    // A true condition drops through with the "if" itself as the current command;
                    // it matches no keyword but still sets stepped.
                    break;
                } while (true);
            }
            // "end" only closes a block; a true block's "end" is simply skipped here.
            if (as[0].equals("end"))
                continue;
            stepped = true;
            if (as[0].equals("halt")) {
                // Drops every pending command, including those queued by triggers or scene loads.
                scriptQueue.clear();
                return;
            }
            if (as[0].equals("say")) {
                // Arguments from index 4 onwards fill dialog slots 0, 1, 2 and so on before the
                // text is shown.
                if (as.length > 4) {
                    for (int j = 4; j < as.length; j++) {
                        dialog.setSlot(j - 4, Integer.parseInt(as[j]));
                    }
                }
                showDialog(Integer.parseInt(as[1]), Integer.parseInt(as[2]), as[3], null, false);
                return;
            }
            if (as[0].equals("choose")) {
                showDialog(Integer.parseInt(as[1]), Integer.parseInt(as[2]), as[3], as[4], false);
                return;
            }
            if (as[0].equals("info")) {
                // -1 means no speaker label, and the final true is passed to the dialog as its
                // flag argument.
                showDialog(-1, 0, as[1], null, true);
                return;
            }
            if (as[0].equals("fight")) {
                startFight(as);
                return;
            }
            if (as[0].equals("trigger")) {
                // Appends the flag's commands after everything already queued.
                queueScript(SpriteCache.triggerFlag(Integer.parseInt(as[1])), false);
                continue;
            }
            if (as[0].equals("item")) {
                int k = Integer.parseInt(as[1]);
                int l = Integer.parseInt(as[2]);
                ItemInfo itemcommodity;
                // Counts are capped at 99. For example, count 95 plus 10 adds only 4, shows
                // message TEXT_59 and pauses the script; without overflow the script carries on.
                if ((itemcommodity = SpriteCache.getItem(k)).count + l > 99) {
                    l = 99 - itemcommodity.count;
                    itemcommodity = null;
                    showDialog(-1, 0, SpriteCache.getText(SpriteCache.TEXT_59), null, true);
                    SpriteCache.addItemCount(k, l);
                    return;
                } else {
                    SpriteCache.addItemCount(k, l);
                    continue;
                }
            }
            if (as[0].equals("money")) {
                // With both flags false, spendMoney simply adds the amount, which may be negative;
                // the total is then floored at 0.
                spendMoney(Integer.parseInt(as[1]), false, false);
                if (money < 0)
                    money = 0;
                continue;
            }
            if (as[0].equals("backward")) {
                sceneMap.findActor(0).visible = true;
                return;
            }
            // "map layer column row tile": layer 0 is ground, 1 overlay, anything else the flag
            // layer.
            if (as[0].equals("map")) {
                GameMap map = sceneMap;
                int layer = Integer.parseInt(as[1]);
                int column = Integer.parseInt(as[2]);
                int row = Integer.parseInt(as[3]);
                int tile = Integer.parseInt(as[4]);

                byte cells[];
                switch (layer) {
                    default:
                        cells = map.flagLayer;
                        break;

                    case 1:
                        cells = map.overlayLayer;
                        break;

                    case 0:
                        cells = map.groundLayer;
                        if (tile > 0) {
                            // Ground tiles are also drawn straight to the offscreen buffer at
                            // 16-pixel steps shifted by one cell. For example, column 3 gives
                            // offsetX + 64.
                            int x = map.offsetX + 16 * (column + 1);
                            int y = map.offsetY + 16 * (row + 1);
                            Renderer.drawSprite(map.eventId, x, y, tile);
                        }
                        break;
                }
                // Cells are row-major. For example, with width 20, column 3 and row 2 the index is
                // 43.
                cells[row * map.width + column] = (byte) tile;
                map.needsRedraw = true;
            } else if (as[0].equals("random")) {
                randomValue = IoUtil.nextRandom(Integer.parseInt(as[1]));
            } else if (as[0].equals("caction")) {
                // Stores a table parsed with '/' and ',' separators into the numbered slot for a
                // later "saction" or createSprite.
                actionArgs[Integer.parseInt(as[1])] = IoUtil.parseTable(as[2], '/', ',');
            } else if (as[0].equals("saction")) {
                // The slot must hold the Object[] from "caction"; a RingBuffer from "cserial"
                // would fail this cast.
                sceneMap.findActor(Integer.parseInt(as[1])).attributes = (Object[]) actionArgs[Integer
                        .parseInt(as[2])];
                return;
            } else if (as[0].equals("cserial")) {
                // Wraps the parsed table in a RingBuffer for "sserial" or createSprite.
                actionArgs[Integer.parseInt(as[1])] = new RingBuffer(IoUtil.parseTable(as[2], '/', ','));
            } else if (as[0].equals("sserial")) {
                sceneMap.findActor(Integer.parseInt(as[1])).setController((RingBuffer) actionArgs[Integer
                        .parseInt(as[2])]);
                return;
            } else if (as[0].equals("dserial")) {
                // Empties all ten slots so the parsed tables can be collected.
                for (int j2 = 0; j2 < actionArgs.length; j2++) {
                    actionArgs[j2] = null;
                }

                System.gc();
            } else if (as[0].equals("scenter")) {
                Actor actor = sceneMap.findActor(Integer.parseInt(as[1]));
                // Makes the given actor the map's player; centerOn sets this back to null.
                sceneMap.player = actor;
            } else if (as[0].equals("pcenter")) {
                centerOn(Integer.parseInt(as[1]), Integer.parseInt(as[2]), Integer.parseInt(as[3]));
                return;
            } else if (as[0].equals("csprite"))
                createSprite(as);
            else if (as[0].equals("dsprite"))
                removeActor(Integer.parseInt(as[1]));
            else if (as[0].equals("control"))
                setActorController(Integer.parseInt(as[1]), as[2]);
            else if (as[0].equals("msprite"))
                moveActor(Integer.parseInt(as[1]), Integer.parseInt(as[2]), Integer.parseInt(as[3]),
                        (byte) Integer.parseInt(as[4]));
            else if (as[0].equals("aplayer"))
                addRecruit(Integer.parseInt(as[1]));
            else if (as[0].equals("dplayer"))
                removeRecruit(Integer.parseInt(as[1]));
            else if (as[0].equals("fplayer"))
                moveToReserve(Integer.parseInt(as[1]));
            else if (as[0].equals("jplayer"))
                moveToParty(Integer.parseInt(as[1]));
            else if (as[0].equals("sanimation")) {
                ShapeTable sprite1;
                if ((sprite1 = SpriteCache.getObject(as[1])) != null) {
                    sceneMap.findActor(0).setShape(sprite1);
                    playerSpriteName = as[1];
                }
            } else if (as[0].equals("splayer")) {
                // Script sprite numbers are offset by 1000, the same base used by createSprite and
                // "image".
                playerSpriteId = 1000 + Integer.parseInt(as[1]);
                Actor actor;
                if ((actor = sceneMap.findActor(0)) != null) {
                    actor.spriteId = playerSpriteId;
                    continue;
                }
            } else if (as[0].equals("aspeed")) {
                int aspeed_actorId = Integer.parseInt(as[1]);
                byte aspeed_speedLevel = (byte) Integer.parseInt(as[2]);

                Actor aspeed_actor = sceneMap.findActor(aspeed_actorId);
                // The argument is an index into Constants.animPeriods, not a period.
                aspeed_actor.animPeriod = Constants.animPeriods[aspeed_speedLevel];
            } else if (as[0].equals("cspeed")) {
                int cspeed_actorId = Integer.parseInt(as[1]);
                byte cspeed_speedLevel = (byte) Integer.parseInt(as[2]);

                if (cspeed_actorId == 0) {
                    // Only the level is stored here; the actor itself gets Constants.moveSpeeds at
                    // that level.
                    playerSpeed = cspeed_speedLevel; // 设置玩家全局速度
                }

                Actor cspeed_actor = sceneMap.findActor(cspeed_actorId);
                cspeed_actor.speed = Constants.moveSpeeds[cspeed_speedLevel];
            } else if (as[0].equals("state"))
                applyState(Integer.parseInt(as[1]), Integer.parseInt(as[2]));
            else if (as[0].equals("stage"))
                switchStage(Integer.parseInt(as[1]), Integer.parseInt(as[2]));
            else if (as[0].equals("scene"))
                loadScene(Integer.parseInt(as[1]), Integer.parseInt(as[2]), Integer.parseInt(as[3]), Integer
                        .parseInt(as[4]));
            else if (as[0].equals("black")) {
                // The overlay keeps the whole command array as its lines; both counters rise and
                // the script pauses.
                ScreenOverlay.textFrames = Integer.parseInt(as[1]);
                ScreenOverlay.lines = as;
                transitionCount++;
                blockCount++;
                return;
            } else if (as[0].equals("shop")) {
                openShop(as);
                return;
            } else if (as[0].equals("magic"))
                setSkill(Integer.parseInt(as[2]), as[1].equals("1"), Integer.parseInt(as[3]));
            else if (as[0].equals("equip")) {
                int index;
                if ((index = indexOfPlayer(party, Integer.parseInt(as[1]))) != -1) {
                    Unit unit = (Unit) party.elementAt(index);
                    ItemInfo item = SpriteCache.getItem(Integer.parseInt(as[2]));
                    // With no fourth argument or "1" the item is applied. Otherwise it is removed
                    // only if the unit's slot for that item type (type minus 10) holds this item's
                    // id.
                    if (as.length < 4 || as[3].equals("1"))
                        unit.applyItem(item, true);
                    else if (unit.itemCounts[item.type - 10] == item.id)
                        unit.applyItem(item, false);
                }
            } else if (as[0].equals("psound")) {
                // Name and volume are kept in public fields as well as passed to the sound
                // manager.
                soundName = as[1];
                soundVolume = Integer.parseInt(as[2]);
                SoundManager.playMusic(soundName, soundVolume);
            } else if (as[0].equals("ssound")) {
                SoundManager.close();
            } else if (as[0].equals("csound")) {
                SoundManager.setVolume(Integer.parseInt(as[1]));
            } else if (as[0].equals("fadeout")) {
                transitionCount++;
                blockCount++;
                ScreenOverlay.wipeOffset = 1;
                return;
            } else if (as[0].equals("fadein")) {
                transitionCount++;
                blockCount++;
                ScreenOverlay.wipeOffset = -1;
                return;
            } else if (as[0].equals("in"))
                ScreenOverlay.wipeOffset = 0;
            else if (as[0].equals("mark")) {
                markCommand(as);
            } else if (as[0].equals("delay")) {
                // No commands run until update has counted this back to 0.
                delayTicks = Integer.parseInt(as[1]);
                return;
            } else if (as[0].equals("show"))
                sceneMap.findActor(Integer.parseInt(as[1])).enabled = as[2].equals("1");
            else if (as[0].equals("flash")) {
                ScreenOverlay.fadeTicks = Integer.parseInt(as[1]);
                ScreenOverlay.fadeRed = Integer.parseInt(as[2]);
                ScreenOverlay.fadeGreen = Integer.parseInt(as[3]);
                ScreenOverlay.fadeBlue = Integer.parseInt(as[4]);
            } else if (as[0].equals("film"))
                ScreenOverlay.pulsing = as[1].equals("1");
            else if (as[0].endsWith("levelup")) {
                levelUp(Integer.parseInt(as[1]), Integer.parseInt(as[2]), Integer.parseInt(as[3]), as[4]
                        .equals("1"));
                return;
            } else if (as[0].endsWith("paycall")) {
                // Starts prompt sequence as[1] with the single argument as[2].
                int i2 = Integer.parseInt(as[1]);
                int l3 = Integer.parseInt(as[2]);
                int ai2[] = new int[1];
                ai2[0] = l3;
                startSequence(i2, ai2);
                return;
            } else if (as[0].equals("image")) {
                // A bare "image" removes the current icon. Otherwise the old icon is replaced by
                // 1000 plus the number at the given position.
                if (as.length == 1) {
                    if (ScreenOverlay.iconId >= 0) {
                        SpriteCache.removeImage(ScreenOverlay.iconId);
                        ScreenOverlay.iconId = -1;
                        System.gc();
                    }
                } else {
                    if (ScreenOverlay.iconId >= 0)
                        SpriteCache.removeImage(ScreenOverlay.iconId);
                    ScreenOverlay.iconId = 1000 + Integer.parseInt(as[1]);
                    ScreenOverlay.iconX = Integer.parseInt(as[2]);
                    ScreenOverlay.iconY = Integer.parseInt(as[3]);
                    // With a target, each axis moves at initialPhase toward it, negative when the
                    // target is smaller; without one the icon stays put.
                    if (as.length == 6) {
                        ScreenOverlay.targetX = Integer.parseInt(as[4]);
                        ScreenOverlay.targetY = Integer.parseInt(as[5]);
                        if (ScreenOverlay.targetX != ScreenOverlay.iconX)
                            ScreenOverlay.iconVelX = ScreenOverlay.targetX <= ScreenOverlay.iconX ? -ScreenOverlay.initialPhase
                                    : ScreenOverlay.initialPhase;
                        if (ScreenOverlay.targetY != ScreenOverlay.iconY)
                            ScreenOverlay.iconVelY = ScreenOverlay.targetY <= ScreenOverlay.iconY ? -ScreenOverlay.initialPhase
                                    : ScreenOverlay.initialPhase;
                    } else {
                        ScreenOverlay.targetX = ScreenOverlay.iconX;
                        ScreenOverlay.targetY = ScreenOverlay.iconY;
                        ScreenOverlay.iconVelX = 0;
                        ScreenOverlay.iconVelY = 0;
                    }
                }
            } else if (as[0].equals("imagemap")) {
                // Loads picture 2000 plus the number; a bare "imagemap" unloads it only if one is
                // loaded.
                if (as.length > 1) {
                    imageMapId = 2000 + Integer.parseInt(as[1]);
                    imageSprite = SpriteCache.loadImage(imageMapId);
                } else if (imageSprite != null) {
                    SpriteCache.removeImage(imageMapId);
                    imageSprite = null;
                    System.gc();
                }
            } else if (as[0].equals("payment")) {
                // as[2] and as[3] are only parsed, so they must still be numeric or the command
                // throws.
                boolean flag = Integer.parseInt(as[1]) == 1;
                Integer.parseInt(as[2]);
                Integer.parseInt(as[3]);
                checkPayment(flag);
                return;
            } else if (as[0].equals("amission")) {
                addMission(as);
            } else if (as[0].equals("smission")) {
                // Every entry with a matching mission value gets the new state.
                int missionId = Integer.parseInt(as[1]);
                int state = Integer.parseInt(as[2]);
                for (int n = 0; n < scheduledMissions.size(); n++) {
                    NamedValue namedvalue;
                    if ((namedvalue = (NamedValue) scheduledMissions.elementAt(n)).value == missionId)
                        namedvalue.extra = state;
                }

            } else if (as[0].equals("text")) {
                setMessageLines(as);
            } else if (as[0].equals("cost")) {
                // Without a second argument the flag is unlocked at index 0.
                int j3 = Integer.parseInt(as[1]);
                if (as.length <= 2) {
                    FlagTable.unlock((byte) j3, 0);
                } else {
                    int j4 = Integer.parseInt(as[2]);
                    FlagTable.unlock((byte) j3, j4);
                }
            }
            // The remaining keywords are tested as separate ifs after the chain above, so every
            // command reaching here goes through these checks as well.
            if (as[0].equals("asave")) {
                String s;
                // A null result is replaced by message TEXT_49; either way a message is shown and
                // the script pauses.
                if ((s = SaveSlots.saveRecord(SaveSlots.getCurrentSlot(),
                        (DataOutputStream) null)) == null) {
                    s = SpriteCache.getText(SpriteCache.TEXT_49);
                }
                showDialog(-1, 0, s, null, true);
                return;
            }
            if (as[0].equals("nofight"))
                noFight = true;
            if (as[0].equals("reset")) {
                host.releaseResources();
                return;
            }
            // Registers the five shape tables and four movers under the names that "csprite",
            // "control" and "sanimation" look up. It then loads event.bin, property.bin, item.bin
            // and game.bin in that order, closing each stream before the next open.
            if (as[0].equals("init")) {
                setBusy(true);
                SpriteCache.putObject("1*1*1", new ShapeTable("1*1*1"));
                SpriteCache.putObject("1*1*2", new ShapeTable("1*1*2"));
                SpriteCache.putObject("4*1*1", new ShapeTable("4*1*1"));
                SpriteCache.putObject("4*2*2", new ShapeTable("4*2*2"));
                SpriteCache.putObject("4*2*3", new ShapeTable("4*2*3"));
                SpriteCache.putHolder("still", new Mover(this));
                SpriteCache.putHolder("manual", new MoveAction(this));
                SpriteCache.putHolder("auto", new PickDirectionBehavior(this));
                SpriteCache.putHolder("serial", new ScriptedMover(this));
                IoUtil.openResource("/", "event.bin");
                SpriteCache.loadFlags(IoUtil.currentStream);
                IoUtil.closeResource();
                System.gc();
                IoUtil.openResource("/", "property.bin");
                SpriteCache.loadSpriteDefs(IoUtil.currentStream);
                IoUtil.closeResource();
                System.gc();
                IoUtil.openResource("/", "item.bin");
                SpriteCache.loadItems(IoUtil.currentStream);
                IoUtil.closeResource();
                System.gc();
                IoUtil.openResource("/", "game.bin");
                SpriteCache.loadTaskData(IoUtil.currentStream);
                IoUtil.closeResource();
                System.gc();
                firstVisit = IoUtil.loadRecordInt("first");
                if (firstVisit == 9999)
                    firstVisit = 1;
                SaveSlots.loadSession();
                setBusy(false);
                // On the first run stage 0 opens in mode 0 and GameCanvas.sleeping is set; later
                // runs open it in mode 1.
                if (!GameCanvas.sleeping) {
                    switchStage(0, 0);
                    GameCanvas.sleeping = true;
                    return;
                } else {
                    switchStage(0, 1);
                    return;
                }
            }
            if (as[0].equals("mini")) {
                miniGame.miniIndex = Integer.parseInt(as[1]);
                miniGame.miniCount = Integer.parseInt(as[2]);
                miniGame.miniText = as[3];
                switchStage(5, 0);
                return;
            }
            if (as[0].equals("addemotion")) {
                // as[3] is skipped; arguments 1, 2 and 4 to 7 go to the slot table.
                SlotTable.setSlot(Integer.parseInt(as[1]), Integer.parseInt(as[2]), Integer
                        .parseInt(as[4]), Integer.parseInt(as[5]), Integer.parseInt(as[6]), Integer
                        .parseInt(as[7]));
                continue;
            }
            if (as[0].equals("clearemotion")) {
                SlotTable.clearSlot(Integer.parseInt(as[1]));
                continue;
            }
            if (as[0].equals("setname")) {
                int h = Integer.parseInt(as[1]);
                String name = as[2];
                Actor actor;

                if ((actor = sceneMap.findActor(h)) != null)
                    actor.label = name;
                continue;
            }
            if (as[0].equals("opend")) {
                int l = Integer.parseInt(as[1]);
                int i3 = Integer.parseInt(as[2]);
                // Mode 0 marks the task as state 1 and advances currentTask, mode 1 marks it state
                // 2, and any other mode marks note i3 as read. Each mode then saves the session.
                if (l == 0) {
                    SpriteCache.taskStates[i3] = 1;
                    SpriteCache.currentTask++;
                } else if (l == 1) {
                    SpriteCache.taskStates[i3] = 2;
                } else {
                    SpriteCache.noteRead[i3] = true;
                    SpriteCache.noteIndex++;
                }
                SaveSlots.saveSession();
            }
            if (as[0].equals("spro"))
                adjustStat(Integer.parseInt(as[1]), Integer.parseInt(as[2]), Integer.parseInt(as[3]), as[4]
                        .equals("1"));
            if (as[0].equals("nfopen")) {
                if (as[1].equals("1")) {
                    fieldOpen = true;
                } else {
                    fieldOpen = false;
                    if (waitingSplayer) {
                        waitingSplayer = false;
                        // Sprite ids are stored with +1000, so the original script number is
                        // rebuilt for the deferred "splayer".
                        queueScript(new String[] {
                                "splayer", String.valueOf(playerSpriteId - 1000)
                        }, true);
                    }
                }
            }
            if (as[0].equals("ftrigger"))
                FlagTable.saved[(byte) Integer.parseInt(as[1])][0] = as[2].equals("1");
            if (as[0].equals("prepay"))
                Payment.prepay(Integer.parseInt(as[1]), Integer.parseInt(as[2]));
        } while (true);
    }

    /**
     * Targets every party member when i is 0, otherwise only the first unit with that level. flag
     * adds k to the current value, otherwise k replaces it.
     */
    private void adjustStat(int i, int j, int k, boolean flag) {
        for (int l = 0; l < party.size(); l++) {
            Unit unit = (Unit) party.elementAt(l);
            if (i == 0 || unit.level == i) {
                int current = unit.getStat(j, 0);
                int value;
                if ((value = flag ? current + k : k) < 0) {
                    // Negative results floor at 0, except stats 3 and 5 on units with hasMoved
                    // false, which floor at 1.
                    if (j != 3 && j != 5 || unit.hasMoved) {
                        value = 0;
                    } else {
                        value = 1;
                    }
                }
                unit.setOrAddStat(j, 0, value, true);
                if (j != 3 && j != 5) {
                    // For stats other than 3 and 5, column 3 is recomputed as (base + bonus) *
                    // percent / 100. For example, (40 + 10) * 120 / 100 = 60.
                    int[] stat;
                    (stat = unit.stats[j])[3] = (stat[0] + stat[1]) * stat[2] / 100;
                }
                if (i != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Marks payment directly only when music is enabled and the stored limit is at least
     * versionCode; otherwise Payment.pay() is called. With flag set and a paid result, the price
     * is added to verifyScore and the record is saved.
     */
    private void checkPayment(boolean flag) {
        boolean flag1 = true;
        if (ScriptRunner.limit < GameDataLoader.versionCode)
            flag1 = false;
        if (GameDataLoader.musicEnabled && flag1) {
            Payment.markPaid(true);
        } else {
            Payment.pay();
        }
        if (flag) {
            if (Payment.isPaid()) {
                verifyScore += Payment.getPrice();
                IoUtil.saveRecordInt(verifyScore, "verify", true);
            }
        }
    }

    /**
     * A bare "text" hides the box. Otherwise each line's width is the sum of its character widths,
     * and the widest one is kept.
     */
    private void setMessageLines(String[] as) {
        if (as.length > 1) {
            messageLines = as;
            messageWidth = 0;
            for (int i = 1; i < messageLines.length; i++) {
                String s = messageLines[i];
                int k = 0;
                for (int l = 0; l < s.length(); l++)
                    k += Renderer.charWidth(s.charAt(l), false);
                if (k > messageWidth)
                    messageWidth = k;
            }
        } else {
            messageLines = null;
            messageWidth = 0;
        }
    }

    /**
     * Keeps missions in descending value order; an existing value has its label and extra replaced
     * instead of being duplicated. For example, values [9,5,2] plus 7 become [9,7,5,2].
     */
    private void addMission(String as[]) {
        NamedValue namedvalue = new NamedValue(Integer.parseInt(as[1]), as[2]);
        int i;
        for (i = 0; i < scheduledMissions.size(); i++) {
            NamedValue existing = (NamedValue) scheduledMissions.elementAt(i);
            if (namedvalue.value == existing.value) {
                existing.extra = namedvalue.extra;
                existing.label = namedvalue.label;
                break;
            }
            if (namedvalue.value > existing.value) {
                scheduledMissions.insertElementAt(namedvalue, i);
                break;
            }
        }

        // Reached only when no break happened, i.e. the new value is smaller than all entries or
        // the list is empty.
        if (i == scheduledMissions.size())
            scheduledMissions.addElement(namedvalue);
    }

    /**
     * A five-element command records a marker; any other length removes the first marker with that
     * id and frees its image.
     */
    private void markCommand(String as[]) {
        int i = Integer.parseInt(as[1]);
        if (as.length == 5) {
            int j = Integer.parseInt(as[2]);
            int k = Integer.parseInt(as[3]);
            int l = Integer.parseInt(as[4]);
            markers.addElement(new Integer(i));
            markers.addElement(new Integer(j));
            markers.addElement(new Integer(k));
            markers.addElement(new Integer(l));
            return;
        }
        for (int i1 = 0; i1 < markers.size(); i1 += 4) {
            if (((Integer) markers.elementAt(i1)).intValue() == i) {
                SpriteCache
                        .removeImage(3000 + ((Integer) markers.elementAt(i1 + 1)).intValue());
                // Removing at the same index four times takes out the whole record, since each
                // removal shifts the rest down.
                for (int j1 = 0; j1 < 4; j1++)
                    markers.removeElementAt(i1);

                break;
            }
        }

    }

    /**
     * Finds the unit by its level field. Adding puts the skill into the first zero slot, unless it
     * is already present or no zero slot exists. Removing zeroes the slot holding it.
     */
    public final void setSkill(int i, boolean flag, int j) {
        int k;
        if ((k = indexOfPlayer(party, i)) == -1)
            return;
        Unit unit = (Unit) party.elementAt(k);
        if (flag) {
            if (indexOfShort(unit.abilities, j) >= 0)
                return;
            int slot;
            if ((slot = indexOfShort(unit.abilities, 0)) >= 0)
                unit.abilities[slot] = (short) j;
        } else {
            int slot;
            if ((slot = indexOfShort(unit.abilities, j)) >= 0)
                unit.abilities[slot] = 0;
        }
    }

    private static int indexOfShort(short aword0[], int i) {
        int index = -1;
        for (int j = 0; j < aword0.length; j++)
            if (aword0[j] == i) {
                index = j;
                break;
            }

        return index;
    }

    /**
     * Command layout: "fight id type map n" followed by n enemy ids and an optional extra table.
     * Party units are added before the new enemy units.
     */
    private void startFight(String[] command) {

        fightId = Integer.parseInt(command[1]);
        battleType = Integer.parseInt(command[2]);
        battleScreen.mapId = command[3];
        for (int i = 0; i < party.size(); i++)
            battleScreen.addUnit((Unit) party.elementAt(i));

        int j = Integer.parseInt(command[4]);
        for (int k = 0; k < j; k++)
            battleScreen.addUnit(new Unit(Integer.parseInt(command[k + 5]),
                    true));

        // The extra table uses '&' and '@' separators: its first row feeds pendingEvents, and its
        // second row, if present, feeds pendingMessages.
        if (command.length > j + 5) {
            Object[] aobj;
            String as1[] = (String[]) (aobj = IoUtil.parseTable(command[j + 5],
                    '&', '@'))[0];
            for (int l = 0; l < as1.length; l++)
                battleScreen.pendingEvents.enqueue(as1[l]);

            if (aobj.length > 1) {
                String[] as2 = (String[]) aobj[1];
                for (int i1 = 0; i1 < as2.length; i1++)
                    battleScreen.pendingMessages.enqueue(as2[i1]);

            }
        }
        // Holds the script for menuHeight ticks before the battle stage takes over.
        delayTicks = DeviceConfig.menuHeight;
        switchStage(3, 0);
    }

    private void openShop(String as[]) {
        // Type 0 buys, with quantity as[2] and item ids from as[3] on; any other type sells with
        // quantity 1.
        if (Integer.parseInt(as[1]) == 0) {
            shopPanel.buying = true;
            shopPanel.quantity = Integer.parseInt(as[2]);
            int i;
            int ai[] = new int[i = as.length - 3];

            for (int j = 3; j < as.length; j++)
                ai[j - 3] = Integer.parseInt(as[j]);

            shopPanel.itemIds = ai;
        } else {
            shopPanel.buying = false;
            shopPanel.quantity = 1;
        }
        switchStage(2, 0);
    }

    /**
     * For each party member, i of 0 or more sets stat 3 to i, and -1 restores it from stat (2,3);
     * both clear hasMoved. j does the same for stat 5, using (4,3). Other negatives leave the
     * stats alone.
     */
    private void applyState(int i, int j) {
        for (int k = 0; k < party.size(); k++) {
            Unit char_c = (Unit) party.elementAt(k);
            if (i >= 0) {
                char_c.setOrAddStat(3, 0, i, true);
                if (i >= 0)
                    char_c.hasMoved = false;
                else
                    char_c.hasMoved = true;
            }
            if (i == -1) {
                char_c.setOrAddStat(3, 0, char_c.getStat(2, 3), true);
                char_c.hasMoved = false;
            }
            if (j >= 0)
                char_c.setOrAddStat(5, 0, j, true);
            if (j == -1)
                char_c.setOrAddStat(5, 0, char_c.getStat(4, 3), true);
        }

    }

    private void removeActor(int i) {
        GameMap map = sceneMap;
        Actor actor;
        if ((actor = map.findActor(i)) != null) {
            // Calls saveCell before the actor leaves the map's actor list.
            actor.saveCell();
            map.actors.removeElementAt(map.actors.indexOf(actor));
        }
    }

    private void centerOn(int i, int j, int k) {
        GameMap gamemap = sceneMap;
        // Tile to pixel: column*16 + 9 and row*16 + 16. For example, tile (5,3) gives (89,64).
        int x = (i << 4) + 9;
        int y = (j << 4) + 16;
        // Ignored while a camera move is pending; otherwise camera-follow of the player is dropped
        // and transitionCount rises, which holds the script.
        if (!gamemap.cameraPending) {
            gamemap.focusX = x;
            gamemap.focusY = y;
            gamemap.cameraSpeed = k;
            gamemap.player = null;
            gamemap.cameraPending = true;
            gamemap.game.transitionCount++;
        }
    }

    /**
     * Frees marker images and drops every queued command, including any after the "scene" command.
     * It then empties the map and loads scene file i with the other three arguments. The new
     * scene's own object commands are queued ahead of anything queued later.
     */
    public final void loadScene(int i, int j, int k, int l) {
        setBusy(true);
        clearActionSlot();

        for (int i1 = 0; i1 < markers.size(); i1 += 4)
            SpriteCache.removeImage(((Integer) markers.elementAt(i1 + 1)).intValue() + 3000);

        markers.removeAllElements();
        scriptQueue.clear();

        GameMap gamemap;
        (gamemap = sceneMap).actors.removeAllElements();
        gamemap.tileFrames.removeAllElements();
        gamemap.zones = null;
        gamemap.objectData = null;
        gamemap.groundLayer = null;
        gamemap.overlayLayer = null;
        gamemap.flagLayer = null;

        System.gc();
        IoUtil.openResource("/scene/", i + ".sce");
        sceneMap.load(IoUtil.currentStream, i, j, k, l);
        sceneChanging = false;
        if (sceneMap.objectData != null)
            queueScript(sceneMap.objectData, true);
        IoUtil.closeResource();
        System.gc();
        TouchControls.clearKeys();
        // Sets the wipe offset to 64 and re-enables fights and the field after the load.
        ScreenOverlay.wipeOffset = 64;
        noFight = false;
        fieldOpen = true;
        sceneMap.level = SpriteCache.lookupValue(i);
        setBusy(false);
    }

    private void clearActionSlot() {
        actionArgs[0] = null;
    }

    /**
     * Deactivates the current panel and activates panel i, both with mode j, clearing offscreen
     * and key state in between.
     */
    public final void switchStage(int i, int j) {
        setBusy(panels[i].visible);
        actionArgs[0] = null;
        if (currentStage != -1)
            panels[currentStage].activate(false, j);
        Renderer.clearOffscreen();
        panels[i].mode = j;
        panels[i].activate(true, j);
        currentStage = i;
        TouchControls.clearKeys();
        setBusy(false);
    }

    public final void showDialog(int i, int j, String s, String s1, boolean flag) {
        // A negative i gives no speaker label, and -2 also means s is an index into
        // GameDataLoader.messages.
        String speaker = i < 0 ? null : sceneMap.findActor(i).label;
        if (i == -2)
            s = GameDataLoader.messages[Integer.parseInt(s)];
        // Without the host property "qqid", "[$]" becomes the price. With it, the whole
        // six-character phrase around "[$]" is replaced by Payment.orderCode.
        if (host.getProperty("qqid") == null) {
            int k;
            if ((k = s.indexOf("[$]")) != -1) {
                String head = s.substring(0, k);
                String tail = s.substring(k + 3);
                s = new StringBuffer().append(head).append(Payment.getPrice()).append(tail).toString();
            }
        } else {
            int l;
            if ((l = s.indexOf("仅需[$]元")) != -1) {
                String head = s.substring(0, l);
                String tail = s.substring(l + 6);
                s = new StringBuffer().append(head).append(Payment.orderCode).append(tail).toString();
            }
        }
        dialog.show(speaker, j, s, s1, flag);
        textShown = true;
    }

    /**
     * Changes the actor's type index only once per update pass, and only when its attributes array
     * exists and is non-empty.
     */
    public final void applyEffect(int i, int j) {
        if (!eventFired) {
            eventFired = true;
            Actor actor = sceneMap.findActor(i);
            if (actor.attributes != null) {
                if (actor.attributes.length <= 0)
                    return;
                actor.setTypeIndex((byte) j);
            }
        }
    }

    public final void randomizeEncounterDelay() {
        sceneMap.randomizeDelay();
    }

    private void setActorController(int i, String s) {
        Actor actor = sceneMap.findActor(i);
        actor.setMap(SpriteCache.getHolder(s));
        // "manual" hides the actor; any other controller name shows it.
        if (s.equals("manual"))
            sceneMap.findActor(i).hidden = true;
        else
            sceneMap.findActor(i).hidden = false;
    }

    /**
     * Queues the commands of the first zone holding key (i,j) at the end of the queue and runs the
     * script at once. It returns whether any command executed. With no matching zone it still runs
     * whatever was already queued.
     */
    public final boolean checkAction(int i, int j) {
        Object aobj[] = null;
        GameMap gamemap = sceneMap;
        if (gamemap.zones != null) {
            for (int k1 = 0; k1 < gamemap.zones.length; k1++) {
                ObjectPair objectpair = (ObjectPair) gamemap.zones[k1];
                Object found[] = null;
                for (int l1 = 0; l1 < objectpair.keys.length; l1++) {
                    short aword0[] = (short[]) objectpair.keys[l1];
                    if (aword0[0] == i && aword0[1] == j) {
                        found = objectpair.values;
                        break;
                    }
                }

                if (found != null) {
                    aobj = found;
                    break;
                }
            }

        }

        queueScript(aobj, false);
        stepped = false;
        runScript();
        if (stepped)
            return true;
        else
            return false;
    }

    public final void randomEncounter() {
        if (!noFight && !waitingSplayer) {
            GameMap gamemap;
            // The post-decrement compares the old value, so a delay of 0 becomes -1 without a
            // fight and the next call fires.
            if ((gamemap = sceneMap).cellData != null && gamemap.randomDelay-- < 0) {
                gamemap.randomizeDelay();
                byte enemyCount = 1;
                // Rolls below 29 give one enemy, 29 to 68 two, and 69 or more three.
                int i = IoUtil.nextRandom(100);
                if (i >= 29)
                    enemyCount = 2;
                if (i >= 69)
                    enemyCount = 3;
                String as[] = new String[enemyCount + 5];
                as[0] = "fight";
                as[1] = "1";
                as[2] = "1";
                short encounterId;
                // The actor's own encounter map wins; 0 falls back to the map's first cell datum.
                if ((encounterId = gamemap.findActor(0).encounterId) == 0)
                    as[3] = String.valueOf(gamemap.cellData[0]);
                else
                    as[3] = String.valueOf(encounterId);
                as[4] = String.valueOf(enemyCount);
                byte weights[] = gamemap.cellRows[enemyCount - 1];
                for (int j = 0; j < enemyCount; j++) {
                    int k = IoUtil.nextRandom(100);
                    int l = 0;
                    // Cumulative weights from the row for this enemy count. For example, weights
                    // [50,30,20] with a roll of 60 pick n = 1, giving cellData[5].
                    for (int n = 0; n < weights.length; n++) {
                        l += weights[n];
                        if (k > l)
                            continue;
                        as[j + 5] = String.valueOf(gamemap.cellData[(n << 2) + 1]);
                        break;
                    }

                }

                TouchControls.clearKeys();
                // Builds a normal "fight" command and appends it to the queue rather than starting
                // the battle directly.
                gamemap.game.queueScript(as, false);
            }
        }
    }

    /**
     * Each tick: count down the delay, then advance the prompt sequence one step if the dialog is
     * inactive. Then run the script unless text, a transition or a delay blocks it. Finally toggle
     * actor visibility on blockCount edges and update the active panels and the dialog.
     */
    public final void update() {
        textShown = transitionCount > 0;
        if (delayTicks > 0)
            delayTicks--;
        if (fightState > 0) {
            if (dialog.isInactive())
                switch (fightState) {
                    case 1:
                        // Sequences 0 and 1 go on to the state-2 choice; 4, 5 and 9 skip to state
                        // 4; any other sequence ends.
                        switch (fightSub) {
                            case 0:
                                Payment.prepay(1, 11);
                                showDialog(-1, 0, new StringBuffer().append(SpriteCache.getText(0))
                                        .append(FlagTable.values[0][fightArgs[0]])
                                        .append(SpriteCache.getText(SpriteCache.TEXT_2)).toString(), null, false);
                                fightState = 2;
                                break;

                            case 1:
                                Payment.prepay(1, 17);
                                showDialog(-1, 0, GameDataLoader.labels[6], null, false);
                                fightState = 2;
                                break;

                            case 4:
                                Payment.prepay(1, 3);
                                showDialog(-1, 0, GameDataLoader.labels[2], null, false);
                                fightState = 4;
                                break;

                            case 5:
                                Payment.prepay(1, 2);
                                showDialog(-1, 0, GameDataLoader.labels[0], null, false);
                                fightState = 4;
                                break;

                            case 9:
                                Payment.prepay(1, 2);
                                showDialog(-1, 0, GameDataLoader.labels[1], null, false);
                                fightState = 4;
                                break;

                            default:
                                fightState = 8;
                        }
                        break;

                    case 2:
                        switch (fightSub) {
                            case 0:
                                showDialog(-1, 0, SpriteCache.getText(SpriteCache.TEXT_20),
                                        SpriteCache.getText(SpriteCache.TEXT_22), false);
                                fightState = 3;
                                break;

                            case 1:
                                showDialog(-1, 0, SpriteCache.getText(SpriteCache.TEXT_21),
                                        SpriteCache.getText(SpriteCache.TEXT_22), false);
                                fightState = 3;
                                break;

                            default:
                                fightState = 8;
                        }
                        break;

                    case 3:
                        // Choice 0 continues and any other choice ends the sequence; sequence 9
                        // goes on without extra text.
                        if (choice == 0) {
                            switch (fightSub) {
                                case 0:
                                    showDialog(-1, 0, GameDataLoader.labels[7 + fightArgs[0]], null, false);
                                    fightState = 4;
                                    break;

                                case 1:
                                    showDialog(-1, 0, GameDataLoader.labels[4], null, false);
                                    fightState = 4;
                                    break;

                                case 9:
                                    fightState = 4;
                                    break;

                                default:
                                    fightState = 8;
                            }
                        } else {
                            fightState = 8;
                        }
                        break;

                    case 4:
                        switch (this.fightSub) {
                            case 0: {
                                this.showDialog(-1, 0, SpriteCache.getText(SpriteCache.TEXT_20),
                                        SpriteCache.getText(SpriteCache.TEXT_22), false);
                                this.fightState = 5;
                                break;
                            }
                            case 1: {
                                this.showDialog(-1, 0, SpriteCache.getText(SpriteCache.TEXT_21),
                                        SpriteCache.getText(SpriteCache.TEXT_22), false);
                                this.fightState = 5;
                                break;
                            }
                            case 4: {
                                this.showDialog(-1, 0, SpriteCache.getText(SpriteCache.TEXT_21),
                                        SpriteCache.getText(SpriteCache.TEXT_22), false);
                                this.fightState = 5;
                                break;
                            }
                            case 5: {
                                this.showDialog(-1, 0, SpriteCache.getText(SpriteCache.TEXT_23),
                                        SpriteCache.getText(SpriteCache.TEXT_22), false);
                                this.fightState = 5;
                                break;
                            }
                            case 9: {
                                this.showDialog(-1, 0, SpriteCache.getText(SpriteCache.TEXT_21),
                                        SpriteCache.getText(SpriteCache.TEXT_22), false);
                                this.fightState = 5;
                                break;
                            }
                        }
                        break;

                    case 5:
                        // Choice 0 goes on to payment, with checkPayment called without adding to
                        // verifyScore.
                        if (choice == 0) {
                            checkPayment(false);
                            fightState = 6;
                            break;
                        }
                        fightState = 8;
                        break;

                    case 6:
                        if (Payment.isPaid())
                            fightState = 7;
                        else
                            fightState = 8;
                        break;

                    case 7:
                        // unlock's result is kept: 2 and 3 show failure messages, and other values
                        // show nothing extra.
                        int needSave = 1;
                        int beforeFlag = fightSub;
                        switch (beforeFlag) {
                            case 0:
                                showDialog(-1, 0, new StringBuffer().append(SpriteCache.getText(SpriteCache.TEXT_11))
                                        .append(FlagTable.values[beforeFlag][fightArgs[0]])
                                        .append(SpriteCache.getText(SpriteCache.TEXT_12)).toString(), null, false);
                                needSave = FlagTable.unlock((byte) beforeFlag, fightArgs[0]);
                                if (fightArgs.length > 1) {
                                    // Sequence 0 may carry a level-up: amount, unit id, and 1 to
                                    // announce it.
                                    levelUp(0, fightArgs[1], fightArgs[2], fightArgs[3] == 1);
                                }
                                break;

                            case 1:
                                needSave = FlagTable.unlock((byte) beforeFlag, fightArgs[0]);
                                showDialog(-1, 0, GameDataLoader.labels[5], null, false);
                                if (fightArgs.length > 1) {
                                    // Sequence 1 receives the excess that spendMoney capped and
                                    // adds it back.
                                    money += fightArgs[1];
                                }
                                break;

                            case 4:
                                showDialog(-1, 0, GameDataLoader.labels[7], null, false);
                                needSave = FlagTable.unlock((byte) beforeFlag, fightArgs[0]);
                                break;

                            case 5:
                                shopBusy = true;
                                break;

                            case 9:
                                shopBusy = true;
                                SpriteCache.tasksReset = true;
                                SaveSlots.saveSession();
                                break;

                            default:
                                break;
                        }

                        if (needSave == 2) {
                            showDialog(-1, 0, "开启功能失败!", null, false);
                        } else if (needSave == 3) {
                            showDialog(-1, 0, "保存失败,请手动存档.", null, false);
                        }

                        fightState = 8;
                        break;

                    default:
                        // Closing the sequence undoes the counter increments made by
                        // startSequence.
                        transitionCount--;
                        blockCount--;
                        fightState = 0;
                }
        }
        RingBuffer queue;
        if (!textShown && delayTicks == 0
                && (queue = scriptQueue).size > 0) {
            eventFired = false;

            // Any exception from a command ends this pass; commands already taken off the queue
            // stay gone.
            try {
                runScript();
            } catch (Exception exception) {
            }

        }
        // Actors are hidden once when blockCount becomes positive and shown again once when it
        // returns to 0.
        if (blockCount > 0 && !sceneChanging) {
            sceneMap.setActorsVisible(false);
            sceneChanging = true;
        }
        if (blockCount == 0 && sceneChanging) {
            sceneMap.setActorsVisible(true);
            sceneChanging = false;
        }
        // Only panels marked active are updated; inactive ones keep their state.
        for (int i = 0; i < panels.length; i++) {
            Panel panel;
            if (panels[i] != null
                    && (panel = panels[i]).active)
                panels[i].update();
        }

        dialog.update();
    }

    /**
     * Paints active panels, then the letterbox, the message box, the dialog and transitions on
     * top, in that order.
     */
    public final void paint(Graphics g) {
        for (int i = 0; i < panels.length; i++) {
            Panel panel;
            if (panels[i] != null
                    && (panel = panels[i]).active) {
                panels[i].paint(g);
            }
        }

        ScreenOverlay.drawLetterbox(g);
        if (messageLines != null) {
            g.setColor(0xffffff);
            int width;
            int textWidth = (width = DeviceConfig.boxWidth)
                    - 16;
            int height = messageLines.length - 1;
            // Height is one row per line plus 14. The box sits directly above the default dialog
            // height. For example, two lines with rowHeight 16 give 46 pixels.
            height = DeviceConfig.rowHeight * height + 14;
            int top = DeviceConfig.boxHeight
                    - height - PopupDialog.getDefaultHeight();
            int textTop = top + 7;
            Renderer.drawMenuFrame(g, 0, top, width, height);
            for (int line = 1; line < messageLines.length; line++) {
                String text = messageLines[line];
                // Every line starts at the same x, which centres the widest line inside the
                // 8-pixel margins.
                Renderer.drawShadowedString(g, text, 8 + (textWidth
                        - messageWidth) / 2, textTop + (line - 1)
                        * DeviceConfig.rowHeight, DeviceConfig.landscape);
            }

            Renderer.drawPanel(g, 0, top, width, height, 0);
        }

        dialog.paint(g);
        ScreenOverlay.drawTransitions(g);
    }

    private void createSprite(String as[]) {
        // Only a 17-element command uses the full form; any other length builds a still "1*1*1"
        // sprite with an empty label and draw offsets from as[5] and as[6].
        if (as.length != 17) {
            int i = Integer.parseInt(as[1]);
            String s = "";
            int j = Integer.parseInt(as[2]);
            int k = Integer.parseInt(as[3]);
            ShapeTable sprite = SpriteCache.getObject("1*1*1");
            int spriteId = 1000 + Integer.parseInt(as[4]);
            Mover mover = SpriteCache.getHolder("still");
            Actor actor = new Actor(i, s, j, k, (byte) 0, (byte) 0, (byte) 0, (byte) 1, sprite, spriteId,
                    mover, null, (byte) 0, null);
            actor.setMapCell(sceneMap.width, sceneMap.height, sceneMap.flagLayer);
            actor.drawOffsetX = (short) Integer.parseInt(as[5]);
            actor.drawOffsetY = (short) Integer.parseInt(as[6]);
            sceneMap.addActor(actor);
            return;
        }
        int id = Integer.parseInt(as[1]);
        String label = as[2];
        int x = Integer.parseInt(as[3]);
        int y = Integer.parseInt(as[4]);
        byte facing = (byte) Integer.parseInt(as[5]);
        byte limit = (byte) Integer.parseInt(as[6]);
        byte speed = (byte) Integer.parseInt(as[7]);
        byte animPeriod = (byte) Integer.parseInt(as[8]);
        ShapeTable sprite = SpriteCache.getObject(as[9]);
        int spriteId = 1000 + Integer.parseInt(as[10]);
        Mover mover = SpriteCache.getHolder(as[11]);
        // Controller and attributes come from actionArgs slots, which "cserial" and "caction" must
        // fill first or they stay null.
        RingBuffer controller = (RingBuffer) actionArgs[Integer.parseInt(as[12])];
        byte flags = (byte) Integer.parseInt(as[13]);
        Object attributes[] = (Object[]) actionArgs[Integer.parseInt(as[14])];
        Actor actor = new Actor(id, label, x, y, facing, limit, speed, animPeriod, sprite, spriteId, mover, controller,
                flags, attributes);
        actor.setMapCell(sceneMap.width, sceneMap.height, sceneMap.flagLayer);
        sceneMap.addActor(actor);
    }

    private void moveActor(int i, int j, int k, byte byte0) {
        sceneMap.findActor(i).moveTo(j, k, byte0);
    }

    /**
     * Moves the unit from reserve to the party; does nothing if it is not in reserve.
     */
    private void moveToParty(int i) {
        int j;
        if ((j = indexOfPlayer(reserveParty, i)) < 0)
            return;
        party.addElement(reserveParty.elementAt(j));
        reserveParty.removeElementAt(j);
    }

    private void moveToReserve(int i) {
        int j;
        if ((j = indexOfPlayer(party, i)) < 0)
            return;
        reserveParty.addElement((Unit) party.elementAt(j));
        party.removeElementAt(j);
    }

    private void removeRecruit(int i) {
        int j;
        if ((j = indexOfPlayer(party, i)) < 0)
            return;
        party.removeElementAt(j);
    }

    /**
     * Adds a new unit only if that id is in neither the party nor the reserve.
     */
    private void addRecruit(int i) {
        if (indexOfPlayer(party, i) < 0 && indexOfPlayer(reserveParty,
        i) < 0)
            party.addElement(new Unit(i, false));
    }

    /**
     * Mode 0 adds j levels and mode 1 sets level j, both capped at maxLevel. For example, a table
     * starting at 1 with length 81 caps at 1 + 10 - 1 = 10. Mode 1 does nothing unless it raises
     * the level. Skills learned on the way are added with setSkill.
     */
    private void levelUp(int i, int j, int k, boolean flag) {
        Unit char_c = null;
        for (int n = 0; n < party.size(); n++) {
            Unit unit;
            if ((unit = (Unit) party.elementAt(n)).level == k) {
                char_c = unit;
                break;
            }
        }

        if (char_c == null)
            return;
        int i1 = char_c.getStat(0, 0);
        int l = 0;
        int j1 = 0;
        int ai[];
        int maxLevel = (ai = GameDataLoader.intTables[char_c.level - 1])[0]
                + (ai.length - 1) / 8 - 1;
        switch (i) {
            case 0:
                l = j + i1;
                if (l >= maxLevel)
                    l = maxLevel;
                j1 = l - i1;
                break;

            case 1:
                l = j;
                if (l >= maxLevel)
                    l = maxLevel;
                j1 = l - i1;
                if (j1 <= 0)
                    return;
                break;

            default:
                break;
        }
        if (l <= maxLevel) {
            Vector vector = new Vector();
            char_c.levelUpTo(l, vector);
            for (int k1 = 0; k1 < vector.size(); k1++) {

                setSkill(char_c.level, true,
                        ((Integer) vector.elementAt(k1))
                                .intValue());
            }

            // Announces the gain and each learned skill's name, with '|' separating the lines.
            if (flag && j1 > 0) {
                StringBuffer s;
                (s = new StringBuffer()).append(char_c.name)
                        .append("(等级提升").append(j1).append(
                                "级)|");
                for (int l1 = 0; l1 < vector.size(); l1++) {

                    ItemInfo itemcommodity = SpriteCache
                            .getItem(((Integer) vector.elementAt(l1))
                                    .intValue());
                    s.append("领悟").append(itemcommodity.name)
                            .append(")|");
                }

                queueScript(new String[] {
                        "say", "-1", "0", s.toString()
                }, true);
            }
        }
        // Both messages are queued at the front, so this max-level notice is shown before the
        // level-up notice queued just above.
        if (l >= maxLevel && flag)
            queueScript(new String[] {
                    "say", "-1", "0", "已经升级到满级"
            }, true);
    }

    /**
     * Adds amount to money. When z is set, the amount is positive and flag row 1 is enabled, a
     * found flag caps the total at its value. With z1 it also starts sequence 1 with that flag and
     * the excess. For example, 90 + 20 capped at 100 passes 10. Returns the flag index or -1.
     */
    public final int spendMoney(int amount, boolean z, boolean z1) {
        int existingMoney = money + amount;
        int availableFlag = -1;
        if (z && amount > 0 && FlagTable.enabled[1]) {
            availableFlag = FlagTable.findAvailable(1, -1, existingMoney, 2);
            if (availableFlag != -1) {
                byte changeFlag = 1;
                int availableMoney = FlagTable.values[changeFlag][availableFlag];
                if (z1) {
                    startSequence(1, new int[] {
                            availableFlag, existingMoney - availableMoney
                    });
                }
                existingMoney = availableMoney;
            }
        }
        money = existingMoney;
        return availableFlag;
    }

    /**
     * Returns true when the dialog reports itself inactive.
     */
    public final boolean isDialogShown() {
        return dialog.isInactive();
    }

    public final void clearQueue() {
        scriptQueue.clear();
    }

    /**
     * True when no prompt sequence is running.
     */
    public final boolean isIdle() {
        return fightState <= 0;
    }

    /**
     * Raising both counters blocks the script and hides actors until the sequence's final state
     * lowers them again.
     */
    public final void startSequence(int i, int ai[]) {
        fightState = 1;
        fightSub = i;
        fightArgs = ai;
        shopBusy = false;
        transitionCount++;
        blockCount++;
    }

}
