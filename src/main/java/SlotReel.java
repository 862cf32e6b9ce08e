/*
 * Drives a static selector that either spins a ring of sprites around a center or scrolls a
 * vertical list of text rows, each row holding several choosable values. initRing or initList must
 * run first to fill the shared static state. After that, handleKey is called on each input update
 * to move the cursor, change a row's value or set done. render is called each frame to ease the
 * ring's slide offset and draw. cellIndex keeps, per row, which entry of values is shown, and
 * Main.strings turns that entry into text.
 */
import javax.microedition.lcdui.Graphics;

public final class SlotReel
{
	// helper class; only for static use
	private SlotReel() {}

	/**
	 * stepSize is the ring's angular distance between neighbouring slots, in sinTable steps;
	 * lastX/lastY keep the screen position of ring slot 0 from the latest render.
	 */
	public static short stepSize,
						centerX,
						centerY,
						lastX,
						lastY;
	public static int flashFrames;	// countdown set by a sideways ring move

	// state
	public static byte[] cellIndex;
	public static byte cellCount,
						selected;
	public static boolean done,
						moved;
	public static boolean ringMode;

	public static int tick;

	/**
	 * Reset to 0 by any arrow key and raised once per render; drawHighlight bases its slide-in and
	 * sparkle timing on it.
	 */
	public static int idleTicks;

	public static short itemX, itemY;
	public static byte itemType;

	public static byte spacing;

	public static byte valueMode;
	public static byte flagGroup;
	public static boolean wrap;

	public static short[][] values;

	// vars used by list (non ring form)
	public static byte rowHeight;
	public static byte visibleCount;	// how many rows to display at one time
	public static int scrollTop;		// offset for scrolling
	/**
	 * disables certain list items. 32 bits are provided to represent the
	 * 32 possible list elements.
	 * For example, to disable item 1, the first bit would be cleared:
	 * 				enabledMask = 0xFFFFFFFE
	 */
	public static int enabledMask;
	public static int totalHeight, halfHeight;

	public static short[][] items;
	public static short slide;
    public static short radius;
    public static short angle;

	/**
	 * Not read anywhere in this class.
	 */
	private final static short[][] ringTable = {
		{0, -1, -2, -3, -4, -4, -4, -2, -1, 0, 1},
		{-1, -2, -2, -1, 0, 1, 4, 4, 3, 2, 1}
	};

	/**
	 * Both the sprite table and the value table are kept by reference, not copied. Example: 4
	 * items give stepSize 512 / 12 = 42, the same spacing render uses between adjacent slots when
	 * MenuScreen.tabRows also has 4 entries.
	 */
	public static void initRing(short[][] _items, short[][] _values, int x, int y, int _radius, int _angle,
								int index, int textX, int textY, int textAlign,
								int _valueMode, int _spacing) {
		ringMode = true;
		values = _values;
		items = _items;
		centerX = (short)x;
		centerY = (short)y;
		radius = (short)_radius;
		angle = (short)_angle;
		selected = (byte)index;
		itemX = (short)textX;
		itemY = (short)textY;
		itemType = (byte)_valueMode;
		spacing = (byte)_spacing;

		cellCount = (byte)items.length;
		done = false;
        moved = false;
        slide = 0;

        cellIndex = new byte[cellCount];
        stepSize = (short)(512 / (cellCount * 3));

        for (int i = 0; i < cellCount; i++) {
        	if (items[i] != null)
	        	cellIndex[i] = 0;
		}
	}

	/**
	 * values takes _items here, and every row starts on value 0. Example: rowHeight 10 with 5
	 * cells gives totalHeight 60 and halfHeight 30.
	 */
	public static void initList(short[][] _items, int x, int y, int tabSpacing, int index,
					int _cellCount, int _visibleCount, int _enabledMask,
					int _valueMode, int _spacing, int _wrap, int _flagGroup, boolean wrapSelection) {

		ringMode = false;
		items = null;
		values = _items;

		centerX = (short)x;
		centerY = (short)y;
		rowHeight = (byte)tabSpacing;
		cellCount = (byte)_cellCount;
		selected = (byte)index;
		visibleCount = (byte)_visibleCount;
		enabledMask = _enabledMask;
		scrollTop = 0;

		done = false;
        moved = false;
        itemType = (byte)_valueMode;
        spacing = (byte)_spacing;
        valueMode = (byte)_wrap;
        flagGroup = (byte)_flagGroup;
        wrap = wrapSelection;

		totalHeight = rowHeight * (cellCount + 1);
		halfHeight = totalHeight / 2;

        cellIndex = new byte[cellCount];

        for (int i = 0; i < cellCount; i++) {
        	if (values[i] != null)
	        	cellIndex[i] = 0;
		}

		tick = 0;
	}

	/**
	 * Must follow an init call. moved is cleared first, so it reports only this call's value
	 * change, and nothing happens once done is set.
	 */
	public static void handleKey() {
		moved = false;

		if (!done) {
			if (Main.isPressed(4, true)) {
				if (!ringMode) {
					// With wrap, key 4 cycles a multi-value row's value instead of confirming; a
					// single-value row still sets done.
					if (wrap && values[selected].length != 1) {
						cellIndex[selected] = (byte)((values[selected].length + cellIndex[selected] + 1) % values[selected].length);
						moved = true;

					} else {
						done = true;
					}

				} else {
					done = true;
				}

			} else if (Main.isPressed(0, true)) {
				idleTicks = 0;
				// Example: 5 cells with 3 visible, cursor 0, scrollTop 0: scrollTop drops to -1
				// and wraps to 2, the cursor wraps to 4, and rows 2 to 4 show with the cursor on
				// the last one.
				if (!ringMode) {
					// move up, skipping disabled items
					do {
						// scroll when the cursor is on the first visible row
						if (visibleCount < cellCount && selected == scrollTop) {
							scrollTop--;
							if (scrollTop < 0) {
								// scroll "around" when the cursor is at the top
								scrollTop = cellCount - visibleCount;
							}
						}
						selected = (byte)((cellCount + selected - 1) % cellCount);
					} while ((enabledMask & (1 << selected)) == 0);

				} else {
					// The ring turns the other way from the list: up raises the index, and slide
					// starts one slot away so render can ease the wheel into place.
					selected = (byte)((cellCount + selected + 1) % cellCount);
					slide = stepSize;
				}

			} else if (Main.isPressed(1, true)) {
				idleTicks = 0;
				if (!ringMode) {
					// move down, skipping disabled items
					do {
						// scroll when the cursor is on the last visible row
						if (visibleCount < cellCount && selected == scrollTop + (visibleCount - 1)) {
							scrollTop++;
							if (scrollTop > cellCount - visibleCount) {
								// scroll "around" when the cursor is at the end
								scrollTop = 0;
							}
						}
						selected = (byte)((cellCount + selected + 1) % cellCount);
					} while ((enabledMask & (1 << selected)) == 0);

				} else {
					selected = (byte)((cellCount + selected - 1) % cellCount);
					slide = (short)-stepSize;
				}

			} else if (Main.isPressed(2, true)) {
				idleTicks = 0;
				if (!ringMode) {
					byte oldIndex = cellIndex[selected];
					cellIndex[selected] = (byte)((values[selected].length + cellIndex[selected] - 1) % values[selected].length);
					// A single-value row keeps index 0, so moved stays false for it.
					if (oldIndex != cellIndex[selected]) moved = true;
				} else {
					selected = (byte)((cellCount + selected + 1) % cellCount);
					slide = stepSize;
					// Same turn as key 0, and it also starts a 3-frame countdown that render
					// counts down.
					flashFrames = 3;
				}

			} else if (Main.isPressed(3, true)) {
				idleTicks = 0;
				if (!ringMode) {
					byte oldIndex = cellIndex[selected];
					cellIndex[selected] = (byte)((values[selected].length + cellIndex[selected] + 1) % values[selected].length);
					if (oldIndex != cellIndex[selected]) moved = true;
				} else {
					selected = (byte)((cellCount + selected - 1) % cellCount);
					slide = (short)-stepSize;
					flashFrames = 3;
				}
			}
		}
	}

	public static void render(Graphics g, int maxRows) {
		tick++;
		idleTicks++;

		if (slide != 0) {
			if(slide > 0) {
				// The step shrinks with the offset and stops exactly at zero. Example: 42 goes to
				// 31, 23, 17, 12, 8, 5, 3, 2, 1, 0.
				slide -= 1 + Math.abs(slide / 4);
			} else{
				slide += 1 + Math.abs(slide / 4);
			}
		}

        if (ringMode) {
    		int n= MenuScreen.tabRows.length;
			int total3 = n * 3;
			int half = n / 2;
			int i, ii;

			int x, y, rotX, cosA, sinA;
            // Angles use 512 steps per turn, and the entry 128 steps ahead serves as cosA;
            // products are shifted right by 16 to drop the fixed-point scale.
            cosA = Renderer.sinTable[angle + 128];
            sinA = Renderer.sinTable[angle];

    		for (i = 0; i < n; i++) {
    			if (half > i) {
    		        // Slots before half spread from a quarter-turn start. Example: n = 4 puts slot
    		        // 1 at 512/12 = 42 steps; later slots are pushed two thirds further round, so
    		        // slot 3 lands at 298 steps.
    		        x = (radius * Renderer.sinTable[128 + (128 + slide + 512 * i / total3) % 512]) >> 16;
        			y = (radius * Renderer.sinTable[(128 + slide + 512 * i / total3) % 512]) >> 16;
    			} else {
    		        x = (radius * Renderer.sinTable[128 + (128 + slide + 512 * (i + n * 2) / total3) % 512]) >> 16;
        			y = (radius * Renderer.sinTable[(128 + slide + 512 * (i + n * 2) / total3) % 512]) >> 16;
    			}

    			// Turns the whole wheel by angle around its center.
    			rotX = (x * cosA + y * sinA) >> 16;
        		y = (-x * sinA + y * cosA) >> 16;
        		x = rotX;


    			// put "first" element at the top of the wheel
    			if (half >= i || n <= cellCount) {
    				ii = (i + selected + cellCount) % cellCount;
    			} else {
    				ii = (i + selected + cellCount - 1) % cellCount;
    			}

    			if (i == 0) {
	                lastX = (short)(centerX + x);
	                lastY = (short)(centerY + y);
	            }

	            // skip the slots around the middle of the wheel
	            if (i != half && i != (half + 1) && i != (half - 1) && (!Main.hideExtraSlot || i != (half + 2)))
	            	Renderer.drawSprite(items[ii][(selected == ii) ? 0 : 1], centerX + x, centerY + y, 0, 0);

    		}

     		// Upper arrow while at rest or sliding back, lower arrow while at rest or sliding
     		// forward.
     		if (slide <= 0)
     			Renderer.drawSprite(141, 42, centerY - 8, 0, 0);
			if (slide >= 0)
				Renderer.drawSprite(142, 42, centerY + 8, 0, 0);

			if (flashFrames > 0) {
				flashFrames--;
			}

    		// draw the actual value text indicating which wheel element is selected
    		if (values != null) {
				Renderer.drawText(g, itemType, Main.strings[values[selected][cellIndex[selected]]], itemX, itemY, Graphics.HCENTER | Graphics.VCENTER);
			}

		} else {
			// list mode - maxRows limits the rows drawn
			int q;
			if (maxRows > cellCount) maxRows = cellCount;
			// maxRows of -1 means no limit beyond visibleCount.
			int seg = Math.min(visibleCount, (maxRows == -1) ? cellCount : maxRows);

			// The highlight follows the cursor's row relative to scrollTop.
			drawHighlight(g, centerY + (selected - scrollTop) * rowHeight, Renderer.textWidth(1, Main.strings[values[selected][cellIndex[selected]]]));
			int yPos;
			for (int i = 0; i < seg; i++) {
				q = scrollTop + i;

				if (values[q] != null) {
					yPos = centerY + i * rowHeight;

					Renderer.drawText(g, itemType, Main.strings[values[q][cellIndex[q]]], centerX, yPos, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
	}

	private static void drawHighlight(Graphics g, int y, int ink) {
		byte height = rowHeight;
		int half = rowHeight / 2;
		// Example: rowHeight 10 gives half 5 and darkness 206, so the box's red runs from 206 to
		// 246 across six lines.
		int darkness = (255 - (half + 1) * 8  - 1);

		int xAnim = 0;
		if (idleTicks < 4) {
			// render raises idleTicks before this call, so after a key press the offset goes 96,
			// 64, 32, then overshoots to -16 and settles at 0.
			xAnim = (4 - idleTicks) * 32;
		}
		if (idleTicks == 4) {
			xAnim = -16;
		}

		if (centerX == 64) { // center aligned screen
			// draw the selection 3D box
			for(int i = 0; i < half+1; i++) {
				g.setColor((darkness + i*8), i*4, i*4);
				g.fillRect(12 - i + half - xAnim, y - half + i - 1,  9, 1);
				g.setColor((darkness + i*8), i*4, i*4);
				g.fillRect(107 + i -  half + xAnim, y + half - i - 1,  9, 1);
			}

			g.setColor(0xb40000);
			g.fillRect(12 - xAnim + height, y - half - 1,  86 - height, 1);
			g.fillRect(30 + xAnim, y + half - 1,  86 - height, 1);

			int scl = ((86 - height) / 4) - 1;
			// Within each 100 ticks, ticks 20 to 24 run a lit segment leftward along the lower
			// edge and ticks 25 to 29 run it rightward along the upper edge. With rowHeight 10
			// each segment is 18 pixels.
			int selAction = idleTicks % 100 - 20;
			if(selAction >= 0 && selAction < 5) {
				g.setColor(255, 100, 100);
				g.fillRect(116 + xAnim - half - scl*selAction - scl, y + half - 1,  scl, 1);
				g.setColor(0xffffff);
				g.fillRect(116 + xAnim - half - scl*selAction - scl + 1, y + half - 1,  scl/2, 1);
			}
			if(selAction >= 5 && selAction < 10) {
				g.setColor(255, 100, 100);
				g.fillRect(12 - xAnim + half + scl*(selAction - 5), y - half - 1,  scl, 1);
				g.setColor(0xffffff);
				g.fillRect(12 - xAnim + half + scl*(selAction - 5) + scl/2, y - half - 1,  scl/2, 1);
			}
		}
		else { // left aligned screen
			// draw the selection solid box
			g.setColor(0x717171);
			g.fillRect(0, y - half - 1, 128, height);
		}
	}

	/**
	 * Stored as given, so index must lie within values[group], which render reads directly.
	 */
	public static void setIndex(int group, int index) {
		cellIndex[group] = (byte)index;
	}
}
