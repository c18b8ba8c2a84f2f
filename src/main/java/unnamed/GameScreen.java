/*
 * Runs the in-game pause menu: nested lists held in menuGroups and driven by a MenuList, where the
 * menu type on each stack level picks both the input handling in update and the drawing in the
 * public draw hooks. update reads the controller's action and the deepest level's type and row
 * each frame. It rebuilds the Record lists for items, equipment, skills or targets, applies the
 * chosen effect to party members, and sets needsRedraw and redrawTarget. Several draw hooks
 * repaint a shared offscreen background only when that flag names their type, and otherwise copy
 * the cached picture to the screen. setActive(true) must run before those lists are used, because
 * it builds the inventory and skills vectors that every Record.index points into; setActive(false)
 * drops them and the sprite images.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 游戏中界面
public final class GameScreen extends Panel {

    /**
     * One Record list per menu type, 14 in all; update and the draw hooks index it with the type
     * read from the controller stack, so menuGroups[2] is the item list, 4 the equip slots, 6
     * skills, 10 equip choices and 11 targets.
     */
    private Vector[] menuGroups;

    /**
     * Holds the menu stack; getStackField(level, 0) gives that level's menu type and
     * getStackField(level, 1) its selected row, and depth is the deepest open level.
     */
    private MenuList controller = null;

    /**
     * Frame numbers in sprite sheet 6041 for the three footer entries of menu 0, in row order.
     */
    private byte[] cellIconIds;

    /**
     * Frame numbers in sheet 6041 for the rows of menu 1.
     */
    private byte[] rowIconIds;

    /**
     * Frame numbers in sheet 6041 for the six rows of menu 3.
     */
    private byte[] tabIconIds;

    /**
     * Set by setActive(true); while false, update refuses main entries 0 and 1 by popping the
     * level that was just pushed.
     */
    private boolean dataLoaded = false;

    // 队员面板的坐标参数
    private int cardWidth = 58;

    /**
     * Left edge of the first member card; the overview places card n at cardX + (cardWidth - 1) *
     * n, so neighbouring cards share a one-pixel border, e.g. x = 2, 59 and 116.
     */
    private int cardX = 2;

    /**
     * Top of every member card and of the panels placed beside it.
     */
    private int cardY = 3;

    /**
     * Full card height in the overview, view and skill screens; the equip screen uses the shorter
     * equipCardHeight.
     */
    private int cardHeight = 192;

    /**
     * Portrait box offset inside a card, passed to drawItemCard together with portraitWidth and
     * portraitHeight.
     */
    private int portraitOffsetX = 5;

    private int portraitOffsetY = 4;

    private int portraitWidth = 46;

    private int portraitHeight = 117;

    /**
     * Per-portrait horizontal shift, indexed by the member's typeId, so typeId must stay within
     * 0..4; drawItemCard uses it both to move the draw position left and as the tile's source
     * offset.
     */
    private byte[] portraitShift = {27, 27, 32, 27, 32};

    /**
     * Width of the visible portrait tile; the right switch arrow is placed just past it.
     */
    private byte portraitClipWidth = 42;

    /**
     * Height of the visible portrait tile; it also sets the member name's y and vertically centres
     * the switch arrows.
     */
    private byte portraitClipHeight = 113;

    /**
     * Offset of the HP icon inside an overview card; the HP number is drawn 24 pixels right and 2
     * lower.
     */
    private int hpIconOffsetX = 2;

    private int hpIconOffsetY = 123;

    /**
     * Offset of the first stat bar icon in an overview card; the second bar sits barSpacing lower.
     */
    private int barOffsetX = 2;

    private int barOffsetY = 145;

    private int barSpacing = 18;

    /**
     * Derived from barOffsetY, so the numbers sit 5 pixels above their bars: 145 - 5 = 140.
     */
    private int barValueY = barOffsetY - 5;

    /**
     * Gap between a bar icon and its number.
     */
    private int barValueOffsetX = 10;

    private int levelOffsetX = 2;

    /**
     * Vertical offset of the level icon and number inside an overview card.
     */
    private int levelOffsetY = 174;

    private int footerHeight = 24;

    /**
     * Top of the footer strip, footerHeight above the item area's bottom; with an itemHeight of
     * 208 it would be 184.
     */
    private int footerY = DeviceConfig.itemHeight - footerHeight;

    /**
     * Horizontal step between footer entries; drawCell places entry n at 10 + 44 * n, and the
     * system list box is moved to 3 + 2 * 44 = 91.
     */
    private int footerItemSpacing = 44;

    /**
     * Left edge of the pop-up box drawn by drawListBox; update sets it to 3 for the party menu or
     * 91 for the system menu before the box opens.
     */
    private int listBoxX = 0;

    /**
     * Card height on the equip screen, shorter than cardHeight to leave room for the slot list
     * below.
     */
    private int equipCardHeight = 126;

    /**
     * Starts one pixel left of the card's right edge so the two frames share a border: 2 + 58 - 1
     * = 59.
     */
    private int statsX = cardX + cardWidth - 1;

    private int statsY = this.cardY;

    /**
     * Fills the rest of the width minus a 2-pixel margin.
     */
    private int statsWidth = DeviceConfig.itemWidth - statsX - 2;

    /**
     * Tall enough for three rows of two stats at 16 pixels per row as drawBody lays them out.
     */
    private int statsHeight = 55;

    // 成对存放：属性编号，图标帧
    private int[] statIconPairs = {2, 0, 4, 1, 6, 2, 8, 3, 11, 4, 12, 5};

    /**
     * The equip detail box sits right under the stats box.
     */
    private int equipDetailX = statsX;

    /**
     * Starts on the stats box's last row, sharing its border: 3 + 55 - 1 = 57.
     */
    private int equipDetailY = statsY + statsHeight - 1;

    private int equipDetailWidth = statsWidth;

    /**
     * Ends level with the equip card: 126 - 55 + 1 = 72, and 57 + 72 = 129 = cardY +
     * equipCardHeight.
     */
    private int equipDetailHeight = equipCardHeight - statsHeight + 1;

    private int equipListX = cardX;

    /**
     * Slot list starts on the equip card's last row: 3 + 126 - 1 = 128; drawBody also anchors the
     * menu there.
     */
    private int equipListY = this.cardY + equipCardHeight - 1;

    private int equipListWidth = DeviceConfig.itemWidth - 4;

    /**
     * Room for three slot rows with 4 pixels of padding each.
     */
    private int equipListHeight = 3 * (DeviceConfig.rowStride + 4);

    /**
     * Labels for the three equipment slots, indexed by row in drawCell type 4.
     */
    private String[] slotNames;

    /**
     * Row inserted first in every equip choice list by buildTargetCells; choosing it (index 0)
     * removes the slot's current item, and paintSlot skips it because its index does not point
     * into inventory.
     */
    private Record blankCell;

    /**
     * Stats panel on the member view screen, beside the card and overlapping its border by one
     * pixel.
     */
    private int statusPanelX = cardX + cardWidth - 1;

    private int statusPanelY = this.cardY;

    /**
     * Leaves a 3-pixel right margin.
     */
    private int statusPanelWidth = DeviceConfig.itemWidth - statusPanelX - 3;

    private int statusPanelHeight = cardHeight;

    /**
     * Skill list panel beside the card on the skill screen.
     */
    private int skillPanelX = cardX + cardWidth - 1;

    private int skillPanelY = this.cardY;

    private int skillPanelWidth = DeviceConfig.itemWidth - skillPanelX - 3;

    /**
     * Height of the skill list box; the description box starts on its last row.
     */
    private int skillListHeight = 95;

    /**
     * 3 + 95 - 1 = 97.
     */
    private int skillInfoY = skillPanelY + skillListHeight - 1;

    /**
     * Makes the description box end at the card's bottom: 192 + 3 - 97 = 98.
     */
    private int skillInfoHeight = cardHeight + this.cardY - skillInfoY;

    /**
     * Printed before the skill's cost in drawItem type 6.
     */
    private String costLabel = "消耗精力:";

    private int headerX = 0;

    private int headerY = 0;

    private int headerWidth = DeviceConfig.itemWidth;

    /**
     * Height of the category tab strip on the item screen.
     */
    private int headerHeight = 52;

    /**
     * The item list starts one pixel under the tab strip: 52 + 1 = 53.
     */
    private int listTop = 0 + headerHeight + 1;

    private int listX = 0;

    /**
     * The list panel runs from listTop to the bottom of the item area.
     */
    private int listHeight = DeviceConfig.itemHeight - listTop;

    private int listWidth = headerWidth;

    /**
     * Pixels for item rows; menu layout row 2 shows listAreaHeight / rowStride rows.
     */
    private int listAreaHeight = 80;

    /**
     * Divider between the item rows and the description text: 53 + 80 + 8 = 141.
     */
    private int descY = listTop + listAreaHeight + 8;

    /**
     * Party index shown on the member view (type 5); setActive clamps it to the party size and
     * update wraps it with keys 4 and 5.
     */
    private int viewedMember;

    /**
     * Party index shown on the equip screen, kept in range the same way.
     */
    private int equipMember;

    /**
     * Index into categoryTypes (0..2), wrapped by keys 4 and 5 on the item screen.
     */
    private int itemCategory;

    /**
     * Party index whose skills are listed and who pays their cost.
     */
    private int skillMember;

    // 各物品分类包含的物品类型
    private short[][] categoryTypes = {{0, 1, 2, 3}, {10, 11, 12, 13, 14, 15}, {30}};

    // 各装备栏可用的物品类型
    private short[][] slotTypes = {{10}, {11}, {12}};

    /**
     * Shared row for an empty equip slot; buildEquipCells reuses this one object for every empty
     * slot and drawCell detects it by comparing names.
     */
    private final Record placeholderCell = new Record(SpriteCache.getText(SpriteCache.TEXT_40), SpriteCache.getText(SpriteCache.TEXT_40), -1);

    /**
     * Equip slot row chosen in menu 4 (0..2); it indexes itemCounts, slotTypes and slotNames.
     */
    private int selectedSlot = 0;

    /**
     * Incremented at the end of each update that does not return early and reset by setActive; it
     * drives the paint offset and the arrow animations.
     */
    private int frameCount;

    /**
     * Per-stat bonuses of the equipped item, indexed by the stat ids stored in item params; 19
     * entries, so every stat id in the data must be below 19.
     */
    private int[] currentStats = new int[19];

    /**
     * Per-stat bonuses of the highlighted candidate, compared against currentStats.
     */
    private int[] candidateStats = new int[19];

    /**
     * Log scroll position in lines, kept between visibleLines - totalLines and 0.
     */
    private int logScroll;

    /**
     * +1, -1 or 0 depending on which scroll key started the current step.
     */
    private int logScrollStep;

    /**
     * 0 when idle; a key press sets it to 3 and the same update raises it to 4, so the next paint
     * moves one line and drops it to 1. The next update then sees a non-zero delay, sets the step
     * to 0 and the delay to 0, so with one paint between updates a held key moves one line every
     * other update.
     */
    private int logScrollDelay;

    /**
     * Repaint counter for the log; drawList type 7 sets it to 1 on each call and counts it down
     * afterwards.
     */
    private int logRedraw;

    /**
     * All log entries joined into one string with '|' between them; built when system entry 0 is
     * chosen and dropped by setActive(false).
     */
    private String logText;

    /**
     * One-based save slot picked in menu 8, read by the confirm menu when it saves or loads.
     */
    private int saveSlot = 0;

    private boolean busy = false;

    /**
     * Owned items collected in setActive(true); Record.index in the item and equip lists points
     * into it, and used-up entries are replaced with null instead of removed so those indices stay
     * valid.
     */
    private Vector inventory;

    /**
     * Abilities of every party member, appended in party order; Record.index in the skill list
     * points into it.
     */
    private Vector skills;

    /**
     * Asks the draw hooks to rebuild the shared offscreen background; the hook whose type matches
     * redrawTarget repaints it and clears the flag.
     */
    private boolean needsRedraw = false;

    /**
     * Menu type whose background should be rebuilt: 0 overview, 2 items, 4 or 10 equip, 6 skills.
     */
    private int redrawTarget = -1;

    /**
     * Text shown and scrolled by menu type 12.
     */
    private String helpText;

    /**
     * Same press-and-repeat counter as logScrollDelay, used for the help text.
     */
    private int helpScrollDelay;

    /**
     * Help scroll position in lines, kept between visibleRows - totalLines and 0.
     */
    private int helpScroll;

    private int helpScrollStep;

    private int helpRedraw;

    /**
     * Flat list passed to Renderer.drawRectList behind each portrait: three colours, each followed
     * by two small numbers.
     */
    private int[] colorPalette;

    /**
     * Builds every fixed menu up front; the item, equip, skill and target lists stay empty until
     * update fills them.
     */
    public GameScreen(ScriptRunner game) {
        super(game);
        new Vector();
        helpText = GameDataLoader.gameName;
        // Three groups of colour and two numbers, consumed by drawItemCard.
        colorPalette = new int[]{0x9F9C6F, 0, 0, 0xFFFFFF, 1, 1, 0xE2AE59, 2, 2};
        slotNames = new String[]{SpriteCache.getText(SpriteCache.TEXT_60), SpriteCache.getText(SpriteCache.TEXT_61), SpriteCache.getText(SpriteCache.TEXT_62)};
        blankCell = new Record(SpriteCache.getText(SpriteCache.TEXT_63), SpriteCache.getText(SpriteCache.TEXT_40), -1);
        // Icon sheet and frame for the blank row, matching the limits[0] and limits[1] pair that
        // item rows get.
        blankCell.limits[0] = 6031;
        blankCell.limits[1] = 0;
        // One list per menu type; the count must match the 14 rows of layouts.
        menuGroups = new Vector[14];
        for (int idx = 0; idx < 14; idx++) {
            menuGroups[idx] = new Vector();
        }
        // One 8-number layout row per menu type in the same order as menuGroups; row 2 is computed
        // from the item list geometry, so changing listWidth, listAreaHeight, listX or listTop
        // moves that list.
        int[][] layouts = {
                {100, 3, 0, 1, 0, 0, 0, 0},
                {35, 3, 0, 1, 0, 1, 0, 0},
                {(short) (listWidth - 20), (short) (listAreaHeight / DeviceConfig.rowStride), 2, 1, 0, (short) ((short) listX + 10), (short) listTop, 15},
                {35, 6, 0, 1, 0, 96, 0, 0},
                {160, 3, 2, 0, 0, 8, 135, 13},
                {67, 1, 0, 0, 0, 0, 0, 0},
                {98, 3, 2, 1, 0, 68, 11, 13},
                {176, 1, 0, 0, 1, -1, -1, 0},
                {104, 3, 0, 1, 0, -1, -1, 53},
                {48, 3, 0, 1, 1, -1, -1, 21},
                {154, 3, 2, 0, 0, 12, 135, 15},
                {120, 3, 0, 1, 0, -1, -1, 21},
                {120, 1, 0, 1, 1, -1, -1, 0},
                {48, 2, 0, 0, 1, -1, -1, 21}
        };

        String[] mainLabels = {SpriteCache.getText(SpriteCache.TEXT_22), SpriteCache.getText(SpriteCache.TEXT_20), SpriteCache.getText(SpriteCache.TEXT_23)};

        String[] partyLabels = {SpriteCache.getText(SpriteCache.TEXT_24), SpriteCache.getText(SpriteCache.TEXT_25), SpriteCache.getText(SpriteCache.TEXT_19)};

        String[] systemLabels = {SpriteCache.getText(SpriteCache.TEXT_26), SpriteCache.getText(SpriteCache.TEXT_28), SpriteCache.getText(SpriteCache.TEXT_29), SpriteCache.getText(SpriteCache.TEXT_30), "帮助", SpriteCache.getText(SpriteCache.TEXT_31)};

        // The last array pairs each entry with the menu group it opens; here main entries 0, 1 and
        // 2 lead to groups 1, 2 and 3, which update fills or positions when the entry is chosen.
        IoUtil.fillMenu(menuGroups[0], mainLabels, null, new int[]{1, 2, 3});

        // Party entries lead to equip (4), view (5) and skills (6).
        IoUtil.fillMenu(menuGroups[1], partyLabels, null, new int[]{4, 5, 6});

        // System entries 1 and 2 both open the save slot list (8); the confirm handler tells them
        // apart by reading this menu's row two levels up, 1 meaning save and 2 meaning load.
        IoUtil.fillMenu(menuGroups[3], systemLabels, null, new int[]{7, 8, 8, 9, 12, 13});

        // Confirm menu: update treats row 0 as yes and any other row as no.
        IoUtil.fillMenu(menuGroups[13], new String[]{
                SpriteCache.getText(SpriteCache.TEXT_32),
                SpriteCache.getText(SpriteCache.TEXT_33)
        }, null, null);

        // Single-entry group used by the member view (type 5).
        IoUtil.fillMenu(menuGroups[5], new String[]{
                SpriteCache.getText(SpriteCache.TEXT_40)
        }, null, new int[]{-1});

        // Three save slots, each leading to the confirm menu; refreshTabIcons replaces the labels
        // of slots that hold a save.
        IoUtil.fillMenu(menuGroups[8], new String[]{
                SpriteCache.getText(SpriteCache.TEXT_34),
                SpriteCache.getText(SpriteCache.TEXT_35),
                SpriteCache.getText(SpriteCache.TEXT_36)
        }, null, new int[]{13, 13, 13});

        // Volume choices; update turns row n into volume n * 33, so 0, 33 or 66, and row 0 stops
        // the music.
        IoUtil.fillMenu(menuGroups[9], new String[]{
                SpriteCache.getText(SpriteCache.TEXT_37),
                SpriteCache.getText(SpriteCache.TEXT_38),
                SpriteCache.getText(SpriteCache.TEXT_39)
        }, null, null);

        controller = new MenuList(menuGroups, layouts);
        controller.innerPadding = 2;

        // Footer icon frames for the three main entries.
        cellIconIds = new byte[]{5, 0, 1};

        rowIconIds = new byte[]{4, 3, 2};

        tabIconIds = new byte[]{6, 7, 8, 9, 11, 10};
        visible = false;
    }

    /**
     * Entering rebuilds the data the menus index into; leaving drops it and unloads the sprites
     * the screen used.
     */
    public final void setActive(boolean active) {
        if (active) {
            // Starts again from the root menu.
            controller.reset();
            int partySize = game.party.size();
            // A member may have left the party since the last visit, so the remembered indices are
            // pulled back into range.
            if (viewedMember >= partySize) {
                viewedMember = partySize - 1;
            }

            if (equipMember >= partySize) {
                equipMember = partySize - 1;
            }

            if (skillMember >= partySize) {
                skillMember = partySize - 1;
            }

            busy = false;
            dataLoaded = true;
            inventory = new Vector();
            // Gathers owned items into a fresh vector; earlier indices are no longer valid.
            SpriteCache.collectOwnedItems(null, inventory);
            skills = new Vector();
            // All members' abilities go into one vector, so buildCompareCells must be told whose
            // abilities to look up.
            for (int idx = 0; idx < game.party.size(); idx++) {
                Unit member = (Unit) game.party.elementAt(idx);
                SpriteCache.addItems(member.abilities, skills);
            }
            // Forces the overview background to be rebuilt on the first paint.
            needsRedraw = true;
            redrawTarget = 0;
        } else {
            logText = null;
            // Relies on setActive(true) having run first, since both vectors are created there.
            inventory.removeAllElements();
            inventory = null;
            skills.removeAllElements();
            skills = null;
            // Empties the lists built at run time; the fixed menus from the constructor stay.
            menuGroups[2].removeAllElements();
            menuGroups[4].removeAllElements();
            menuGroups[6].removeAllElements();
            menuGroups[10].removeAllElements();
            menuGroups[11].removeAllElements();
            // Frees the sheets loaded while drawing these screens; they are loaded again on
            // demand.
            SpriteCache.removeImage(6071);
            SpriteCache.removeImage(6036);
            SpriteCache.removeImage(6044);
            SpriteCache.removeImage(6032);
            SpriteCache.removeImage(6051);
            SpriteCache.removeImage(6035);
            SpriteCache.removeImage(6053);
            SpriteCache.removeImage(6034);
            SpriteCache.removeImage(6033);
            SpriteCache.removeImage(6043);
            SpriteCache.removeImage(6042);
            SpriteCache.removeImage(6038);
            SpriteCache.removeImage(6041);
            SpriteCache.removeImage(6046);
            SpriteCache.removeImage(6031);
            SpriteCache.removeImage(6075);
        }
        // Restarts the animation counter whichever way the screen switches.
        frameCount = 0;
    }

    // 刷新存档信息
    private void refreshTabIcons() {
        // Slots are numbered 1..3 for SaveSlots and 0..2 in the menu.
        for (int idx = 0; idx < 3; idx++) {
            Record slot = (Record) menuGroups[8].elementAt(idx);
            // A time above zero marks a slot that holds a save; empty slots keep the labels set in
            // the constructor.
            if (SaveSlots.getTime(idx + 1) > 0L) {
                slot.label = SaveSlots.getSlotLabel(idx + 1);
                slot.limits[3] = 10;
            }
        }
    }

    // 列出队员的三个装备栏
    private void buildEquipCells(Unit member) {
        // Refills menu 4 with exactly three rows, one per slot, whatever is equipped.
        Vector cells = menuGroups[4];
        cells.removeAllElements();

        for (int idx = 0; idx < 3; idx++) {
            Record cell = placeholderCell;
            // itemCounts holds the equipped item id for each slot; zero or less means empty.
            if (member.itemCounts[idx] > 0) {
                short itemId = member.itemCounts[idx];
                int found = -1;
                // Finds the inventory position holding that id, so the row's index can be used by
                // drawCell and drawItem like other item rows.
                for (int j = 0; j < inventory.size(); j++) {
                    ItemInfo ii = (ItemInfo) inventory.elementAt(j);
                    if (ii != null && ii.id == itemId) {
                        found = j;
                        break;
                    }
                }

                ItemInfo ii = (ItemInfo) inventory.elementAt(found);
                cell = new Record(ii.name, ii.description, 10);
                cell.limits[0] = 6046;
                cell.limits[1] = ii.params[0];
                // drawCell type 4 reads the item back through this index.
                cell.index = found;
            }
            // Set on the shared placeholder as well, since the empty slot reuses that object.
            cell.kind = 10;
            cells.addElement(cell);
        }
    }

    /**
     * Fills the item list for a category and marks each row: types 10..12 get kind -2, which makes
     * update show a message; other types above 4 get -1, which update ignores; types 0..4 get 11
     * and can be used. For category 2 (type 30) every row becomes -1.
     */
    private void buildFocusCells(int category) {
        Vector cells = menuGroups[2];
        // fillCellsByType clears menu 2 first, so rows never pile up between calls.
        fillCellsByType(categoryTypes[category], cells);

        for (int idx = 0; idx < cells.size(); idx++) {
            Record cell = (Record) cells.elementAt(idx);
            // Each row's index points back into inventory.
            ItemInfo ii = (ItemInfo) inventory.elementAt(cell.index);

            if (ii.type >= 10 && ii.type <= 12) {
                cell.kind = -2;
            } else if (ii.type > 4) {
                cell.kind = -1;
            } else {
                cell.kind = 11;
            }
        }
    }

    /**
     * Lists a member's abilities and marks the rows: -1 when the cost in params[2] is above the
     * member's stat 5, and -2 when the member has moved or the type is above 23. The -2 test runs
     * second, so it wins when both apply; update answers each mark with a dialog.
     */
    private void buildCompareCells(Unit member) {
        Vector cells = menuGroups[6];
        // Draws from member.abilities against the shared skills vector; each row's index points
        // into skills.
        IoUtil.buildItemList(member.abilities, skills, cells, 11);
        for (int i = 0; i < cells.size(); i++) {
            Record cell = (Record) cells.elementAt(i);
            ItemInfo ii = (ItemInfo) skills.elementAt(cell.index);
            if (ii.params[2] > member.getStat(5, 0)) {
                cell.kind = -1;
            }

            if (member.hasMoved || ii.type > 23) {
                cell.kind = -2;
            }
        }
    }

    /**
     * Clears the list, then adds one row per inventory entry whose type is in types and which
     * still has an unreserved copy.
     */
    private void fillCellsByType(short[] types, Vector cells) {
        cells.removeAllElements();

        for (int idx = 0; idx < inventory.size(); idx++) {
            ItemInfo ii = (ItemInfo) inventory.elementAt(idx);
            // Null marks an item used up in update case 11; count equal to reserved leaves nothing
            // free to use.
            if (ii == null || ii.count == ii.reserved) {
                continue;
            }

            // The break after a match keeps an item from being added twice if a type is listed
            // twice.
            for (int j = 0; j < types.length; j++) {
                if (ii.type == types[j]) {
                    Record cell;
                    (cell = new Record(ii.name, ii.description, -1)).index = idx;
                    cell.limits[0] = 6046;
                    cell.limits[1] = ii.params[0];
                    // 剩余数量
                    cell.limits[2] = ii.count - ii.reserved;

                    // Rows follow inventory order.
                    cells.addElement(cell);
                    break;
                }
            }
        }
    }

    /**
     * Builds the equip choices for one slot from the items whose type matches slotTypes[slot],
     * then puts the blank row first so row 0 always means unequip.
     */
    private void buildTargetCells(Unit member, int slot) {
        Vector cells = menuGroups[10];
        fillCellsByType(slotTypes[slot], cells);

        for (int idx = 0; idx < cells.size(); idx++) {
            Record cell = (Record) cells.elementAt(idx);
            ItemInfo ii = (ItemInfo) inventory.elementAt(cell.index);
            short owner = ii.params[1];
            // params[1] is an owner value; zero fits anyone, otherwise it must equal member.level.
            if (owner != 0 && owner != member.level) {
                // Stepping idx back keeps the loop on the element that slid into this position.
                cells.removeElementAt(idx--);
            }
        }
        // update case 10 relies on this position: index 0 removes the current item, higher rows
        // equip the chosen one.
        cells.insertElementAt(blankCell, 0);
    }

    // 0：全部队员 1：未行动的队员 2：已行动的队员
    private void buildCandidateCells(int filter) {
        // Menu 11 lists possible targets; each row's index is a party index.
        Vector cells = menuGroups[11];
        cells.removeAllElements();

        for (int idx = 0; idx < game.party.size(); idx++) {
            Unit member = (Unit) game.party.elementAt(idx);
            // && binds tighter than ||, so this reads: any member for 0, unmoved ones for 1, moved
            // ones for 2.
            if (filter == 0 || filter == 1 && !member.hasMoved || filter == 2 && member.hasMoved) {
                Record cell;
                (cell = new Record(member.name, null, -1)).index = idx;
                cells.addElement(cell);
            }
        }
    }

    /**
     * Runs once per frame and only does anything while game.isDialogShown() returns true. The
     * controller's action is treated as 2 for choosing an entry and 3 for leaving a level; each
     * menu type then updates its list, moves between party members, or applies an item, skill,
     * equip, save or volume choice.
     */
    public final void update() {
        if (!game.isDialogShown()) {
            return;
        }
        // Advances the menu and reports what happened this frame; the fields read next describe
        // the level reached after that.
        int action = controller.update();
        int type = controller.getStackField(controller.depth, (byte) 0);
        int index = controller.getStackField(controller.depth, (byte) 1);
        Record cell = controller.getItem(controller.depth);

        boolean changed = false;

        // Each case handles the menu type at the deepest level.
        switch (type) {
            case 0:
                if (action == 2) {
                    switch (index) {
                        case 0:
                            // Items and the party menu need the data loaded by setActive.
                            if (!dataLoaded) {
                                // Undoes the push so the unavailable submenu does not stay open.
                                controller.pendingPops = 1;
                                return;
                            }
                            // Places the party pop-up box under the first footer entry.
                            listBoxX = 3;
                            break;

                        case 1:
                            if (!dataLoaded) {
                                controller.pendingPops = 1;
                                return;
                            }
                            buildFocusCells(itemCategory);
                            needsRedraw = true;
                            redrawTarget = 2;
                            break;

                        case 2:
                            // Places the system box under the third footer entry: 3 + 2 * 44 = 91.
                            listBoxX = 3 + (footerItemSpacing << 1);
                            break;
                        default:
                            break;
                    }
                } else if (action == 3) {
                    // Leaving the root menu closes the pause screen.
                    game.switchStage(4, 0);
                }
                break;

            case 1:
                if (action == 2) {
                    switch (index) {
                        case 0:
                            // Opening equip or skills rebuilds the list for the remembered member
                            // and asks for that screen's background.
                            buildEquipCells((Unit) game.party.elementAt(equipMember));
                            redrawTarget = 4;
                            needsRedraw = true;
                            break;
                        case 2:
                            buildCompareCells((Unit) game.party.elementAt(skillMember));
                            needsRedraw = true;
                            redrawTarget = 6;
                            break;
                        default:
                            break;
                    }
                }
                break;

            case 2: {
                // 物品
                if (TouchControls.isKeyDown(4)) {
                    // Keys 4 and 5 move between categories with wraparound; going left from 0
                    // reaches 2.
                    if (--itemCategory < 0) {
                        itemCategory = categoryTypes.length - 1;
                    }
                    changed = true;
                } else if (TouchControls.isKeyDown(5)) {
                    if (++itemCategory >= categoryTypes.length) {
                        itemCategory = 0;
                    }
                    changed = true;
                }

                if (changed) {
                    TouchControls.clearKeys();
                    // The list has changed, so the selection goes back to the first row.
                    controller.setIndex(type, 0);

                    buildFocusCells(itemCategory);

                    needsRedraw = true;
                    redrawTarget = 2;
                }

                if (action == 2) {
                    ItemInfo ii = (ItemInfo) inventory.elementAt(cell.index);
                    // A -2 row (equipment types) shows a message instead of opening the target
                    // list.
                    if (cell.kind == -2) {
                        game.showDialog(-1, 0, SpriteCache.getText(SpriteCache.TEXT_48), null, true);
                        return;
                    }
                    // A -1 row is ignored silently.
                    if (cell.kind == -1) {
                        return;
                    }

                    // Odd item types affect every listed target, so the next level is flagged to
                    // treat the list as a whole; case 11 makes the same odd check.
                    controller.frameFlags[controller.depth + 1] = ii.type % 2 > 0;
                    // Types whose value mod 4 is 2 or 3 target members who have moved, the others
                    // members who have not; type 3, for example, hits all moved members.
                    if (ii.type % 4 > 1) {
                        buildCandidateCells(2);
                    } else {
                        buildCandidateCells(1);
                    }

                    // With nobody to target, the target menu closes again at once.
                    if (menuGroups[11].size() < 1) {
                        controller.pendingPops = 1;
                    }
                } else if (action == 3) {
                    // Going back shows the overview, so its background must be repainted.
                    needsRedraw = true;
                    redrawTarget = 0;
                }
                break;
            }

            case 3:
                if (action == 2) {
                    switch (index) {
                        case 0: {
                            // 拼接日志文本，并把滚动位置设在最新内容
                            StringBuffer buffer = new StringBuffer();
                            // Builds the log text newest entry first, counts its lines at the
                            // log's text width, and starts the view so that the lines of type-2
                            // entries are scrolled past.
                            Vector log = game.scheduledMissions;
                            // The same width expression drawList type 7 uses for the log area.
                            int textWidth = DeviceConfig.itemWidth - 10 - (controller.marginX << 1);
                            int hiddenLines = 0;
                            int totalLines = 0;
                            // Walks from the last entry back to the first.
                            for (int idx = log.size() - 1; idx >= 0; idx--) {
                                NamedValue entry = (NamedValue) log.elementAt(idx);
                                buffer.append("# ");
                                // extra 0 adds a fixed one-line message; 1 and 2 add the entry's
                                // label wrapped in brackets.
                                switch (entry.extra) {
                                    case 0:
                                        buffer.append(SpriteCache.getText(SpriteCache.TEXT_64));
                                        totalLines++;
                                        break;
                                    case 1:
                                        buffer.append('(');
                                        buffer.append(entry.label);
                                        buffer.append(')');
                                        totalLines += Renderer.lineCount(entry.label, textWidth);
                                        break;
                                    case 2:
                                        buffer.append('[');
                                        buffer.append(entry.label);
                                        buffer.append(')');
                                        // Lines from type-2 entries count as hidden, so the
                                        // opening scroll position skips them.
                                        hiddenLines += Renderer.lineCount(entry.label, textWidth);
                                        totalLines += Renderer.lineCount(entry.label, textWidth);
                                        break;
                                    default:
                                        break;
                                }
                                // '|' separates entries; none follows the last one.
                                if (idx > 0) {
                                    buffer.append("|");
                                }
                            }
                            // Example: 12 total lines, 6 hidden and 8 visible give -6 here, then
                            // the clamp below raises it to -4 so the view never runs past the end.
                            logScroll = -hiddenLines;
                            int top = controller.marginY + 1;
                            // The same visible-line count drawList type 7 computes.
                            int visibleLines = (DeviceConfig.itemHeight - top - (controller.marginY << 1)) / DeviceConfig.rowStride;
                            if (logScroll < visibleLines - totalLines) {
                                logScroll = visibleLines - totalLines;
                            }
                            logText = buffer.toString();
                            break;
                        }

                        case 1:
                        case 2:
                            // Save and load both show the slot list with fresh labels and start on
                            // the current slot, converting its one-based number to a row.
                            refreshTabIcons();
                            controller.setIndex(8, SaveSlots.getCurrentSlot() - 1);
                            break;

                        case 3:
                            // The volume menu opens only when DeviceConfig.idleLimit is positive;
                            // otherwise a message is shown and the menu is popped.
                            if (DeviceConfig.idleLimit > 0) {
                                controller.setIndex(9, GameCanvas.configLevel);
                                break;
                            }
                            game.showDialog(-1, 0, "不支持音乐", null, true);
                            controller.pendingPops = 1;
                            break;

                        case 4: // 显示操作帮助
                            // Starts the help screen with a full repaint.
                            helpRedraw = 1;
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 4:
                if (TouchControls.isKeyDown(4)) {
                    // Switching member rebuilds the slot rows and reuses the current redrawTarget.
                    if (--equipMember < 0) {
                        equipMember = game.party.size() - 1;
                    }
                    changed = true;
                } else if (TouchControls.isKeyDown(5)) {
                    if (++equipMember >= game.party.size()) {
                        equipMember = 0;
                    }
                    changed = true;
                }

                if (changed) {
                    TouchControls.clearKeys();
                    buildEquipCells((Unit) game.party.elementAt(equipMember));
                    needsRedraw = true;
                }

                if (action == 2) {
                    // Remembers the slot for case 10 and drawList type 10, then lists what can go
                    // in it.
                    selectedSlot = index;
                    buildTargetCells((Unit) game.party.elementAt(equipMember), selectedSlot);
                } else if (action == 3) {
                    needsRedraw = true;
                    redrawTarget = 0;
                }
                break;
            case 5:
                // 查看
                if (TouchControls.isKeyDown(4)) {
                    // The member view draws live, so changing the index is enough.
                    if (--viewedMember < 0) {
                        viewedMember = game.party.size() - 1;
                    }
                    TouchControls.clearKeys();
                } else if (TouchControls.isKeyDown(5)) {
                    if (++viewedMember >= game.party.size()) {
                        viewedMember = 0;
                    }
                    TouchControls.clearKeys();
                }
                break;
            case 6:
                if (TouchControls.isKeyDown(4)) {
                    if (--skillMember < 0) {
                        skillMember = game.party.size() - 1;
                    }
                    changed = true;
                } else if (TouchControls.isKeyDown(5)) {
                    if (++skillMember >= game.party.size()) {
                        skillMember = 0;
                    }
                    changed = true;
                }

                // Same member cycling as the equip screen, but also resets the row, since the list
                // length can change.
                if (changed) {
                    TouchControls.clearKeys();
                    controller.setIndex(type, 0);
                    buildCompareCells((Unit) game.party.elementAt(skillMember));
                    needsRedraw = true;
                    redrawTarget = 6;
                }
                if (action == 2) {
                    // Rows marked -1 by buildCompareCells show a fixed message and stop.
                    if (cell.kind == -1) {
                        game.showDialog(-1, 0, "\u5a9b\u80fd\u4e0d\u8db3", null, true);
                        return;
                    }
                    // Rows marked -2 also stop with a message.
                    if (cell.kind == -2) {
                        game.showDialog(-1, 0, "此时不能使用", null, true);
                        return;
                    }

                    ItemInfo ii = (ItemInfo) skills.elementAt(cell.index);
                    // Skills use the same targeting rules as items: odd types hit every listed
                    // target, and type mod 4 chooses moved or unmoved members.
                    controller.frameFlags[controller.depth + 1] = ii.type % 2 > 0;
                    if (ii.type % 4 > 1) {
                        buildCandidateCells(2);
                    } else {
                        buildCandidateCells(1);
                    }

                    if (menuGroups[11].size() < 1) {
                        controller.pendingPops = 1;
                    }
                } else if (action == 3) {
                    needsRedraw = true;
                    redrawTarget = 0;
                }
                break;

            case 7:
                // 日志滚动
                if (TouchControls.isKeyDown(2) && logScrollDelay == 0) {
                    // Starts a scroll step only when no step is pending; see logScrollDelay for
                    // the timing.
                    logScrollStep = 1;
                    logScrollDelay = 3;
                } else if (TouchControls.isKeyDown(3) && logScrollDelay == 0) {
                    logScrollStep = -1;
                    logScrollDelay = 3;
                } else {
                    logScrollStep = 0;
                }
                if (logScrollStep != 0) {
                    logScrollDelay++;
                    logRedraw = 2;
                } else {
                    logScrollDelay = 0;
                }

                if (action == 2) {
                    // Choosing closes the log.
                    controller.pendingPops = 1;
                }
                break;

            case 8:
                if (action == 2) {
                    // Menu rows are 0-based, SaveSlots numbers are 1-based.
                    saveSlot = index + 1;
                }
                break;

            case 9:
                if (action == 2) {
                    // Row n sets volume n * 33 and stores the row as the config level.
                    SoundManager.setVolume(index * 33);
                    GameCanvas.configLevel = index;

                    // Any level above zero restarts the current track; level 0 closes sound.
                    if (index > 0) {
                        SoundManager.playMusic(game.soundName, game.soundVolume);
                    } else {
                        SoundManager.close();
                    }

                    // Closes the volume menu after one choice.
                    controller.pendingPops = 1;
                }
                break;
            case 10: {
                Unit member = (Unit) game.party.elementAt(equipMember);
                if (action == 2) {
                    // Row 0 is the blank row, so it removes the slot's current item if any; any
                    // other row equips the chosen inventory item.
                    if (index > 0) {
                        member.applyItem((ItemInfo) inventory.elementAt(cell.index), true);
                    } else if (member.itemCounts[selectedSlot] > 0) {
                        member.applyItem(SpriteCache.getItem(member.itemCounts[selectedSlot]), false);
                    }
                    // Rebuilds the slots, closes the choice list and asks for a repaint of the
                    // equip background.
                    buildEquipCells(member);
                    controller.pendingPops = 1;
                    needsRedraw = true;
                } else if (action == 3) {
                    // Rebuilds the slots on leaving as well, so they match the member again.
                    buildEquipCells(member);
                    needsRedraw = true;
                }
                break;
            }
            case 11:
                if (action == 2) {
                    // The level above the target list tells what is being used: type 2 means an
                    // item, anything else a skill.
                    int parentType = controller.getStackField(controller.depth - 1, (byte) 0);
                    Record parent;
                    // No parent row means nothing is applied, but the list still closes below.
                    if ((parent = controller.getItem(controller.depth - 1)) != null) {
                        if (parentType == 2) {
                            // 使用物品
                            ItemInfo ii = (ItemInfo) inventory.elementAt(parent.index);
                            // Odd types apply to every listed target; even types only to the
                            // highlighted one.
                            if (ii.type % 2 > 0) {
                                for (int idx = 0; idx < menuGroups[11].size(); idx++) {
                                    Record target = (Record) menuGroups[11].elementAt(idx);
                                    Unit member = (Unit) game.party.elementAt(target.index);
                                    member.applyMove(ii);
                                }
                            } else {
                                Record target = controller.getItem(controller.depth);
                                Unit member = (Unit) game.party.elementAt(target.index);
                                member.applyMove(ii);
                            }

                            // Uses one item; once its count is 0 or below the inventory slot
                            // becomes null, which fillCellsByType skips while other rows keep
                            // valid indices.
                            SpriteCache.addItemCount(ii.id, -1);
                            if (ii.count <= 0) {
                                inventory.setElementAt(null, parent.index);
                            }
                            // This item id also sets game.noFight.
                            if (ii.id == 101) {
                                game.noFight = true;
                            }
                            // Rebuilds the item list so counts and removals show.
                            buildFocusCells(itemCategory);
                        } else {
                            // 使用技能
                            ItemInfo ii = (ItemInfo) skills.elementAt(parent.index);
                            // The caster is the member whose skills are listed, not the target.
                            Unit caster = (Unit) game.party.elementAt(skillMember);
                            // The cost in params[2] is taken from the caster's stat 5 before any
                            // target is affected.
                            caster.setOrAddStat(5, 0, -ii.params[2], false);
                            if (ii.type % 2 > 0) {
                                for (int idx = 0; idx < menuGroups[11].size(); idx++) {
                                    Record target = (Record) menuGroups[11].elementAt(idx);
                                    Unit member = (Unit) game.party.elementAt(target.index);
                                    member.applySkill(caster, ii);
                                }
                            } else {
                                Record target = controller.getItem(controller.depth);
                                Unit member = (Unit) game.party.elementAt(target.index);
                                member.applySkill(caster, ii);
                            }

                            // Rebuilds the list so rows the caster can no longer afford are marked
                            // again.
                            buildCompareCells(caster);
                        }
                    }
                    // Closes the target list either way.
                    controller.pendingPops = 1;
                    needsRedraw = true;
                }
                break;
            case 12:
                // 帮助文本滚动
                if (TouchControls.isKeyDown(2) && helpScrollDelay == 0) {
                    helpScrollStep = 1;
                    helpScrollDelay = 3;
                } else if (TouchControls.isKeyDown(3) && helpScrollDelay == 0) {
                    helpScrollStep = -1;
                    helpScrollDelay = 3;
                } else {
                    helpScrollStep = 0;
                }
                // Same repeat timing as the log; see logScrollDelay.
                if (helpScrollStep != 0) {
                    helpScrollDelay++;
                    helpRedraw = 2;
                } else {
                    helpScrollDelay = 0;
                }

                // Choosing closes the help screen.
                if (action == 2) {
                    controller.pendingPops = 1;
                }
                break;
            case 13:
                if (action == 2) {
                    // Row 0 confirms; any other row closes the menu.
                    if (index == 0) {
                        // With enough depth, the row two levels up is the system menu entry that
                        // led here: 1 save, 2 load.
                        if (controller.depth > 2) {
                            int mode = controller.getStackField(controller.depth - 2, (byte) 1);

                            // A null result does nothing; the fixed failure message closes the
                            // confirm menu; any other result queues a reset script.
                            if (mode == 2) { // 读取存档
                                String result;
                                if ((result = SaveSlots.loadRecord(saveSlot, (DataInputStream) null)) != null) {
                                    if (result.equals("无效存档")) {
                                        controller.pendingPops = 1;
                                        return;
                                    }
                                    game.queueScript(new String[]{"reset"}, false);
                                }
                                return;
                            }
                            if (mode == 1) { // 保存存档
                                String result;
                                // A null result counts as success and shows a fixed text; any
                                // other result is shown as the message.
                                if ((result = SaveSlots.saveRecord(saveSlot, (DataOutputStream) null)) == null) {
                                    game.showDialog(-1, 0, SpriteCache.getText(SpriteCache.TEXT_16), null, true);
                                } else {
                                    game.showDialog(-1, 0, result, null, true);
                                }

                                // Closes the confirm menu, the slot list and the system menu, and
                                // runs update once more so that happens this frame.
                                controller.pendingPops = 3;
                                controller.update();
                                return;
                            }
                        }

                        // Reached when the confirm menu did not come from a save or load slot, as
                        // with the last system entry.
                        game.host.releaseResources();
                    } else {
                        controller.pendingPops = 1;
                    }
                }
                break;
            default:
                break;
        }
        // Skipped by the early returns above, so those frames do not advance the animations.
        frameCount++;
    }

    /**
     * Draws the frame background, sets the row height for the current menu, lets the controller
     * draw the menus through this panel's hooks, then draws the header outside the offset.
     */
    public final void paint(Graphics g) {
        // Shifts drawing by an offset that cycles every 52 frames.
        Renderer.applyOffset(g, frameCount % 52, true);
        g.setClip(0, 0, DeviceConfig.itemWidth, DeviceConfig.itemHeight);
        Renderer.drawPanel(g, 0, 0, DeviceConfig.itemWidth, DeviceConfig.itemHeight, 1);
        Renderer.drawFrameByStyle(g, 0, 0, DeviceConfig.itemWidth, DeviceConfig.itemHeight, 0);

        // Types 0, 1 and 3 (footer and pop-up boxes) use 18-pixel rows, reached by falling through
        // the cases; every other type uses the device row stride.
        switch (controller.getStackField(controller.depth, (byte) 0)) {
            case 0:
                controller.rowHeight = 18;
            case 3:
                controller.rowHeight = 18;
            case 1:
                controller.rowHeight = 18;
                break;
            default:
                controller.rowHeight = DeviceConfig.rowStride;
                break;
        }

        // The controller receives this panel and draws the menus.
        controller.paint(this, g);

        // The header is drawn after the offset is removed, so it stays still.
        Renderer.resetOffset(g);
        Renderer.drawHeaderBar(g, DeviceConfig.boxHeight);
    }

    // 绘制选项的说明文字
    public final boolean drawItem(Graphics g, int level, Record dcd) {
        // Draws the description of the highlighted row for the item, equip and skill screens and
        // returns true; other types return false.
        switch (controller.getStackField(level, (byte) 0)) {
            case 2: {
                int dt = listX + controller.marginX + 3;
                int dv = descY + 3;
                // << binds looser than +, so this is listWidth - 2 * (marginX + 3); with a marginX
                // of 4 it removes 14 pixels.
                int dw = listWidth - (controller.marginX + 3 << 1);
                Renderer.drawWrappedText(g, dcd.label, dt, dv, dw, 3);
                return true;
            }
            case 4:
            case 10: {
                int dt = equipDetailX + controller.marginX + 3;
                int dv = equipDetailY + 3;
                int dw = equipDetailWidth - (controller.marginX + 3 << 1);
                Renderer.drawWrappedText(g, dcd.label, dt, dv, dw, 3);
                return true;
            }
            case 6: {
                // Skill text goes in the description box under the skill list.
                int dt = skillPanelX + 4;
                int dv = skillInfoY + 3;
                int dw = skillPanelWidth - 8;
                // The row's index points into skills, matching buildCompareCells.
                ItemInfo ii = (ItemInfo) skills.elementAt(dcd.index);
                Renderer.drawWrappedTextBlock(costLabel, 0, 0, 0, g, dt, dv, DeviceConfig.landscape);
                Renderer.drawNumber(ii.params[2], false, 2, g, dt + dw - 2, dv);
                // The description starts one row below the cost line.
                dv += DeviceConfig.rowStride;
                Renderer.drawWrappedText(g, dcd.label, dt, dv, dw, 3);
                return true;
            }
            default:
                return false;
        }
    }

    // 绘制背景
    public final boolean drawList(Graphics g, int level) {
        // Draws the background for the menu type at this level; types 5, 7 and 12 return true, the
        // rest false.
        int type = controller.getStackField(level, (byte) 0);

        // Only the root overview turns altInput on.
        controller.altInput = false;

        switch (type) {
            case 0: {
                // 队伍总览
                controller.altInput = true;

                // The overview is drawn into the offscreen buffer only when asked; later frames
                // just copy it.
                if (needsRedraw && redrawTarget == 0) {
                    Renderer.createOffscreen();
                    Graphics offscreen = Renderer.offscreenGraphics;

                    offscreen.setClip(0, 0, DeviceConfig.itemWidth, DeviceConfig.itemHeight);
                    Renderer.drawPanel(offscreen, 0, 0, DeviceConfig.itemWidth, DeviceConfig.itemHeight, 1);
                    Renderer.drawFrameByStyle(offscreen, 0, 0, DeviceConfig.itemWidth, DeviceConfig.itemHeight, 0);

                    for (int idx = 0; idx < 3; idx++) {
                        // Three cards side by side sharing borders: x = 2, 59 and 116.
                        int b = (cardWidth - 1) * idx + cardX;
                        int c = cardY;
                        Renderer.drawPanel(offscreen, b + 1, c + 1, cardWidth - 2, cardHeight - 2, 0);
                        Renderer.drawFrameByStyle(offscreen, b + 2, c + 2, cardWidth - 4, cardHeight - 4, 4);

                        Unit member;
                        // Empty cards are drawn for missing members or before data is loaded.
                        if (dataLoaded && idx < game.party.size() && (member = (Unit) game.party.elementAt(idx)) != null) {
                            drawItemCard(offscreen, member.typeId, b + portraitOffsetX, c + portraitOffsetY, portraitWidth, portraitHeight);

                            SpriteSheet largeDigits = SpriteCache.loadImage(6053);
                            SpriteCache.loadImage(6034).draw(offscreen, b + hpIconOffsetX, c + hpIconOffsetY);
                            // Stat 0 is shown beside the HP icon.
                            Renderer.drawSpriteNumber(member.getStat(0, 0), 0, largeDigits, offscreen, b + hpIconOffsetX + 24, c + hpIconOffsetY + 2);

                            // 攻防图标
                            SpriteSheet barIcons = SpriteCache.loadImage(6032);
                            barIcons.drawFrame(offscreen, 0, b + barOffsetX, c + barOffsetY);
                            barIcons.drawFrame(offscreen, 1, b + barOffsetX, c + barOffsetY + barSpacing);

                            // 攻防具体数值
                            SpriteSheet digits = SpriteCache.loadImage(6051);
                            Renderer.drawUnitStats(member, true, false, offscreen, digits, b + barOffsetX + barValueOffsetX, c + barValueY);
                            Renderer.drawUnitStats(member, false, false, offscreen, digits, b + barOffsetX + barValueOffsetX, c + barValueY + barSpacing);

                            // 攻防数值进度条
                            Renderer.drawUnitStatsBar(member, true, offscreen, b + barOffsetX + 2, c + barOffsetY + 1, 48, 3);
                            Renderer.drawUnitStatsBar(member, false, offscreen, b + barOffsetX + 2, c + barOffsetY + barSpacing + 1, 48, 3);

                            SpriteSheet levelIcon = SpriteCache.loadImage(6033);
                            int iconWidth = levelIcon.getCellWidth();
                            levelIcon.drawFrame(offscreen, 0, b + levelOffsetX, c + levelOffsetY);
                            digits = SpriteCache.loadImage(6051);
                            // Shows stat 1 field 0 minus stat 1 field 4.
                            Renderer.drawSpriteNumber(member.getStat(1, 0) - member.getStat(1, 4), 0, digits, offscreen, b + levelOffsetX + iconWidth + 2, c + levelOffsetY + 2);
                        }
                    }

                    // 底
                    Renderer.drawPanel(offscreen, 0, footerY, DeviceConfig.itemWidth, footerHeight, 1);
                    Renderer.drawFrameByStyle(offscreen, 0, footerY, DeviceConfig.itemWidth, footerHeight, 0);

                    // Money icon and amount sit at the footer's right end.
                    SpriteCache.loadImage(6035).draw(offscreen, DeviceConfig.itemWidth - 26, DeviceConfig.itemHeight - 16);

                    SpriteSheet digits = SpriteCache.loadImage(6051);
                    Renderer.drawSpriteNumber(game.money, 2, digits, offscreen, DeviceConfig.itemWidth - 4, DeviceConfig.itemHeight - 15);

                    // Cleared so the next frames only copy the buffer.
                    needsRedraw = false;
                }

                // Copies the buffer with a 2-pixel inset, leaving the outer frame drawn by paint
                // visible.
                Renderer.drawOffscreenRegion(g, 0, 0, 2, 2, DeviceConfig.itemWidth - 4, DeviceConfig.itemHeight - 4);
                return false;
            }
            case 1:
                drawListBox(g, menuGroups[1]);
                return false;

            case 2: {
                // 物品列表
                controller.setAnchorY(listTop + 1);

                // Item screen background: category tabs, list panel and divider, rebuilt when
                // redrawTarget is 2.
                if (needsRedraw && redrawTarget == 2) {
                    Renderer.createOffscreen();
                    Graphics offscreen = Renderer.offscreenGraphics;

                    offscreen.setClip(0, 0, DeviceConfig.itemWidth, DeviceConfig.itemHeight);
                    // 背景
                    Renderer.drawPanel(offscreen, 0, 0, DeviceConfig.itemWidth, DeviceConfig.itemHeight, 1);
                    Renderer.drawFrameByStyle(offscreen, 0, 0, DeviceConfig.itemWidth, DeviceConfig.itemHeight, 0);

                    // Light strip along the tab strip's bottom edge.
                    Renderer.fillColorRect(offscreen, 0, 0 + headerHeight - 1, DeviceConfig.itemWidth, 5, 0xEAE8D4);
                    // 顶部分类标签
                    Renderer.drawPanel(offscreen, 0, 0, headerWidth, headerHeight, 1);
                    Renderer.drawFrameByStyle(offscreen, 0, 0, headerWidth, headerHeight, 0);

                    // Sheet 6044 holds the normal tab frames 0..2 and the dimmed frames 3..5.
                    SpriteSheet dimg = SpriteCache.loadImage(6044);
                    for (int category = 0; category < categoryTypes.length; category++) {
                        // Tabs sit 40 pixels apart from x = 35: 35, 75 and 115.
                        int x = 35 + category * 40;

                        Renderer.drawPanel(offscreen, x - 4, 10, dimg.getCellWidth() + 8, dimg.getCellHeight() + 8, 1);
                        Renderer.drawFrameByStyle(offscreen, x - 4, 10, dimg.getCellWidth() + 8, dimg.getCellHeight() + 8, 0);

                        // Only the current category uses its normal frame; the others use frame +
                        // 3.
                        if (category == itemCategory) {
                            dimg.drawFrame(offscreen, category, x, 14);
                        } else {
                            dimg.drawFrame(offscreen, category + 3, x, 14);
                        }
                    }

                    // 底
                    Renderer.drawPanel(offscreen, listX, listTop, listWidth, listHeight, 0);
                    Renderer.drawFrameByStyle(offscreen, listX, listTop, listWidth, listHeight, 0);

                    // 列表与说明的分界线
                    Renderer.fillColorRect(offscreen, listX + 1, descY, listWidth - 2, 1, 0xEAE8D4);

                    // The tab change in update sets the flag again with redrawTarget 2.
                    needsRedraw = false;
                }

                // The item screen copies with a 1-pixel inset rather than 2.
                Renderer.drawOffscreenRegion(g, 0, 0, 1, 1, DeviceConfig.itemWidth - 2, DeviceConfig.itemHeight - 2);
                return false;
            }
            case 3:
                drawListBox(g, menuGroups[3]);
                return false;

            case 4:
                drawBody(g);
                return false;

            case 5: {
                // 查看队员
                Unit member = (Unit) game.party.elementAt(viewedMember);

                int dt = cardX;
                int dv = cardY;

                // Member view: drawn directly every frame with no cached background.
                drawFrame(g, dt, dv, cardWidth, cardHeight, 4);

                drawItemCard(g, member.typeId, dt + portraitOffsetX, dv + portraitOffsetY, portraitWidth, portraitHeight);

                g.setColor(0x22CEFF);
                Renderer.drawShadowedString(g, member.name, cardX + 4, dv + portraitOffsetY + portraitClipHeight + 5, DeviceConfig.landscape);

                SpriteSheet largeDigits = SpriteCache.loadImage(6053);
                SpriteCache.loadImage(6034).draw(g, dt + 8, dv + 145);
                Renderer.drawSpriteNumber(member.getStat(0, 0), 0, largeDigits, g, dt + 8 + 24, dv + 145 + 2);
                SpriteCache.loadImage(6033).drawFrame(g, 0, dt + 18, dv + 165);
                Renderer.drawSpriteNumber(member.getStat(1, 0) - member.getStat(1, 4), 1, largeDigits, g, dt + 18 + 10, dv + 165 + 15);

                // 能力值
                drawFrame(g, statusPanelX, statusPanelY, statusPanelWidth, statusPanelHeight, 4);
                int wx = statusPanelX + 8;
                int wy = statusPanelY + 24;
                SpriteSheet statIcons = SpriteCache.loadImage(6043);
                SpriteSheet digits = SpriteCache.loadImage(6051);
                SpriteSheet statLabels = SpriteCache.loadImage(6042);
                // Lines up the digit sprites with the taller icons.
                int gap = statIcons.getCellHeight() - digits.getCellHeight() - 5;
                int count = statIconPairs.length / 2;
                for (int idx = 0; idx < count; idx++) {
                    // Six rows 20 pixels apart, one per pair in statIconPairs.
                    statIcons.drawFrame(g, statIconPairs[(idx << 1) + 1], wx, wy + idx * 20 + 3);
                    statLabels.drawFrame(g, idx, wx + 25, wy + idx * 20 + 3);
                    // The first two rows use the combined stat readout; the rest print getStat(id,
                    // 3) for the pair's stat id.
                    if (idx < 2) {
                        Renderer.drawUnitStats(member, idx == 0, false, g, digits, wx + 58, wy + idx * 20 + gap + 2);
                    } else {
                        Renderer.drawSpriteNumber(member.getStat(statIconPairs[idx << 1], 3), 0, digits, g, wx + 58, wy + idx * 20 + gap + 3);
                    }
                }

                // 左右切换箭头
                SpriteSheet arrows = SpriteCache.loadImage(6036);
                // The arrows move 0..3 pixels outward, changing every second frame.
                arrows.drawFrame(g, 0, dt + portraitOffsetX - 2 - frameCount / 2 % 4, (portraitClipHeight - arrows.getCellHeight()) / 2);
                arrows.drawFrame(g, 1, dt + portraitOffsetX + portraitClipWidth + frameCount / 2 % 4, (portraitClipHeight - arrows.getCellHeight()) / 2);
                return true;
            }
            case 6: {
                // 技能界面
                if (needsRedraw && redrawTarget == 6) {
                    Renderer.createOffscreen();
                    Graphics graphics = Renderer.offscreenGraphics;

                    graphics.setClip(0, 0, DeviceConfig.itemWidth, DeviceConfig.itemHeight);
                    Renderer.drawPanel(graphics, 0, 0, DeviceConfig.itemWidth, DeviceConfig.itemHeight, 1);
                    Renderer.drawFrameByStyle(graphics, 0, 0, DeviceConfig.itemWidth, DeviceConfig.itemHeight, 0);

                    Unit member = (Unit) game.party.elementAt(skillMember);

                    int dt = cardX;
                    int dv = cardY;

                    drawFrame(graphics, dt, dv, cardWidth, cardHeight, 4);

                    drawItemCard(graphics, member.typeId, dt + portraitOffsetX, dv + portraitOffsetY, portraitWidth, portraitHeight);

                    graphics.setColor(0x22CEFF);
                    Renderer.drawShadowedString(graphics, member.name, cardX + 4, dv + portraitOffsetY + portraitClipHeight + 5, DeviceConfig.landscape);

                    int barX = barOffsetX;
                    // The skill screen places its bars 10 pixels lower than the overview.
                    int barY = barOffsetY + 10;

                    // 攻防图标
                    SpriteSheet barIcons = SpriteCache.loadImage(6032);
                    // Member card on the left with bars, then empty frames for the skill list and
                    // the description.
                    barIcons.drawFrame(graphics, 0, dt + barX, dv + barY);
                    barIcons.drawFrame(graphics, 1, dt + barX, dv + barY + barSpacing);

                    // 攻防具体数值
                    SpriteSheet digits = SpriteCache.loadImage(6051);
                    Renderer.drawUnitStats(member, true, false, graphics, digits, dt + barX + barValueOffsetX, dv + barY - 8);
                    Renderer.drawUnitStats(member, false, false, graphics, digits, dt + barX + barValueOffsetX, dv + barY - 8 + barSpacing);

                    // 攻防数值进度条
                    Renderer.drawUnitStatsBar(member, true, graphics, dt + barX + 2, dv + barY + 1, 48, 3);
                    Renderer.drawUnitStatsBar(member, false, graphics, dt + barX + 2, dv + barY + barSpacing + 1, 48, 3);

                    // The list box and description box share a border row at skillInfoY.
                    drawFrame(graphics, skillPanelX, skillPanelY, skillPanelWidth, skillListHeight, 4);

                    drawFrame(graphics, skillPanelX, skillInfoY, skillPanelWidth, skillInfoHeight, 4);

                    needsRedraw = false;
                }
                // Copied every frame, whether rebuilt or not.
                Renderer.drawOffscreenRegion(g, 0, 0, 2, 2, DeviceConfig.itemWidth - 4, DeviceConfig.itemHeight - 4);
                SpriteSheet arrows = SpriteCache.loadImage(6036);
                // These arrows use frameCount % 6, a 0..5 pixel swing, unlike the other screens.
                arrows.drawFrame(g, 0, cardX + portraitOffsetX - 2 - frameCount % 6, (portraitClipHeight - arrows.getCellHeight()) / 2);
                arrows.drawFrame(g, 1, cardX + portraitOffsetX + portraitClipWidth + frameCount % 6, (portraitClipHeight - arrows.getCellHeight()) / 2);
                return false;
            }
            case 7: {
                // 日志
                int visibleRows = (DeviceConfig.itemHeight - 6) / DeviceConfig.rowStride;
                // Top of the text, matching the top used in update case 3.
                int b = controller.marginY + 1;
                // Text width, the same expression update uses to count lines.
                int w = DeviceConfig.itemWidth - 10 - (controller.marginX << 1);
                int h = DeviceConfig.itemHeight - b - (controller.marginY << 1);
                // The scroll bar's x is derived from the text width.
                int x = w + 10 + 2;
                // Visible line count, equal to visibleLines in update.
                int c = h / DeviceConfig.rowStride;

                // Forced to 1 so the panel is cleared and the text drawn at the scroll position
                // each frame.
                logRedraw = 1;
                int id;
                if (logRedraw == 1) {
                    Renderer.drawPanel(g, 3, 3, DeviceConfig.itemWidth - 6, DeviceConfig.itemHeight - 6, 0);

                    id = Renderer.drawWrappedTextBlock(logText, w - 4, -logScroll, visibleRows, g, 10, b, DeviceConfig.landscape);
                } else {
                    id = Renderer.drawWrappedTextBlock(logText, w - 4, 99, visibleRows, g, 10, b, DeviceConfig.landscape);
                }

                // Applies a pending step and clamps it: the lowest value shows the last lines and
                // 0 shows the first.
                if (logScrollDelay > 3) {
                    logScroll += logScrollStep;

                    // drawWrappedTextBlock's return value is used here as the total line count.
                    if (logScroll < c - id) {
                        logScroll = c - id;
                    }

                    if (logScroll > 0) {
                        logScroll = 0;
                    }

                    // 1 instead of 0 makes update end the step on its next call; see
                    // logScrollDelay.
                    logScrollDelay = 1;
                }

                if (logRedraw == 1) {
                    // 滚动条背景
                    g.setColor(0x4E5E80);
                    g.fillRect(x - 5, 6, 3, h);

                    // 滚动条滑块
                    g.setColor(0x8D96A4);
                    // Thumb position and height scale the scroll range to bar height h; with h
                    // 100, 30 lines, 10 visible and scroll -20, the thumb starts at 66 with height
                    // 33.
                    int thumbY = -logScroll * h / id;
                    int thumbHeight = c * h / id;
                    // That example ends at 99, within 2 of 100, so the height becomes 34 and the
                    // thumb reaches the bottom despite rounding.
                    if (Math.abs(thumbY + thumbHeight - h) < 2) {
                        thumbHeight = h - thumbY;
                    }
                    // Caps the thumb when the text is shorter than the view.
                    if (thumbHeight > h) {
                        thumbHeight = h;
                    }
                    g.fillRect(x - 5, thumbY + 6, 3, thumbHeight);
                }

                // Counts the repaint request down.
                if (logRedraw > 0) {
                    logRedraw--;
                }

                return true;
            }
            case 10: {
                // 装备对比
                drawBody(g);

                // Equip choice screen: the equip background plus arrows comparing the slot's
                // current item with the highlighted choice.
                Unit member = (Unit) game.party.elementAt(equipMember);
                // Returns the item in the chosen slot.
                ItemInfo ii = SpriteCache.getItem(member.itemCounts[selectedSlot]);

                // Cleared each frame so stats from a previous item do not remain.
                for (int idx = 0; idx < currentStats.length; idx++) {
                    currentStats[idx] = 0;
                }

                // Bonuses are stored in params from index 3 in groups of three: stat id, then a
                // second value, then the amount at idx + 2.
                if (ii != null && ii.params != null) {
                    short[] currentParams = ii.params;
                    for (int idx = 3; idx < currentParams.length; idx += 3) {
                        currentStats[currentParams[idx]] = currentParams[idx + 2];
                    }
                }

                Record dcd;
                // Nothing is compared while no row is highlighted.
                if ((dcd = controller.getItem(level)) != null) {
                    // A row whose index is -1 or less compares against all zeros.
                    ItemInfo candidate = dcd.index > -1 ? (ItemInfo) inventory.elementAt(dcd.index) : null;

                    for (int idx = 0; idx < candidateStats.length; idx++) {
                        candidateStats[idx] = 0;
                    }

                    // Filled the same way as currentStats.
                    if (candidate != null && candidate.params != null) {
                        short[] candidateParams = candidate.params;
                        for (int idx = 3; idx < candidateParams.length; idx += 3) {
                            candidateStats[candidateParams[idx]] = candidateParams[idx + 2];
                        }
                    }

                    // Arrows are placed on a two-column grid, 53 pixels apart and 16 pixels per
                    // row.
                    int wx = statsX - 5 + 53;
                    int wy = statsY;
                    SpriteSheet compareArrows = SpriteCache.loadImage(6038);

                    int count = statIconPairs.length / 2;
                    // Checks the six stats listed in statIconPairs.
                    for (int idx = 0; idx < count; idx++) {
                        int j = 0;
                        int b = statIconPairs[idx << 1];

                        // Frame 0 when the candidate is higher, 1 when the current item is higher,
                        // and no arrow when they are equal; e.g. current 5 against candidate 8
                        // picks frame 0.
                        if (currentStats[b] == candidateStats[b]) {
                            j = 2;
                        }
                        if (currentStats[b] > candidateStats[b]) {
                            j = 1;
                        }

                        // Arrows bob one pixel, changing every fourth frame.
                        if (j < 2) {
                            compareArrows.drawFrame(g, j, wx, wy + 4 + frameCount / 4 % 2);
                        }
                        // Odd stats end a row; even ones move to the second column.
                        if (idx % 2 == 1) {
                            wy += 16;
                            wx = statsX - 5 + 53;
                        } else {
                            wx += 53;
                        }
                    }
                }
                return false;
            }
            case 12: {
                // 帮助文本滚动
                if (DeviceConfig.vibrate) {
                    // Undoes the device offset so the box fills the whole screen, and restores it
                    // before returning.
                    g.translate(-DeviceConfig.centerX, -DeviceConfig.centerY);
                }
                // Uses the full box size rather than the item area the other screens use.
                int w = DeviceConfig.boxWidth;
                int h = DeviceConfig.boxHeight;
                // Rows that fit after a 10-pixel margin.
                int visibleRows = (h - 10) / DeviceConfig.rowStride;
                helpRedraw = 1;
                // Clears everything under the help box first.
                g.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
                g.setColor(0);
                g.fillRect(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
                // 背景
                Renderer.drawPanel(g, 0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight, 1);
                Renderer.drawFrameByStyle(g, 0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight, 0);
                // 算出总行数
                int id = Renderer.drawWrappedTextBlock(helpText, w - 20, -helpScroll, visibleRows, g, 5, 5, DeviceConfig.landscape);
                // Same step and clamp as the log, applied to helpScroll.
                if (helpScrollDelay > 3) {
                    helpScroll += helpScrollStep;

                    if (helpScroll < visibleRows - id) {
                        helpScroll = visibleRows - id;
                    }

                    if (helpScroll > 0) {
                        helpScroll = 0;
                    }

                    helpScrollDelay = 1;
                }

                // Bar position, view size and total length come from the values above.
                Renderer.drawScrollBar(g, w + 0 - 5, 3, h - 6, -helpScroll, visibleRows, id);

                if (helpRedraw > 0) {
                    helpRedraw--;
                }

                // Restores the translation made on entry.
                if (DeviceConfig.vibrate) {
                    g.translate(DeviceConfig.centerX, DeviceConfig.centerY);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Shared equip background for types 4 and 10: rebuilt offscreen when asked, then copied with
     * the member switch arrows drawn over it.
     */
    private void drawBody(Graphics paramGraphics) {
        // Places the menu rows inside the slot list box.
        controller.setAnchorY(equipListY);

        // Type 10 also rebuilds this background; its redraw requests leave redrawTarget unchanged,
        // so it is still 4 from opening the equip screen.
        if (needsRedraw && (redrawTarget == 4 || redrawTarget == 10)) {
            Renderer.createOffscreen();
            Graphics graphics = Renderer.offscreenGraphics;
            graphics.setClip(0, 0, DeviceConfig.itemWidth, DeviceConfig.itemHeight);

            // 背景
            Renderer.drawPanel(graphics, 0, 0, DeviceConfig.itemWidth, DeviceConfig.itemHeight, 1);
            Renderer.drawFrameByStyle(graphics, 0, 0, DeviceConfig.itemWidth, DeviceConfig.itemHeight, 0);

            Unit member = (Unit) game.party.elementAt(equipMember);
            int dt = this.cardX;
            int dv = this.cardY;
            // 队员面板
            drawFrame(graphics, dt, dv, cardWidth, equipCardHeight, 4);
            drawItemCard(graphics, member.typeId, dt + portraitOffsetX, dv + portraitOffsetY, portraitWidth, portraitHeight);

            // 能力值背景
            drawFrame(graphics, statsX, statsY, statsWidth, statsHeight, 4);

            // Stats fill a two-column grid, 55 pixels wide and 16 pixels per row; six stats give
            // three rows.
            int statX = statsX + 4;
            int statY = statsY + 2;
            int column = 0;
            int row = 0;

            SpriteSheet statIcons = SpriteCache.loadImage(6043);
            SpriteSheet digits = SpriteCache.loadImage(6051);
            // 能力值图标高和数值高的间隔
            int gap = statIcons.getCellHeight() - digits.getCellHeight() - 5;

            // Each pair gives a stat id, read with getStat(id, 3), and an icon frame.
            int count = statIconPairs.length / 2;
            for (int idx = 0; idx < count; idx++) {
                statIcons.drawFrame(graphics, statIconPairs[(idx << 1) + 1], statX + column * 55, statY + row * 16);

                Renderer.drawSpriteNumber(member.getStat(statIconPairs[idx << 1], 3), 0, digits, graphics, statX + column * 55 + 20, statY + row * 16 + gap);
                // Moves to the next row after the second column.
                if (++column > 1) {
                    column = 0;
                    row++;
                }
            }

            // Empty boxes for the description, filled by drawItem, and for the slot list.
            drawFrame(graphics, equipDetailX, equipDetailY, equipDetailWidth, equipDetailHeight, 4);
            // 装备列表背景
            drawFrame(graphics, equipListX, equipListY, equipListWidth, equipListHeight, 4);
            needsRedraw = false;
        }

        // Copied every frame, with the animated arrows drawn on top.
        Renderer.drawOffscreenRegion(paramGraphics, 0, 0, 2, 2, DeviceConfig.itemWidth - 4, DeviceConfig.itemHeight - 4);
        SpriteSheet arrows = SpriteCache.loadImage(6036);
        // The arrows move 0..3 pixels outward, changing every second frame.
        arrows.drawFrame(paramGraphics, 0, this.cardX + portraitOffsetX - 2 - frameCount / 2 % 4, (portraitClipHeight - arrows.getCellHeight()) / 2);
        arrows.drawFrame(paramGraphics, 1, this.cardX + portraitOffsetX + portraitClipWidth + frameCount / 2 % 4, (portraitClipHeight - arrows.getCellHeight()) / 2);
    }

    /**
     * Draws a style-0 panel with a style-4 frame one pixel inside it.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
        Renderer.drawPanel(g, x, y, w, h, 0);
        Renderer.drawFrameByStyle(g, x + 1, y + 1, w - 2, h - 2, 4);
    }

    /**
     * Draws the pop-up box so its bottom meets the footer: with 3 rows of 18 pixels and a footerY
     * of 184, the box starts at y 120 and is 64 high.
     */
    private void drawListBox(Graphics g, Vector menu) {
        int wx = listBoxX;
        // The 10 extra pixels pad the top and bottom of the rows.
        int wy = footerY - menu.size() * controller.rowHeight - 10;

        int ww = controller.boxWidth;
        int wh = menu.size() * controller.rowHeight + 10;

        Renderer.drawPanel(g, wx, wy, ww, wh, 1);

        // The frame is 2 pixels taller than the panel, overlapping the footer's top edge.
        Renderer.drawFrameByStyle(g, wx, wy, ww, wh + 2, 0);
    }

    // 绘制队员头像
    private void drawItemCard(Graphics graphics, int i, int x, int y, int w, int h) {
        // Coloured backdrop from colorPalette behind the portrait.
        Renderer.drawRectList(graphics, x, y, w, h, colorPalette);

        // Portrait sheets are numbered 3000 plus typeId.
        SpriteSheet portrait = SpriteCache.loadImage(i + 3000);
        // Shifted left by the same amount used as the tile offset, both from portraitShift.
        int drawX = x + 2 - portraitShift[i];
        // A sprite shorter than the clip area is pushed down by the difference, so it sits at the
        // bottom; a cell height of 100 moves it down 13.
        int spareHeight = portraitClipHeight - portrait.getCellHeight();
        int drawY = y + 2;
        // Taller sprites are not moved; the clip height crops them.
        if (spareHeight > 0) {
            drawY += spareHeight;
        }
        portrait.drawTile(graphics, drawX, drawY, portraitShift[i], 0, portraitClipWidth, portraitClipHeight);
    }

    // 绘制选单子项
    public final boolean drawCell(Graphics g, int p, Record dcd, int row, int wx, int wy) {
        // Draws the content of a row for footer, pop-up, equip slot and skill menus; returning
        // false leaves the row to the controller.
        int type = controller.getStackField(p, (byte) 0);
        int n = controller.getStackField(p, (byte) 1);
        int gi = controller.depth;
        // Type of the level being drawn, with its selected row in n.
        switch (type) {
            // Footer entries at x = 10 + 44 * row.
            case 0: {
                SpriteCache.loadImage(6041);
                int x = 10 + footerItemSpacing * row;
                int y = footerY + 6;
                // The entry is highlighted when it is the selected row; it is active when this
                // level is the deepest.
                drawArrow(g, cellIconIds, row, x, y, n == row, gi == p);
                return true;
            }
            case 1: {
                SpriteSheet menuIcons = SpriteCache.loadImage(6041);
                // Centres the icon in the pop-up box and lines it up with the top computed by
                // drawListBox.
                int iconX = listBoxX + (controller.boxWidth - menuIcons.getCellWidth()) / 2;
                int iconY = wy + (footerY - menuGroups[type].size() * controller.rowHeight - 3);
                drawArrow(g, rowIconIds, row, iconX, iconY, n == row, true);
                return true;
            }
            case 3: {
                SpriteSheet menuIcons = SpriteCache.loadImage(6041);
                // Same placement as type 1 with the system menu's icons.
                int iconX = listBoxX + (controller.boxWidth - menuIcons.getCellWidth()) / 2;
                int iconY = wy + (footerY - menuGroups[type].size() * controller.rowHeight - 3);
                drawArrow(g, tabIconIds, row, iconX, iconY, n == row, true);
                return true;
            }
            case 4: {// 装备
                // Slot name first; an equipped item follows it on the same line.
                Renderer.drawWrappedTextBlock(slotNames[row], 0, 0, 1, g, wx, wy, DeviceConfig.landscape);
                // Empty slots use placeholderCell, so a matching name means there is no item to
                // draw.
                if (!dcd.name.equals(placeholderCell.name)) {
                    ItemInfo ii = (ItemInfo) inventory.elementAt(dcd.index);

                    SpriteSheet objs;
                    // Leaves room for the icon plus twice cursorMin and 6 pixels before the item
                    // name.
                    int wxS = (objs = SpriteCache.loadImage(6046)).getCellWidth() + (DeviceConfig.cursorMin << 1) + 6;

                    Renderer.drawWrappedTextBlock(ii.name, 0, 0, 1, g, wx + wxS, wy, DeviceConfig.landscape);
                    // 物品图标
                    objs.drawFrame(g, ii.params[0], wx + wxS - objs.getCellWidth(), wy + 1);
                    // A non-zero params[2] adds the extra marker after the name, as paintSlot does
                    // for lists.
                    if (ii.params[2] != 0) {
                        SpriteCache.loadImage(6071).draw(g, wx + Renderer.textWidth(ii.name) + wxS + 18, wy);
                    }
                }
                return true;
            }
            case 6: {
                ItemInfo ii;
                // Only rows marked -1 or -2 are drawn here, in their own colour; others return
                // false.
                if ((ii = (ItemInfo) skills.elementAt(dcd.index)) != null && dcd.kind < 0) {
                    short[] params = ii.params;
                    int offset = 0;
                    // Items without params get no icon and their name starts at the row edge.
                    if (params != null) {
                        SpriteSheet objs;
                        (objs = SpriteCache.loadImage(6046)).drawFrame(g, params[0], wx - 1, wy + 1);
                        offset = objs.getCellWidth() + 2;
                    }
                    // Text colour depends on orientation.
                    if (DeviceConfig.landscape) {
                        g.setColor(0x8394B8);
                    } else {
                        g.setColor(0x1E283B);
                    }
                    Renderer.drawShadowedString(g, ii.name, wx + offset, wy, DeviceConfig.landscape);
                    return true;
                }
                return false;
            }
            case 10:
                return false;
            default:
                return false;
        }
    }

    /**
     * Draws a menu icon, with the highlight tile behind it when the row is selected; the icon
     * frame is the same whether or not the level is active.
     */
    private static void drawArrow(Graphics g, byte[] iconIds, int index, int x, int y, boolean selected, boolean active) {
        SpriteSheet menuIcons = SpriteCache.loadImage(6041);
        g.getColor();
        g.setColor(0xFFFFFF);
        // The highlight sits 6 pixels left and 3 above the icon.
        if (selected) {
            SpriteCache.loadImage(6075).drawTile(g, x - 6, y - 3, 0, 0, 38, 20);

            if (!active) {
                menuIcons.drawFrame(g, iconIds[index], x, y);
                return;
            }
        }
        menuIcons.drawFrame(g, iconIds[index], x, y);
    }

    // 画选项的附加元素
    public final void paintSlot(Graphics g, int p, Record dcd, int wx, int wy) {
        int type;
        // Adds an extra marker to item rows and stat bars to target rows.
        switch ((type = controller.getStackField(p, (byte) 0))) {
            case 2:
            case 10:
                if (dcd != blankCell) {
                    ItemInfo ii = (ItemInfo) inventory.elementAt(dcd.index);
                    // The marker is drawn only for equip choices, or for items in category 1, and
                    // only when params[2] is non-zero; an item in category 0 never gets it.
                    if (type != 10 && (type != 2 || itemCategory != 1) || ii.params[2] == 0) {
                        break;
                    }
                    SpriteCache.loadImage(6071).draw(g, wx + Renderer.textWidth(ii.name) + 18, wy);
                    return;
                }
                break;
            case 11: {// 角色选择
                // Target rows hold party indices, so each shows that member's two bars.
                Unit character = (Unit) game.party.elementAt(dcd.index);
                SpriteSheet barIcons = SpriteCache.loadImage(6032);

                // Bars start a little right of the cursor area.
                int barX = wx + (DeviceConfig.cursorMin * 3 - 2);

                barIcons.drawFrame(g, 0, barX, wy + 1);
                barIcons.drawFrame(g, 1, barX, wy + 9);

                Renderer.drawUnitStatsBar(character, true, g, barX + 2, wy + 2, 48, 3);
                Renderer.drawUnitStatsBar(character, false, g, barX + 2, wy + 10, 48, 3);
                break;
            }
            default:
                break;
        }
    }

    // 判断某一层选单是否需要显示
    public final boolean isAllowed(int level) {
        // n is the deepest level's type; the question is whether the level given should still be
        // drawn beneath it.
        int n = controller.getStackField(controller.depth, (byte) 0);
        int type = controller.getStackField(level, (byte) 0);
        // The item or skill list stays visible while its target list is open.
        if ((type == 2 || type == 6) && n == 11) {
            return true;
        }
        // The footer menu stays visible under the pop-up boxes, save slots, confirm and volume
        // menus, but not under full-screen types such as the item list.
        if (type == 0 && (n == 1 || n == 3 || n == 8 || n == 13 || n == 9)) {
            return true;
        }
        // The deepest level is always drawn.
        if (level == controller.depth) {
            return true;
        }
        return false;
    }

}
