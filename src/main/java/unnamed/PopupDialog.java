/*
 * Shows a scripted popup text box for a ScriptRunner host. show() builds the text, sizes and
 * places the box, and splits the choices, and update() closes it on a timer or a key press.
 * paint() draws a portrait icon with up to two animated overlays, reveals the text one character
 * per call, and then draws the choices or a waiting cursor. The active flag gates every method.
 * show() raises two host counters that update() lowers again when the popup closes, and paint() is
 * what moves the typing forward.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PopupDialog
{
	private ScriptRunner host;

	private boolean active = false;

	private int textX;

	private int textY;

	private int lineWidth;

	private int lineHeight;

	private int boxX;

	private int boxY;

	private int boxWidth;

	private int boxHeight;

	private String text;

	private String options;

	private Vector optionItems = new Vector();

	private int selectedOption;

	private boolean autoClose;

	private int iconId;

	private boolean typing;

	private int frameTick;

	private int elapsedTicks;

	private int lineCount;

	/**
	 * Set once the frame has been drawn into the offscreen buffer, so later paints only add
	 * glyphs; show() clears it.
	 */
	private boolean drawn = false;

	/**
	 * Index in text where the next buffer paint resumes; cursorX and cursorY are the pen offsets
	 * inside the box.
	 */
	private int charIndex = 0;

	private int cursorX = 0;

	private int cursorY = 0;

	private int textLength = 0;

	private int wrapCount = 0;

	private int textColor = 0;

	/**
	 * Characters before this index set colours but are not drawn again on a direct repaint; a page
	 * advance sets it.
	 */
	private int skipUntil = 0;

	/**
	 * Grows by one per paint while typing, and is capped at textLength.
	 */
	private int visibleChars = 0;

	private int idleTicks = 0;

	private static byte SLOTS = 2;

	private int[] slotIcons = new int[SLOTS];

	private int slotSpeed = 2;

	private int[] slotDelays = new int[SLOTS];

	private int[] slotFrames = new int[SLOTS];

	private boolean hasSlots = false;

	/**
	 * The buffer is sized to the full width and the same height as getDefaultHeight().
	 */
	public PopupDialog(ScriptRunner host)
	{
		this.host = host;

		int h = (DeviceConfig.rowStride << 1) + 14;
		int w = DeviceConfig.boxWidth;
		Renderer.createBuffer(w, h);
	}

	public final boolean isInactive()
	{
		if(!active)
		{
			return true;
		}
		return false;
	}

	/**
	 * Ignored while already open. Each accepted call raises both host counters once, and the close
	 * in update() lowers them once. The title is wrapped in parentheses, which paint reads as
	 * colour switches: for example, title "A" and body "Hi" give "(A" + separator + ")Hi", so "A"
	 * and the separator draw in 0x22ceff and "Hi" draws in white.
	 */
	public final void show(String title, int iconId, String body, String opts, boolean auto)
	{
		if(active)
		{
			return;
		}

		this.iconId = iconId;
		this.host.transitionCount++;
		this.host.blockCount++;

		StringBuffer buffer = new StringBuffer();

		if(title != null)
		{
			buffer.append('(').append(title).append('\uff1a').append(')');
		}

		if(body.length() > 0)
		{
			buffer.append(body);
		}

		text = buffer.toString();
		options = opts;
		autoClose = auto;
		typing = true;
		active = true;
		elapsedTicks = 0;
		idleTicks = 0;
		textLength = text.length();
		cursorY = 0;
		textColor = 0xffffff;
		skipUntil = 0;
		visibleChars = 0;
		charIndex = 0;
		cursorX = 0;
		wrapCount = 0;
		drawn = false;

		// Auto-close boxes fit their content and are centred. For example, with one line of width
		// 50 the box is 66 wide and boxX is (boxWidth - 66) / 2 on screen.
		if(auto)
		{
			lineCount = Renderer.lineCount(body, DeviceConfig.boxWidth - 8);
			if(lineCount > 1)
			{
				lineWidth = DeviceConfig.boxWidth - 16;
				lineHeight = lineCount * DeviceConfig.rowStride;
			}
			else
			{
				lineWidth = Renderer.textWidth(body);
				lineHeight = DeviceConfig.rowStride;
			}
			boxWidth = lineWidth + 16;
			boxHeight = lineHeight + 14;
			boxX = (DeviceConfig.boxWidth - boxWidth) / 2;
			boxY = (DeviceConfig.boxHeight - boxHeight) / 2;
			textX = boxX + 8;
			textY = boxY + 7;
		}
		else
		{
			// Otherwise a fixed two-row box spans the full width and sits 8 pixels above the
			// bottom edge.
			lineHeight = DeviceConfig.rowStride << 1;
			boxHeight = lineHeight + 14;
			boxWidth = DeviceConfig.boxWidth;
			lineWidth = boxWidth - Renderer.iconSize - 8;
			boxX = 0;
			boxY = DeviceConfig.boxHeight - boxHeight - 8;
			textX = boxX + 8;
			textY = boxY + 7;
		}

		if(opts != null)
		{
			// The title and body are replaced here by a fixed prompt string, and its length is
			// taken again.
			if(GameDataLoader.hasExtra)
			{
				if(DeviceConfig.swapKeys)
				{
					text = "\u5de6\u8f6f\u952e\u9009\u62e9";
				}
				else
				{
					text = "\u53f3\u8f6f\u952e\u9009\u62e9";
				}
				textLength = text.length();
			}

			// Splits on '|': "Yes|No" gives two items, "A||B" has an empty middle item, and a
			// trailing '|' adds an empty last item; there is always at least one item.
			optionItems.removeAllElements();
			int start = 0;
			for(int pos = 0; pos < opts.length(); pos++)
			{
				if(opts.charAt(pos) == '|')
				{
					optionItems.addElement(opts.substring(start, pos));
					start = pos + 1;
				}
			}

			optionItems.addElement(opts.substring(start, opts.length()));
			selectedOption = 0;
		}
	}

	public final void update()
	{
		if(!active)
		{
			return;
		}

		boolean done = false;

		// The timed close happens after (menuHeight << 4) / 10 ticks; for example, a menuHeight of
		// 20 gives 32, so the popup closes on the 33rd update.
		if(autoClose)
		{
			if(++elapsedTicks > (DeviceConfig.menuHeight << 4) / 10)
			{
				done = true;
			}
		}
		else if(!typing)
		{
			// Keys are read only once a page has finished typing. Key 6 confirms, but key 0
			// confirms instead when there are choices and hasExtra is set.
			int keyCode = 6;

			if(options != null)
			{
				if(GameDataLoader.hasExtra)
				{
					keyCode = 0;
				}
			}

			if(TouchControls.isKeyDown(keyCode))
			{
				typing = true;
				// Starting the next page one character back redraws the glyph whose wrap ended the
				// last page. A confirm pressed when all text is shown closes the box.
				skipUntil = visibleChars - 1;
				if(visibleChars == textLength)
				{
					done = true;
				}
				else
				{
					cursorY = 0;
				}
				TouchControls.clearKeys();
			}

			if(options != null)
			{
				// Selection moves left and right and stops at either end, without wrapping around.
				if(TouchControls.isKeyDown(4))
				{
					selectedOption--;
					if(selectedOption < 0)
					{
						selectedOption = 0;
					}
					TouchControls.clearKeys();
				}
				if(TouchControls.isKeyDown(5))
				{
					selectedOption++;
					if(selectedOption >= optionItems.size())
					{
						selectedOption = optionItems.size() - 1;
					}
					TouchControls.clearKeys();
				}
			}
		}

		if(done)
		{
			// The choice is handed to the host before the popup goes inactive, so the host can
			// read it once the counters drop.
			if(options != null)
			{
				host.choice = selectedOption;
			}
			active = false;
			// Overlays are emptied on close, but hasSlots stays set.
			if(hasSlots)
			{
				for(int slot = 0; slot < SLOTS; slot++)
				{
					slotIcons[slot] = 0;
				}
			}
			host.transitionCount--;
			host.blockCount--;
		}

		frameTick++;

		if(hasSlots)
		{
			for(int slot = 0; slot < SLOTS; slot++)
			{
				if(slotIcons[slot] != 0)
				{
					// Each overlay waits out its delay and then counts frames; paint() wraps the
					// frame count and sets a new delay.
					if(slotDelays[slot] > 0)
					{
						slotDelays[slot]--;
					}
					else
					{
						slotFrames[slot]++;
					}
				}
			}
		}
	}

	public final void paint(Graphics graphics)
	{
		if(!active)
		{
			return;
		}


		// The icon is drawn in the bottom-right corner, and overlays are drawn at offsets from
		// that corner.
		if(iconId > 0)
		{
			SpriteSheet icon = SpriteCache.loadImage(3000 + iconId);
			int x = DeviceConfig.boxWidth - icon.getCellWidth();
			int y = DeviceConfig.boxHeight - icon.getCellHeight();
			icon.draw(graphics, x, y);

			if(hasSlots)
			{
				for(int slot = 0; slot < SLOTS; slot++)
				{
					int iconIdx;
					SpriteSheet slotSprite;
					if((iconIdx = slotIcons[slot]) != 0 && (slotSprite = SlotTable.loadImage(iconIdx)) != null)
					{
						int offsetX = SlotTable.getFourthValue(iconIdx);
						int offsetY = SlotTable.getFifthValue(iconIdx);
						int frameCount = SlotTable.getThirdValue(iconIdx);
						int firstFrame = SlotTable.getSecondValue(iconIdx);
						// With slotSpeed 2 and 3 frames, counts 0 to 5 show frames 0,0,1,1,2,2. At
						// 6 the count resets and the overlay pauses for 2*menuHeight plus a random
						// extra.
						if(slotFrames[slot] / slotSpeed >= frameCount)
						{
							slotFrames[slot] = 0;
							slotDelays[slot] = 2 * DeviceConfig.menuHeight + IoUtil.nextRandom(3);
						}
						slotSprite.drawFrame(graphics, firstFrame + slotFrames[slot] / slotSpeed, x + offsetX, y + offsetY);
					}
				}
			}
		}

		if(!autoClose)
		{
			Graphics target = graphics;
			// There are two text paths. Into the offscreen buffer, glyphs build up over successive
			// paints; on any other target, every visible character is redrawn each call.
			if(target == Renderer.bufferGraphics)
			{
				if(!drawn)
				{
					Renderer.drawMenuFrame(target, 0, 0, Renderer.bufferWidth, Renderer.bufferHeight);
					Renderer.drawButtonFrame(target, 0, 0, Renderer.bufferWidth, Renderer.bufferHeight, 0);
					drawn = true;
				}
			}
			else
			{
				Renderer.fillTiles(target, 2, textY + 2, boxWidth - 4, boxHeight - 4);
				Renderer.drawButtonFrame(target, 0, textY, Renderer.bufferWidth, Renderer.bufferHeight, 0);
			}
		}

		graphics.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
		graphics.setColor(0xffffff);

		if(autoClose)
		{
			Graphics target = graphics;
			Renderer.fillTiles(target, boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
			Renderer.drawWrappedTextBlock(text, lineWidth + 8, 0, lineCount, target, textX, textY, true);
			Renderer.drawButtonFrame(target, boxX, boxY, boxWidth, boxHeight, 0);
		}
		else
		{
			Graphics target = graphics;
			if(target == Renderer.bufferGraphics)
			{
				if(typing)
				{
					// Control characters are consumed without drawing, and the scan stops after
					// the first real glyph, so each paint adds one glyph. A '|' pushes cursorX
					// past the line so the next glyph wraps.
					scan:
					for(int pos = charIndex; pos < textLength; pos++)
					{
						char ch;
						switch(ch = text.charAt(pos))
						{
							case '(':
								textColor = 0x22ceff;
								break;
							case ')':
								textColor = 0xffffff;
								break;
							case '|':
								cursorX += lineWidth;
								break;
							case '"':
								break;
							default:
								if(cursorX + DeviceConfig.cursorMin > lineWidth)
								{
									// A second wrap ends the page, and charIndex stays on this
									// character so it starts the next page.
									if(++wrapCount >= 2)
									{
										charIndex = pos;
										typing = false;
										break scan;
									}
									cursorX = 0;
									cursorY += DeviceConfig.rowStride;
								}

								target.setColor(textColor);

								if(!Renderer.drawGlyph(ch, target, cursorX + 8, cursorY + 7, true))
								{
									Renderer.drawShadowedChar(target, ch, cursorX + 8, cursorY + 7, true);
								}
								cursorX += Renderer.charWidth(ch, true);
								charIndex = pos + 1;
								break scan;
						}
					}
				}
			}
			else
			{
				// Rescans from the start each call so that colour changes earlier in the text
				// still apply to later characters.
				int wraps = 0;
				int lineX = 0;
				int lineY = 0;
				for(int pos = 0; pos < visibleChars; pos++)
				{
					char ch;
					if((ch = text.charAt(pos)) == '(')
					{
						textColor = 0x22ceff;
					}
					else if(ch == ')')
					{
						textColor = 0xffffff;
					}
					else if(ch == '|' && pos >= skipUntil)
					{
						lineX += lineWidth;
					}
					else if(ch != '"' && pos >= skipUntil)
					{
						if(lineX + DeviceConfig.cursorMin > lineWidth)
						{
							// On the second wrap, visibleChars is cut to just past this character
							// and typing stops; this is where skipUntil later comes from.
							if(++wraps >= 2)
							{
								visibleChars = pos + 1;
								typing = false;
								break;
							}
							lineX = 0;
							lineY += DeviceConfig.rowStride;
							cursorY = lineY;
						}

						target.setColor(textColor);

						if(!Renderer.drawGlyph(ch, target, lineX + 8, lineY + textY + 7, true))
						{
							Renderer.drawShadowedChar(target, ch, lineX + 8, lineY + textY + 7, true);
						}
						lineX += Renderer.charWidth(ch, true);
					}
				}
			}
		}

		if(typing)
		{
			// Reveals one more character per paint, and typing stops once the whole text is
			// visible.
			if(visibleChars < textLength)
			{
				visibleChars++;
				if(visibleChars > textLength)
				{
					visibleChars = textLength;
				}
			}
			else
			{
				typing = false;
			}
		}

		if(!typing && options != null)
		{
			Graphics target = graphics;
			// Choices sit one row below the last text row and are laid out left to right with 4
			// pixels of spacing; two nested rectangles mark the selected one.
			int y = textY + cursorY + DeviceConfig.rowStride + 8;
			int x = textX;
			for(int idx = 0; idx < optionItems.size(); idx++)
			{
				String opt;
				int w = Renderer.textWidth(opt = (String)optionItems.elementAt(idx));
				if(idx == selectedOption)
				{
					target.setColor(0x7d107c);
					int color = target.getColor();
					target.setColor(0xf1d309);
					target.drawRect(x + 2 - 3, y - 1, w + 6, DeviceConfig.rowStride);
					target.setColor(0x8a8d06);
					target.drawRect(x + 2 - 2, y, w + 4, DeviceConfig.rowStride);
					target.setColor(color);
				}

				Renderer.drawShadowedString(target, opt, x + 2, y, DeviceConfig.landscape);
				target.setColor(0xffffff);
				x += w + 4;
			}
		}

		// A bobbing cursor, moving 0 to 3 pixels with frameTick, asks for a key when there are no
		// choices.
		if(!autoClose && !typing && options == null)
		{
			SpriteSheet cursor = SpriteCache.loadImage(6030);
			cursor.draw(graphics, DeviceConfig.boxWidth - 20, DeviceConfig.boxHeight - cursor.getCellHeight() - 5 + frameTick % 4);
		}
	}

	/**
	 * Matches the buffer height set in the constructor and the height of the non-auto box.
	 */
	public static int getDefaultHeight()
	{
		return (DeviceConfig.rowStride << 1) + 14;
	}

	/**
	 * Restarts the overlay with no delay. An icon of 0 empties the slot, but a non-zero icon sets
	 * hasSlots, and nothing here clears it again.
	 */
	public final void setSlot(int slot, int icon)
	{
		slotIcons[slot] = icon;
		if(icon != 0)
		{
			hasSlots = true;
		}
		slotDelays[slot] = 0;
		slotFrames[slot] = 0;
	}
}
