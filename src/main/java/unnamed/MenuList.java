/*
 * Drives a stack of nested menu lists. Each depth keeps a four-int frame in frames: list id,
 * selected index, window start and window end. update turns key presses into cursor moves and
 * return codes, and it first applies the pushes and pops that the previous call scheduled. A
 * select records the chosen Record's kind as the list to open, while a cancel or pendingPops
 * schedules pops. paint draws every frame from depth 0 upward and lets a Panel skip or replace the
 * box, the cells and the description; it also stores the description height that update pages
 * through.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Implements one "screen" of menu.
 */
public final class MenuList {

	/**
	 * paint rewrites these layout fields for each frame it draws, so a Panel hook sees the
	 * geometry of the frame being painted.
	 */
	public int listWidth, listX;
	private int listHeight, listY;
	public int rowHeight;
	public int marginY = 3;
	public int marginX = 5;
	public int boxWidth, boxHeight, boxY;
	private int boxX;
	private int descLines;
	public int scrollBar;
	public int innerPadding = 5;
	
	/**
	 * Set by paint from the last description it drew, and compared by update against descScroll
	 * plus one page of lines.
	 */
	private int descHeight = 0;
	private int descScroll = 0;
	
	/**
	 * Indexed by list id. A listConfig row holds, in order: width, visible rows, description
	 * lines, remember-selection flag, centred-name flag, x, y (-1 centres) and style flags.
	 */
	public Vector[] itemLists;
	private int[][] listConfig;
	private int[] selectedIndex;
	/**
	 * Room for five depths. The top frame's window lives in windowStart/windowEnd until a push
	 * copies it here.
	 */
	public int[] frames = new int[5*4];
	/**
	 * Indexed by depth. When set, paint highlights every row of that frame; a pop clears it.
	 */
	public boolean[] frameFlags = new boolean[5*4];
	public int depth;
	private int currentList, cursor;

	public int pendingPops;
	private int pendingAction, targetList;
	private int windowStart, windowEnd;
	private int upRepeat, upCount, downRepeat, downCount;
	
	public boolean altInput;

	public MenuList(Vector[] items, int[][] config) {
		rowHeight = DeviceConfig.rowStride;
		itemLists = items;
		listConfig = config;
		selectedIndex = new int[items.length];
		reset();
	}

	/**
	 * Lists whose config slot 3 is 0 always reopen at row 0. Other lists reopen at the row
	 * remembered on the last select, cancel or setIndex.
	 */
	private int restoreIndex(int listId) {
		return (listConfig[listId][3] == 0) ? 0 : selectedIndex[listId];
	}

	public final void reset() {
		currentList = 0;
		depth = 0;
		frames[1] = 0;
		frames[0] = 0;
		pendingAction = 0;
		pendingPops = 0;
		cursor = restoreIndex(currentList);
		clampWindow();
	}

	/**
	 * An index that no longer fits the list falls back to row 0, and an empty list gives null.
	 */
	public final Record getItem(int depth) {
		Vector lst = itemLists[getStackField(depth, (byte) 0)];
		int s = lst.size();
		if (s > 0) {
			int ix = getStackField(depth, (byte) 1);
			if (ix >= s || ix < 0)
				ix = 0;
			return (Record) lst.elementAt(ix);
		} else {
			return null;
		}
	}

	public final int getStackField(int depth, byte offset) {
		return frames[depth * 4 + offset];
	}

	public final void setIndex(int listId, int index) {
		// Update every stack frame that shows this list
		for (int x = 0; x <= depth; x++) {
			if (listId == getStackField(x, (byte) 0))
				frames[x * 4 + 1] = index; 
		}
		// Remembered here so restoreIndex reopens the list at this row. The live cursor moves only
		// when this list is on top.
		selectedIndex[listId] = index;
		if (currentList == listId) {
			cursor = index;
			clampWindow();
		}
	}

	private void moveCursor(int direction) {
		// Adding the size first keeps the remainder non-negative: -1 from row 0 in a 6-item list
		// gives (0-1+6)%6 = 5. The list must not be empty.
		cursor = (cursor + direction + itemLists[currentList].size()) % itemLists[currentList].size();
		clampWindow();
		descScroll = 0;
	}

	/**
	 * Example with 4 visible rows, 10 items and a window of 0..4: cursor 7 gives windowEnd 8 and
	 * windowStart 4, and wrapping back to 0 gives 0..4 again.
	 */
	private void clampWindow() {
		int size = itemLists[currentList].size();
		if (cursor < 0)
			cursor = size-1;
		if (cursor >= size)
			cursor = 0;
		if (windowStart <= 0) { // keep at start or no scrolling has been performed yet
			windowStart = 0;
			windowEnd = listConfig[currentList][1];
		}
		while (windowStart > 0 && size < windowEnd) { // move the window back while it reaches past the list end
			windowStart--;
			windowEnd = windowStart + listConfig[currentList][1];
		}
		if (cursor < windowStart) { // cursor is above window
			windowStart = cursor;
			windowEnd = windowStart + listConfig[currentList][1];
		}
		if (cursor >= windowEnd) {
			windowEnd = cursor + 1;
			windowStart = windowEnd - listConfig[currentList][1];
		}
	}

	/**
	 * @returns 0 = do nothing, 1 = selection modified or description scrolled, 2 = select, 3 = cancel
	 */
	public final int update() {
		// Actions are set by the previous call, so a select's push or a cancel's pop happens one
		// update later. Each pass turns one pending pop into a pop and loops again.
		while (pendingAction != 0 || pendingPops > 0) {
			if (pendingAction > 0 && targetList >= 0) {
				// The outgoing window is saved so a later pop restores the same scroll position.
				frames[depth * 4 + 2] = windowStart;
				frames[depth * 4 + 3] = windowEnd;
				depth++;
				currentList = targetList;
				cursor = restoreIndex(currentList);
				frames[depth * 4] = currentList; 
				frames[depth * 4 + 1] = cursor;
				windowStart = 0;
				clampWindow();
			}
			if (pendingAction < 0) {
				frameFlags[depth] = false;
				depth--;
				currentList = frames[depth * 4]; 
				cursor = frames[depth * 4 + 1];
				windowStart = frames[depth * 4 + 2];
				windowEnd = frames[depth * 4 + 3];
			}
			pendingAction = 0;
			descScroll = 0;
			if (pendingPops > 0) {
				pendingAction = -1;
				pendingPops--;
			}
		}
		clampWindow();
		// Keeps the top frame in step with the live cursor for paint and getItem.
		frames[depth * 4 + 1] = cursor;
		if (itemLists[currentList].size() > 0) {
			// Held direction keys repeat after a short delay
			if (TouchControls.isKeyDown(2) ||
					(altInput && TouchControls.isKeyDown(4))) {
				// The counter cycles 1, 2, 0 and moves only on 1, and upCount holds it at 2 for
				// three extra calls. A held key therefore moves on calls 1, 7, 10, 13 and so on.
				if (upRepeat >= 2 && ++upCount <= 3) {
				} else {
					upRepeat = ++upRepeat % 3;
				}
				if (upRepeat == 1) {
					moveCursor(-1);
					return 1;
				}
			} else {
				upRepeat = 0;
				upCount = 0;
			}
			if (TouchControls.isKeyDown(3) ||
					(altInput && TouchControls.isKeyDown(5))) {
				if (downRepeat >= 2 && ++downCount <= 3) {
				} else {
					downRepeat = ++downRepeat % 3;
				}
				if (downRepeat == 1) {
					moveCursor(1);
					return 1;
				}
			} else {
				downRepeat = 0;
				downCount = 0;
			}
			if (TouchControls.isKeyDown(6)) {
				TouchControls.clearKeys();
				pendingAction = 1;
				// The chosen record's kind names the list to push; a negative kind still returns 2
				// but opens nothing.
				targetList = ((Record)itemLists[currentList].elementAt(cursor)).kind;
				selectedIndex[currentList] = cursor;
				return 2;
			}
		}
		// Cancel works even on an empty list. At depth 0 it reports 3 without popping.
		if (TouchControls.isKeyDown(7)) {
			TouchControls.clearKeys();
			if (depth > 0)
				pendingAction = -1;
			selectedIndex[currentList] = cursor;
			return 3;
		}
		if (TouchControls.isKeyDown(9)) {
			TouchControls.clearKeys();
			// Pages by the list's description line count and wraps to the top once the next page
			// would start at or past descHeight.
			if (descScroll + listConfig[currentList][2] < descHeight) {
				descScroll += listConfig[currentList][2];
			} else {
				descScroll = 0;
			}
			return 1;
		}
		return 0;
	}

	public final void paint(Panel p, Graphics g) {
		// Lower depths are painted first, so nested menus appear over their parents.
		for (int d = 0; d <= depth; d++) {
			if (!p.isAllowed(d))
				continue;
			int listId = frames[d * 4];
			int selected = (d == depth ? cursor : frames[d * 4 + 1]);
			int windowStart = (d == depth ? this.windowStart : frames[d * 4 + 2]);
			int windowEnd = (d == depth ? this.windowEnd : frames[d * 4 + 3]);
			Vector lst = itemLists[listId];
			listWidth = listConfig[listId][0];
			listHeight = rowHeight * listConfig[listId][1];
			descLines = listConfig[listId][2];
			if (descLines != 0)
				listHeight += rowHeight * (descLines) + 2*innerPadding;

			listY = (listConfig[listId][6] == -1) ? (DeviceConfig.itemHeight - listHeight) / 2 : listConfig[listId][6];
			listX = (listConfig[listId][5] == -1) ? (DeviceConfig.itemWidth - listWidth) / 2 : listConfig[listId][5];

			boxWidth = listWidth + (2 * marginX) + 2 * innerPadding;
			boxHeight = listHeight + (2 * marginY) + 2 * innerPadding;
			boxX = listX - marginX - innerPadding;
			boxY = listY  - marginY - innerPadding;

			SpriteSheet icon = SpriteCache.loadImage(6026);
			int iconOffset = (DeviceConfig.rowHeight + 2 - icon.getCellHeight()) / 2 - 1;
			
			int flags = listConfig[listId][7];

			// The layout fields are already set when this runs; true skips all default drawing of
			// this frame.
			if (p.drawList(g, d)) {
				continue;
			}
			
			// 0x10: framed box
			if ((flags & 0x10) != 0)
				Renderer.drawPanel(g, boxX, boxY, boxWidth, boxHeight, 2);
	
			// Width kept free for the gauge when there are more items than visible rows. It
			// narrows the highlight and shifts the number column.
			scrollBar = (lst.size() > listConfig[listId][1]) ? 5 : 0;
			
			// Paint scroll gauge
			if (scrollBar > 0) {
				int extra = (flags & 0x10) != 0 ? 0 : 3;
				int gaugeH = listConfig[listId][1] * rowHeight;
				Renderer.drawScrollBar(g, listX + listWidth - extra, listY, gaugeH, windowStart, listConfig[listId][1], lst.size());
			}
			
			Record scrollSelection = null;
			for (int i = windowStart, dy = 0; i < lst.size() && i < windowEnd; i++, dy++) {
				int y = 1+rowHeight * dy;
				int x = listX + 3;
				y += listY;
				int textColor = 0xffffff;
				
				Record rec = (Record) lst.elementAt(i);
				
				g.setColor(textColor);
				// 0x4: highlight the selected row
				if ((flags & 0x4) != 0 && (selected == i || frameFlags[d])) {
					// When frameFlags marks the frame, every row passes this test, and the last
					// visible row becomes the described one.
					scrollSelection = rec; // shown in the description box
					Renderer.drawScrollBarFrame(g, listX + 4, y + iconOffset, listConfig[listId][0]-scrollBar-8);
				}
				
				// false means default cell drawing; paintSlot below runs either way.
				if (!p.drawCell(g, d, rec, i, x, y)) {
					int iconWidth = 0;
					// 0x8: icon
					if ((flags & 0x8) != 0) {
						icon = SpriteCache.loadImage(rec.limits[0]);
						icon.drawFrame(g, rec.limits[1], x-1, y+1);
						// iconWidth becomes the running x offset at which the label is placed.
						iconWidth = icon.getCellWidth() + 2;
					}
					// 0x1: name
					if ((flags & 0x1) != 0) {
						if (listConfig[listId][4] == 0) {
							Renderer.drawWrappedTextBlock(rec.name, 999, 0, 99, g, x + iconWidth, y, DeviceConfig.landscape);
							iconWidth += Renderer.textWidth(rec.name);
						} else {
							int offset = (listWidth - scrollBar - Renderer.textWidth(rec.name)) / 2; 
							Renderer.drawWrappedTextBlock(rec.name, 999, 0, 99, g, listX + offset+1, y, DeviceConfig.landscape);
							// Turned back into an offset from x so the label follows the centred
							// name.
							iconWidth = listX + offset+1 + Renderer.textWidth(rec.name) - x;
						}
					}
					// 0x2: number, 9999 means none
					if ((flags & 0x2) != 0) {
						int n = rec.limits[2];
						if (n != 9999)
							Renderer.drawNumber(n, false, 2, g, x + (listWidth- scrollBar - 6), y);
					}
					// 0x20: label text
					if ((flags & 0x20) != 0) {
						String label = rec.label;
						if (label != null) {
							Renderer.drawWrappedTextBlock(label, 999, 0, 99, g, x + iconWidth+rec.limits[3] - 5, y, DeviceConfig.landscape);
						}
					}
				}

				p.paintSlot(g, d, rec, x, y);
			}

			if ((flags & 0x10) != 0)
				Renderer.drawFrameByStyle(g, boxX, boxY, boxWidth, boxHeight, 0);

			if (scrollSelection != null && !p.drawItem(g, d, scrollSelection) && descLines > 0) {
				int descY = boxY + listConfig[listId][1] * rowHeight + 8;
				if ((flags & 0x10) == 0) {
					// underline.
					g.setColor(0xf1f0df);
					g.drawLine(listX - 8 - 1, descY+1, listX + listWidth + 8, descY + 4);
				}
				String label = scrollSelection.label;
				if (label != null) {
					g.setColor(0xffffff);
					// Kept for key 9 paging in update. With several depths painted, the last one
					// that draws a description sets it.
					descHeight = Renderer.drawWrappedTextBlock(label, this.listWidth-4, descScroll, descLines, g, listX + 3, descY + 16 - 1, DeviceConfig.landscape);
				}
			}
		}
	}

	/**
	 * Moves the list box to the given top edge.
	 */
	public final void setAnchorY(int y0) {
		boxY = y0;
		listY = boxY + marginY + innerPadding;
	}

}
