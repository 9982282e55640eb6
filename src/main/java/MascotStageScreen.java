/*
 * Runs a car-modification screen over a 3D model. setFrame polls the keys once per frame and moves
 * between four modes through enterMode: a slot menu, a level list, a colour picker and a
 * confirmation. Each frame ends with a synchronous repaint, which paint and drawScreen serve. Slot
 * choices live in packedChoices as 2-bit fields and are previewed with attachCarParts, while slot
 * 4 previews a colour read from a generated gradient through setPosition. Levels, the picked value
 * and the budget are written to the profile only when the confirmation is accepted. loadAssets,
 * reached from run or refresh, must finish before drawing has images, panel sizes and the
 * gradient.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MascotStageScreen implements Renderable, Runnable {
	
	private Mascot3DManager mascotManager;
	
	private Image blueBar;
	private Image modsImage;
	private Image upArrowImage;
	private Image downArrowImage;
	private Image stageImage;
	private Image tickImage;
	
	/**
	 * Text scrolled along the bottom bar, drawn at messageX.
	 */
	private String message;
	/**
	 * The formatted price of the current slot and level, from getCurrentValue.
	 */
	private String valueText;
	/**
	 * The confirmation text, wrapped to the list width and drawn only in mode 3.
	 */
	private String[] lines;
	/**
	 * A one-row strip of pixels, repeated down the panel height when the panel is drawn.
	 */
	private int[] panelPixels;
	private int[] listPixels;
	/**
	 * A gradient 50 pixels wide in row-major order, so the pixel at column x and row y is at index
	 * x + y * 50.
	 */
	private int[] curvePixels;
	
	/**
	 * 0 is the slot menu, 1 the level list of a slot, 2 the colour picker and 3 the confirmation.
	 */
	private int mode;
	/**
	 * Reset on every enterMode and read by drawCursor for the blink.
	 */
	private int animTick;
	/**
	 * The cursor moves in steps of 2 and stays within the 50-pixel gradient width; cursorY stays
	 * within the gradient height.
	 */
	private int cursorX;
	private int cursorY;
	private int selectedItem;
	/**
	 * One 2-bit field per slot, with slot s in bits 2s and 2s+1; a field holds the chosen level
	 * plus one, and 0 means none chosen.
	 */
	private int packedChoices;
	/**
	 * Ranges over 0 to 5 and picks both the text and the model's target angle.
	 */
	private int menuIndex;
	/**
	 * Summed frame deltas since the cursor last moved, compared with restDelay.
	 */
	private int restTime;
	private int panelHeight;
	private int panelTop;
	private int messageX;
	private int levelIndex;
	/**
	 * storedValue is the profile's saved value for the car; pendingValue is the picked value
	 * waiting for confirmation and is reset to storedValue on car change or back.
	 */
	private int storedValue;
	private int pendingValue;
	/**
	 * Fixed-point angles; setFrame steps currentRotation by 40960 each frame until it equals
	 * targetRotation.
	 */
	private int targetRotation;
	private int currentRotation;
	/**
	 * Refreshed on every enterMode; cars can be switched only when there is more than one.
	 */
	private int carCount;
	private int listWidth;
	private int listHeight;
	
	private boolean running;
	/**
	 * Set once the colour under a resting cursor has been sent to the model, so it is not sent
	 * again every frame.
	 */
	private boolean colorApplied;
	/**
	 * The direction setFrame steps currentRotation in.
	 */
	private boolean rotatingRight;
	/**
	 * Cleared while enterMode runs, and paint draws nothing while it is false.
	 */
	private boolean ready;
	/**
	 * Makes paint show the exiting text once running has been cleared by back in mode 0.
	 */
	private boolean exiting;
	
	private GameMidlet midlet;
	private GameCanvas canvas;
	private String title;
	
	/**
	 * Indexed by menuIndex through setMenuIndex to give the model's target angle for each slot.
	 */
	private static final int[] menuOffsets = new int[]
	{
			FixedMath.fromInt(160),
			FixedMath.fromInt(200),
			FixedMath.fromInt(20),
			FixedMath.fromInt(320),
			FixedMath.fromInt(40),
			FixedMath.fromInt(190),
			FixedMath.fromInt(40) };
	
	/**
	 * FixedMath's form of 1, compared directly with restTime.
	 */
	private static final int restDelay = FixedMath.fromInt(1);
	
	public MascotStageScreen(GameMidlet midlet, GameCanvas canvas, Mascot3DManager mascotManager)
	{
		this.midlet = midlet;
		this.canvas = canvas;
		this.mascotManager = mascotManager;
		loadTitle();
		// Also computes carCount and sets ready, ahead of any loadAssets call.
		enterMode(0);
		running = true;
		exiting = false;
		message = "";
		// currentRotation is copied from the target so the model starts facing slot 2 without
		// animating.
		setMenuIndex(2);
		currentRotation = targetRotation;
		updateMessage();
	}
	
	public final void refresh()
	{
		loadAssets();
	}
	
	public final void run()
	{
		loadAssets();
	}
	
	/**
	 * Only the first key in the chain below is handled in a frame. Mode keys are then read, and
	 * the resting colour, rotation and marquee are advanced before the frame is painted and
	 * flushed.
	 */
	public final void setFrame(int delta)
	{
		if (!running)
			return;
		
		animTick++;
		restTime += delta;
		
		if (canvas.isKeyPressed(8))
		{
			if (mode == 0 && carCount > 1)
			{
				// Wraps past the last car back to 0; with three cars, index 2 goes to 0.
				int next = mascotManager.carIndex + 1;
				if (next >= carCount)
					next = 0;
				mascotManager.updateCarView(true, next);
				// The profile's selected car, the packed levels and the stored value are reloaded
				// together, because getCurrentValue and the availability checks read selectedCar.
				midlet.playerProfile.selectedCar = mascotManager.carIndex;
				packedChoices = midlet.playerProfile.getLevel(mascotManager.carIndex);
				storedValue = midlet.playerProfile.getLimit(mascotManager.carIndex);
				pendingValue = storedValue;
				// Snaps the model to the target angle instead of animating it.
				currentRotation = targetRotation;
				mascotManager.moveNode(0, currentRotation, 0, 4096, 0);
			}
			else if (mode == 1)
			{
				// In the level list, the side keys turn the model one step each press and set the
				// turning direction.
				targetRotation += 40960;
				targetRotation = FixedMath.wrapAngle(targetRotation);
				rotatingRight = true;
			}
		}
		else if (canvas.isKeyPressed(4))
		{
			if (mode == 0 && carCount > 1)
			{
				int prev = mascotManager.carIndex - 1;
				if (prev < 0)
					prev = carCount - 1;
				mascotManager.updateCarView(true, prev);
				midlet.playerProfile.selectedCar = mascotManager.carIndex;
				packedChoices = midlet.playerProfile.getLevel(mascotManager.carIndex);
				storedValue = midlet.playerProfile.getLimit(mascotManager.carIndex);
				pendingValue = storedValue;
				currentRotation = targetRotation;
				mascotManager.moveNode(0, currentRotation, 0, 4096, 0);
			}
			else if (mode == 1)
			{
				targetRotation -= 40960;
				targetRotation = FixedMath.wrapAngle(targetRotation);
				rotatingRight = false;
			}
		}
		else if (canvas.isKeyPressed(2048))
		{
			if (handleFire())
				return;
		}
		else if (canvas.isKeyPressed(4096))
		{
			// handleBack returns true only after leaving the screen from mode 0, and the rest of
			// the frame is then skipped.
			if (handleBack())
				return;
		}
		else if (canvas.isKeyPressed(16))
		{
			if (handleFire())
				return;
		}
		
		switch (mode)
		{
		case 0:
			if (canvas.isKeyPressed(2))
			{
				// Key 2 moves back through the six slots, wrapping from 0 to 5, and key 1 moves
				// forward.
				menuIndex--;
				if (menuIndex < 0)
					menuIndex = 5;
				setMenuIndex(menuIndex);
				updateMessage();
			}
			else if (canvas.isKeyPressed(1))
			{
				menuIndex++;
				if (menuIndex >= 6)
					menuIndex = 0;
				setMenuIndex(menuIndex);
				updateMessage();
			}
			break;
		
		case 1:
			if (canvas.isKeyPressed(2))
			{
				// Levels wrap over 0 to 2. The preview uses packChoice, which returns a new packed
				// value and leaves packedChoices unchanged.
				levelIndex--;
				if (levelIndex < 0)
					levelIndex = 2;
				updateMessage();
				mascotManager.attachCarParts(mascotManager.carIndex, 0, packChoice(menuIndex, levelIndex + 1));
				updateValueText();
			}
			else if (canvas.isKeyPressed(1))
			{
				levelIndex++;
				if (levelIndex >= 3)
					levelIndex = 0;
				updateMessage();
				mascotManager.attachCarParts(mascotManager.carIndex, 0, packChoice(menuIndex, levelIndex + 1));
				updateValueText();
			}
			break;
		
		case 2:
			if (canvas.isKeyDown(4))
			{
				// restTime and colorApplied are reset only when the cursor moves, so holding a key
				// against an edge does not resend the colour.
				cursorX -= 2;
				if (cursorX < 0)
					cursorX = 0;
				else
				{
					restTime = 0;
					colorApplied = false;
				}
			}
			if (canvas.isKeyDown(8))
			{
				cursorX += 2;
				// Starting from 25 and stepping by 2, the cursor reaches 49, then 51 is pulled
				// back to 48, so x stays within 0 to 49.
				if (cursorX >= 50)
					cursorX = 48;
				else
				{
					restTime = 0;
					colorApplied = false;
				}
			}
			if (canvas.isKeyDown(1))
			{
				cursorY -= 2;
				if (cursorY < 0)
					cursorY = 0;
				else
				{
					restTime = 0;
					colorApplied = false;
				}
			}
			if (canvas.isKeyDown(2))
			{
				// Equal to the gradient height used in drawCurve and buildGradient.
				int limit = panelHeight - 6 - TextResources.getFontHeight() - 3;
				cursorY += 2;
				if (cursorY >= limit)
					cursorY = limit - 2;
				else
				{
					restTime = 0;
					colorApplied = false;
				}
			}
			break;
		}
		
		switch (mode)
		{
		case 2:
			// Apply the picked colour once the cursor has rested long enough
			if (!colorApplied && restTime > restDelay)
			{
				repaint();
				flushRepaints();
				colorApplied = true;
				int val = currentCurveValue();
				pendingValue = val;
				mascotManager.setPosition(0, mascotManager.carIndex, val);
			}
			break;
		}
		
		// Stepping stops only on exact equality, so each target must be a whole number of 40960
		// steps away after wrapping.
		if (currentRotation != targetRotation)
		{
			if (rotatingRight)
				currentRotation += 40960;
			else
				currentRotation -= 40960;
			currentRotation = FixedMath.wrapAngle(currentRotation);
			mascotManager.moveNode(0, currentRotation, 0, 4096, 0);
		}
		
		messageX -= 3;
		// Once the text is wholly off the left edge, it restarts at the right edge; it moves 3
		// pixels a frame.
		if (messageX < -TextResources.getTextWidth(message))
			messageX = getScreenWidth();
		
		repaint();
		flushRepaints();
	}
	
	public final void paint(Graphics g)
	{
		// Skipped while enterMode is switching modes.
		if (!ready)
			return;
		
		if (!running)
		{
			// Once stopped, only the exiting text on a filled background is drawn, and only if
			// exiting is set; without a canvas, the clip area is filled.
			g.setColor(0x231F20);
			if (canvas != null)
			{
				if (exiting)
				{
					g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
					TextResources.drawText(g, TextResources.getString(TextResources.TEXT_EXITING),
							getScreenWidth() / 2, getScreenHeight() / 2,
							Graphics.HCENTER | Graphics.TOP);
				}
			}
			else
				g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			return;
		}
		
		g.setColor(0x231F20);
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		
		switch (mode)
		{
		case 0:
		case 1:
		case 2:
		case 3:
			drawScreen(g);
			break;
		}
		
		// Softkey labels are drawn last so they sit on top of the screen.
		drawHints(g);
	}
	
	public final int getScreenWidth()
	{
		return canvas.getScreenWidth();
	}
	
	public final int getScreenHeight()
	{
		return canvas.getScreenHeight();
	}
	
	public final void repaint()
	{
		canvas.repaint();
	}
	
	public final void flushRepaints()
	{
		canvas.serviceRepaints();
	}
	
	/**
	 * Unloads model slot 0 and drops every reference held by the screen, then asks the VM to
	 * collect.
	 */
	public final void destroy()
	{
		mascotManager.unload(0);
		mascotManager = null;
		midlet = null;
		canvas = null;
		curvePixels = null;
		title = null;
		valueText = null;
		blueBar = null;
		modsImage = null;
		upArrowImage = null;
		downArrowImage = null;
		stageImage = null;
		tickImage = null;
		message = null;
		panelPixels = null;
		listPixels = null;
		curvePixels = null;
		System.gc();
	}
	
	public static final int extractChoice(int packed, int slot)
	{
		// The mask 3 << slot*2 is applied before the shift back. For example, packed 36 with slot
		// 2 gives (36 & 48) >> 4 = 2.
		return (packed & 3 << slot * 2) >> slot * 2;
	}
	
	public final boolean isChosen(int slot, int level)
	{
		// True when the slot's stored field is level + 1; level index 1 matches a field of 2.
		if (extractChoice(packedChoices, slot) == level + 1)
			return true;
		return false;
	}
	
	public final void stop()
	{
		running = false;
	}
	
	public final void start()
	{
		running = true;
	}
	
	public final boolean isActive()
	{
		return running;
	}
	
	/**
	 * Changes mode and then restores the item cursor: in the menu, the slot and its angle; in the
	 * level list, the level and its preview.
	 */
	private void selectItem(int mode, int item)
	{
		enterMode(mode);
		selectedItem = item;
		if (mode == 0)
			setMenuIndex(selectedItem);
		else if (mode == 1)
		{
			levelIndex = item;
			mascotManager.attachCarParts(mascotManager.carIndex, 0, packChoice(menuIndex, levelIndex + 1));
			updateValueText();
		}
		updateMessage();
	}
	
	private void enterMode(int newMode)
	{
		// ready is cleared so that paint skips frames while the fields below change.
		carCount = midlet.playerProfile.countBoosts();
		ready = false;
		
		try
		{
			switch (newMode)
			{
			case 0:
				// menuIndex is still the slot being left. Leaving slots 0-3 re-attaches the stored
				// parts in place of a level list's preview.
				switch (menuIndex)
				{
				case 0:
				case 1:
				case 2:
				case 3:
					mascotManager.attachCarParts(mascotManager.carIndex, 0, packedChoices);
					break;
				}
				break;
			
			case 1:
				// The list opens one level above the stored choice: a field of 2 gives index 2, a
				// field of 0 gives index 0, and a field of 3 would be out of range and drops to 2.
				levelIndex = extractChoice(packedChoices, menuIndex);
				if (levelIndex >= 3)
					levelIndex--;
				updateValueText();
				mascotManager.attachCarParts(mascotManager.carIndex, 0, packChoice(menuIndex, levelIndex + 1));
				break;
			
			case 2:
				levelIndex = 0;
				updateValueText();
				cursorX = 25;
				// Starts near the middle column and 3 rows below half the gradient height.
				cursorY = (panelHeight - 6 - TextResources.getFontHeight() + 3) / 2;
				colorApplied = false;
				restTime = 0;
				break;
			
			case 3:
				message = "";
				// Text A is used when the selected level is above the stored field, otherwise text
				// B. Slot 4 arrives with levelIndex 0, so it compares its field with 1.
				if (extractChoice(packedChoices, menuIndex) < levelIndex + 1)
				{
					TextResources.formatArgs[0] = TextResources.formatNumber(getCurrentValue());
					lines = TextResources.wrapText(
							TextResources.format(TextResources.getString(TextResources.TEXT_RESULT_A),
									TextResources.formatArgs),
							listWidth - 6, false);
				}
				else
				{
					TextResources.formatArgs[0] = TextResources.formatNumber(getCurrentValue());
					lines = TextResources.wrapText(
							TextResources.format(TextResources.getString(TextResources.TEXT_RESULT_B),
									TextResources.formatArgs),
							listWidth - 6, false);
				}
				break;
			}
		}
		catch (Exception e)
		{
		}
		
		// Any exception in the switch is swallowed and the mode still changes. updateMessage runs
		// after mode is set so the text matches the new mode.
		mode = newMode;
		updateMessage();
		animTick = 0;
		ready = true;
	}
	
	private void drawSideIcons(Graphics g, int left, int right)
	{
		// swapSoftKeys swaps the two softkey labels.
		if (midlet.swapSoftKeys)
		{
			int temp = left;
			left = right;
			right = temp;
		}
		
		if (left != -1)
		{
			// In landscape, the left label goes top-left and the right label bottom-left; in
			// portrait, they go to the bottom corners. A label of -1 is not drawn.
			if (canvas.landscape)
				TextResources.drawText(g, TextResources.getString(left), 2, 1, Graphics.TOP | Graphics.LEFT);
			else
				TextResources.drawText(g, TextResources.getString(left), 2, getScreenHeight() - 1,
						Graphics.BOTTOM | Graphics.LEFT);
		}
		
		if (right != -1)
		{
			if (canvas.landscape)
				TextResources.drawText(g, TextResources.getString(right), 2, getScreenHeight() - 1,
						Graphics.BOTTOM | Graphics.LEFT);
			else
				TextResources.drawText(g, TextResources.getString(right), getScreenWidth() - 2,
						getScreenHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	
	private void drawHints(Graphics g)
	{
		switch (mode)
		{
		case 0:
			switch (menuIndex)
			{
			case 4:
				drawSideIcons(g, TextResources.ICON_LEFT_ALT, TextResources.ICON_RIGHT_DEFAULT);
				break;
			
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
				drawSideIcons(g, TextResources.ICON_LEFT_DEFAULT, TextResources.ICON_RIGHT_DEFAULT);
				break;
			}
			break;
		
		case 1:
			// Uses the same test as handleFire, so the confirm label appears only when fire would
			// open the confirmation.
			if (isAvailable() && isCompleted() && !isChosen(menuIndex, levelIndex))
				drawSideIcons(g, TextResources.ICON_LEFT_CONFIRM, TextResources.ICON_RIGHT_DEFAULT);
			else
				drawSideIcons(g, -1, TextResources.ICON_RIGHT_DEFAULT);
			break;
		
		case 2:
			if (isAvailable())
				drawSideIcons(g, TextResources.ICON_LEFT_CONFIRM, TextResources.ICON_RIGHT_DEFAULT);
			else
				drawSideIcons(g, -1, TextResources.ICON_RIGHT_DEFAULT);
			break;
		
		case 3:
			drawSideIcons(g, TextResources.ICON_LEFT_TICK, TextResources.ICON_RIGHT_TICK);
			break;
		}
	}
	
	private void drawCurve(Graphics g)
	{
		// The gradient starts below the value text at panelTop + 3 and ends 3 pixels above the
		// panel bottom: y + height = panelTop + panelHeight - 3.
		int height = panelHeight - 6 - TextResources.getFontHeight() - 3;
		int width = 50;
		int x = 3;
		int y = panelTop + 3 + TextResources.getFontHeight() + 3;
		g.drawRGB(curvePixels, 0, width, x, y, width, height, false);
	}
	
	private void drawCursor(Graphics g)
	{
		int x = 3;
		int y = panelTop + 3 + TextResources.getFontHeight() + 3;
		// Alternates between light and dark every 4 frames.
		if (animTick % 8 > 3)
			g.setColor(0xDDDDDD);
		else
			g.setColor(0x222222);
		// Four arms 3 pixels long leave the centre pixel undrawn, so the picked colour stays
		// visible.
		g.drawLine(x + cursorX - 2 - 1, y + cursorY, x + cursorX - 1, y + cursorY);
		g.drawLine(x + cursorX + 1, y + cursorY, x + cursorX + 1 + 2, y + cursorY);
		g.drawLine(x + cursorX, y + cursorY - 1 - 2, x + cursorX, y + cursorY - 1);
		g.drawLine(x + cursorX, y + cursorY + 1, x + cursorX, y + cursorY + 1 + 2);
	}
	
	/**
	 * Each row takes a colour by splitting the height into six bands: red to yellow, yellow to
	 * green, green to cyan, cyan to blue, blue to magenta, and magenta with green rising. Across
	 * the row, it fades from white to that colour at mid-width and then to black.
	 */
	private int[] buildGradient(int width, int height)
	{
		int[] pixels = new int[width * height];
		int segment = FixedMath.div(FixedMath.fromInt(height), FixedMath.fromInt(6));
		int step = FixedMath.div(FixedMath.fromInt(255), segment);
		int red = 0;
		int green = 0;
		int blue = 0;
		int i = 0;
		
		for (int y = 0; y < height; y++)
		{
			// The band index is the row divided by the truncated band height; local is the row's
			// position inside its band.
			int stage = y / FixedMath.toInt(segment);
			int local = y % FixedMath.toInt(segment);
			int color;
			
			switch (stage)
			{
			case 0:
				color = 0xFF0000 | clamp(FixedMath.toInt(FixedMath.mul(step, FixedMath.fromInt(local)))) << 8;
				break;
			case 1:
				color = 0xFF00 | clamp(255 - FixedMath.toInt(FixedMath.mul(step, FixedMath.fromInt(local))))
						<< 16;
				break;
			case 2:
				color = 0xFF00 | clamp(FixedMath.toInt(FixedMath.mul(step, FixedMath.fromInt(local))));
				break;
			case 3:
				color = 0xFF | clamp(255 - FixedMath.toInt(FixedMath.mul(step, FixedMath.fromInt(local))))
						<< 8;
				break;
			case 4:
				color = 0xFF | clamp(FixedMath.toInt(FixedMath.mul(step, FixedMath.fromInt(local)))) << 16;
				break;
			case 5:
				color = 0xFF00FF | clamp(FixedMath.toInt(FixedMath.mul(step, FixedMath.fromInt(local)))) << 8;
				break;
			// Covers any rows whose band index comes out at 6 or more, holding the end value of
			// the last band.
			default:
				color = 0xFF00FF | clamp(FixedMath.toInt(FixedMath.mul(step, segment - 4096))) << 8;
				break;
			}
			
			red = (0xFF0000 & color) >> 16;
			green = (0xFF00 & color) >> 8;
			blue = 0xFF & color;
			
			// Each channel starts at 255 and is lowered before the first column is written, so
			// column 0 is already one step below white.
			int rf = FixedMath.fromInt(255);
			int gf = FixedMath.fromInt(255);
			int bf = FixedMath.fromInt(255);
			
			for (int x = 0; x < width; x++)
			{
				int rStep = 0;
				int gStep = 0;
				int bStep = 0;
				
				// With width 50, each step is spread over 25 columns. A red row steps red by 0 on
				// the left half, then by about 10.2 per column to reach 0 at the right edge; green
				// and blue step by about 10.2 on the left half to reach 0 at mid-width.
				if (x < width / 2)
				{
					rStep = FixedMath.div(FixedMath.fromInt(255 - red), FixedMath.fromInt(width / 2));
					gStep = FixedMath.div(FixedMath.fromInt(255 - green), FixedMath.fromInt(width / 2));
					bStep = FixedMath.div(FixedMath.fromInt(255 - blue), FixedMath.fromInt(width / 2));
				}
				else
				{
					rStep = FixedMath.div(FixedMath.fromInt(red), FixedMath.fromInt(width / 2));
					gStep = FixedMath.div(FixedMath.fromInt(green), FixedMath.fromInt(width / 2));
					bStep = FixedMath.div(FixedMath.fromInt(blue), FixedMath.fromInt(width / 2));
				}
				
				rf -= rStep;
				gf -= gStep;
				bf -= bStep;
				
				i = x + y * width;
				// Alpha is forced opaque, and each channel is clamped so it cannot spill into the
				// next byte when shifted.
				pixels[i] = 0xFF000000 | clamp(FixedMath.toInt(rf)) << 16 | clamp(FixedMath.toInt(gf)) << 8
						| clamp(FixedMath.toInt(bf));
			}
		}
		
		return pixels;
	}
	
	/**
	 * Limits a colour channel to the range 0 to 255.
	 */
	private int clamp(int v)
	{
		if (v < 0)
			return 0;
		if (v > 255)
			return 255;
		return v;
	}
	
	private int currentCurveValue()
	{
		// Returns the opaque ARGB pixel under the cursor, and this pixel is the value sent to the
		// model and saved.
		return curvePixels[cursorX + cursorY * 50];
	}
	
	/**
	 * Handles the fire keys by mode: the menu opens the colour picker for slot 4 and the level
	 * list for other slots, the list and picker open the confirmation, and the confirmation saves.
	 */
	private boolean handleFire()
	{
		boolean result = false;
		
		switch (mode)
		{
		case 0:
			switch (menuIndex)
			{
			case 4:
				enterMode(2);
				break;
			
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
				enterMode(1);
				break;
			}
			break;
		
		case 1:
			if (isAvailable() && isCompleted() && !isChosen(menuIndex, levelIndex))
				enterMode(3);
			break;
		
		case 2:
			if (isAvailable())
			{
				// If the cursor has not rested long enough, the colour under it is applied now so
				// that pendingValue matches what will be saved.
				if (!colorApplied)
				{
					colorApplied = true;
					int val = currentCurveValue();
					pendingValue = val;
					mascotManager.setPosition(0, mascotManager.carIndex, val);
				}
				enterMode(3);
			}
			break;
		
		case 3:
			if (menuIndex == 4)
			{
				// Slot 4 saves the picked value, and other slots save the packed level field. The
				// profile is updated before loadTitle rebuilds the title from the budget.
				midlet.playerProfile.setLimit(pendingValue, mascotManager.carIndex);
				storedValue = pendingValue;
			}
			else
			{
				packedChoices = packChoice(menuIndex, levelIndex + 1);
				midlet.playerProfile.setLevel(mascotManager.carIndex, packedChoices);
			}
			// The price charged is that of the confirmed slot and level; for slot 4, levelIndex is
			// 0.
			midlet.playerProfile.spendBudget(getCurrentValue());
			loadTitle();
			// Returns to the menu on the same slot, which also re-attaches the stored parts for
			// slots 0 to 3.
			selectItem(0, menuIndex);
			break;
		}
		
		return result;
	}
	
	private boolean handleBack()
	{
		boolean result = false;
		
		// Back keys undo one step: leave the screen from the menu, drop the level preview, restore
		// the stored colour, or return from confirmation to the picker or level list.
		switch (mode)
		{
		case 0:
			// running is cleared and the repaint is flushed first, so the exiting screen is shown
			// before control passes back to the menu.
			running = false;
			exiting = true;
			repaint();
			flushRepaints();
			midlet.returnToMenu();
			result = true;
			break;
		
		case 1:
			// The packed levels are reloaded from the profile before enterMode(0) re-attaches
			// them, discarding any preview.
			packedChoices = midlet.playerProfile.getLevel(mascotManager.carIndex);
			selectItem(0, menuIndex);
			break;
		
		case 2:
			pendingValue = storedValue;
			mascotManager.setPosition(0, mascotManager.carIndex, storedValue);
			selectItem(0, menuIndex);
			break;
		
		case 3:
			// From confirmation, slot 4 goes back to the picker with the cursor re-centred, and
			// other slots go back to the list on the same level.
			if (menuIndex == 4)
				enterMode(2);
			else
				selectItem(1, levelIndex);
			break;
		
		default:
			break;
		}
		
		return result;
	}
	
	// Returns packedChoices with the 2-bit field of the given slot replaced by level
	private int packChoice(int slot, int level)
	{
		// For example, packedChoices 36 with slot 2 and level 3 clears bits 4 and 5 to give 4,
		// then ORs in 3 << 4 to give 52.
		int masked = packedChoices & ~(3 << slot * 2);
		return masked | (level & 3) << slot * 2;
	}
	
	/**
	 * Load failures are swallowed. The panel geometry must be set before the gradient is sized
	 * from panelHeight, and the profile values must be read before the model background is set up.
	 */
	private void loadAssets()
	{
		try
		{
			blueBar = TextResources.loadImage("/fe_blue_bar.png");
			modsImage = TextResources.loadImage("/fe_mods.png");
			upArrowImage = TextResources.loadImage("/fe_up_arrow.png");
			downArrowImage = TextResources.loadImage("/fe_down_arrow.png");
			stageImage = TextResources.loadImage("/fe_stage.png");
			tickImage = TextResources.loadImage("/tick.png");
			
			// The panel fills the space between the top and bottom bars. With a 320-pixel screen,
			// a 20-pixel bar and a lineGap of 16, panelHeight is 320 - 2 * 40 = 240 and panelTop
			// is 40.
			panelHeight = getScreenHeight()
					- 2 * (blueBar.getHeight() + 4 + TextResources.lineGap);
			panelTop = (getScreenHeight() - panelHeight) / 2;
			panelPixels = RaceHud.createSolidPixels(0x696A9A, 56, 1, 0x99);
			listWidth = getScreenWidth() - 20;
			// The confirmation box is inset by 10 pixels on each side of the screen and above and
			// below the panel.
			listHeight = panelHeight - 20;
			listPixels = RaceHud.createSolidPixels(0, listWidth, 1, 0x99);
		}
		catch (Exception e)
		{
		}
		
		storedValue = midlet.playerProfile.getLimit(mascotManager.carIndex);
		pendingValue = storedValue;
		packedChoices = midlet.playerProfile.getLevel(mascotManager.carIndex);
		mascotManager.setupBackground(0, 0, panelTop, getScreenWidth(), panelHeight,
				midlet.playerProfile.selectedCar, midlet.playerProfile.getLevel(mascotManager.carIndex),
				midlet.playerProfile.getLimit(mascotManager.carIndex), 0, 0, 0, null);
		mascotManager.moveNode(0, currentRotation, 0, 4096, 0);
		curvePixels = buildGradient(50, panelHeight - 6 - TextResources.getFontHeight() - 3);
		enterMode(0);
	}
	
	private void drawScreen(Graphics g)
	{
		// The bar image is drawn at every x position to span the width, at the top and bottom.
		for (int x = 0; x < getScreenWidth(); x++)
		{
			g.drawImage(blueBar, x, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(blueBar, x, getScreenHeight(), Graphics.BOTTOM | Graphics.LEFT);
		}
		
		TextResources.drawText(g, title, getScreenWidth() - 2, 1, Graphics.TOP | Graphics.RIGHT);
		
		g.setColor(0xFFFFFF);
		g.fillRect(0, blueBar.getHeight(), getScreenWidth(), 2);
		// Each bar stack is the bar, a 2-pixel white line, a black strip of lineGap and a second
		// white line, matching the 2 * (bar height + 4 + lineGap) taken off in loadAssets.
		g.fillRect(0, blueBar.getHeight() + 2 + TextResources.lineGap, getScreenWidth(), 2);
		g.fillRect(0, getScreenHeight() - blueBar.getHeight() - 4 - TextResources.lineGap, getScreenWidth(), 2);
		g.fillRect(0, getScreenHeight() - blueBar.getHeight() - 2, getScreenWidth(), 2);
		
		g.setColor(0x000000);
		g.fillRect(0, blueBar.getHeight() + 2, getScreenWidth(), TextResources.lineGap);
		g.fillRect(0, getScreenHeight() - blueBar.getHeight() - 2 - TextResources.lineGap, getScreenWidth(),
				TextResources.lineGap);
		
		TextResources.drawText(g,
				TextResources
						.getString(TextResources.TEXT_CAR_BASE + mascotManager.carIndex),
				getScreenWidth() / 2, blueBar.getHeight() + 2 + 2, Graphics.HCENTER | Graphics.TOP);
		
		if (message != null)
			TextResources.drawText(g, message, messageX,
					getScreenHeight() - blueBar.getHeight() - 2, 1, 0xFFFFFF, false, 0,
					Graphics.BOTTOM | Graphics.LEFT);
		
		// The model is drawn before the panel strip so the strip overlays it.
		mascotManager.paint(g);
		int pw = RaceHud.getPixelWidth(panelPixels);
		int panelH = panelHeight;
		int px;
		int py;
		for (py = 0; py < panelH; py++)
		{
			g.drawRGB(panelPixels, 0, pw, 0, panelTop + py, pw, 1, true);
		}
		
		switch (mode)
		{
		case 0:
			if (carCount > 1)
				drawScrollArrows(g, getScreenWidth(), blueBar.getHeight());
			// modsImage holds six frames side by side. The clip shows frame menuIndex, centred on
			// x = 28.
			px = 28 - modsImage.getWidth() / 12;
			py = getScreenHeight() / 2 - modsImage.getHeight() / 2;
			g.setClip(px, py, modsImage.getWidth() / 6, modsImage.getHeight());
			g.drawImage(modsImage, px - menuIndex * (modsImage.getWidth() / 6), py, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, getScreenWidth(), getScreenHeight());
			g.drawImage(upArrowImage, 28, py - 4, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(downArrowImage, 28, py + modsImage.getHeight() + 4,
					Graphics.TOP | Graphics.HCENTER);
			break;
		
		case 1:
			int arrowY = getScreenHeight() - TextResources.lineGap - 4
					- blueBar.getHeight() - 3;
			drawPointerArrows(g, RaceHud.getPixelWidth(panelPixels) + 3, getScreenWidth() - 3, arrowY);
			// stageImage holds three frames, one per level, shown the same way. A tick marks the
			// stored level.
			px = 28 - stageImage.getWidth() / 6;
			py = getScreenHeight() / 2 - stageImage.getHeight() / 2;
			int sw = stageImage.getWidth() / 3;
			g.setClip(px, py, sw, stageImage.getHeight());
			g.drawImage(stageImage, px - levelIndex * sw, py, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, getScreenWidth(), getScreenHeight());
			if (isChosen(menuIndex, levelIndex))
				g.drawImage(tickImage, px + 15, py + 4, Graphics.TOP | Graphics.LEFT);
			g.drawImage(upArrowImage, 28, py - 4,
					Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(downArrowImage, 28, py + stageImage.getHeight() + 4,
					Graphics.TOP | Graphics.HCENTER);
			int textY = py - 4 - upArrowImage.getHeight();
			TextResources.drawText(g, valueText, RaceHud.getPixelWidth(panelPixels) / 2,
					textY, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		
		case 2:
			TextResources.drawText(g, valueText, RaceHud.getPixelWidth(panelPixels) / 2,
					panelTop + 3, Graphics.HCENTER | Graphics.TOP);
			drawCurve(g);
			drawCursor(g);
			break;
		
		case 3:
			// The list box is drawn row by row from panelTop + 10, and the text starts 10 pixels
			// lower, with a line step of the font height plus 2.
			int lineWidth = RaceHud.getPixelWidth(listPixels);
			int lineH = listHeight;
			py = panelTop + 10;
			for (int j = 0; j < lineH; j++)
			{
				g.drawRGB(listPixels, 0, lineWidth, 10, py + j, lineWidth, 1, true);
			}
			
			py += 10;
			if (lines != null)
			{
				for (int k = 0; k < lines.length; k++)
				{
					TextResources.drawText(g, lines[k], getScreenWidth() / 2, py,
							Graphics.HCENTER | Graphics.TOP);
					py += TextResources.getFontHeight() + 2;
				}
			}
			break;
		}
	}
	
	/**
	 * The shared formatArgs array is filled just before each format call. In modes 2 and 3, the
	 * message is left as it was, and messageX is re-centred in every case.
	 */
	public final void updateMessage()
	{
		switch (mode)
		{
		case 0:
			switch (menuIndex)
			{
			case 0:
			case 1:
			case 2:
			case 3:
				TextResources.formatArgs[0] = itemName();
				TextResources.formatArgs[1] = TextResources.getString(TextResources.TEXT_VALUE_A);
				message = TextResources.format(TextResources.getString(TextResources.TEXT_FORMAT_ITEM),
						TextResources.formatArgs);
				messageX = getScreenWidth() / 2;
				return;
			
			case 4:
				TextResources.formatArgs[0] = itemName();
				TextResources.formatArgs[1] = TextResources.getString(TextResources.TEXT_VALUE_B);
				message = TextResources.format(TextResources.getString(TextResources.TEXT_FORMAT_ITEM),
						TextResources.formatArgs);
				messageX = getScreenWidth() / 2;
				return;
			
			case 5:
				TextResources.formatArgs[0] = itemName();
				TextResources.formatArgs[1] = TextResources.getString(TextResources.TEXT_VALUE_C);
				message = TextResources.format(TextResources.getString(TextResources.TEXT_FORMAT_ITEM),
						TextResources.formatArgs);
				messageX = getScreenWidth() / 2;
				return;
			}
			
			messageX = getScreenWidth() / 2;
			break;
		
		case 1:
			// The order picks the first reason that applies: already chosen, not completed, not
			// affordable, or else the level description.
			if (isChosen(menuIndex, levelIndex))
				message = TextResources.getString(TextResources.TEXT_ALREADY_CHOSEN);
			else if (!isCompleted())
				message = TextResources.getString(TextResources.TEXT_NOT_COMPLETED);
			else if (!isAvailable())
				message = TextResources.getString(TextResources.TEXT_NOT_AVAILABLE);
			else
			{
				TextResources.formatArgs[0] = itemName();
				// The level shown is one-based, so level index 1 is shown as "2".
				TextResources.formatArgs[1] = Integer.toString(levelIndex + 1);
				switch (levelIndex)
				{
				case 0:
					TextResources.formatArgs[2] = TextResources.getString(TextResources.TEXT_LEVEL_1);
					break;
				case 1:
					TextResources.formatArgs[2] = TextResources.getString(TextResources.TEXT_LEVEL_2);
					break;
				case 2:
					TextResources.formatArgs[2] = TextResources.getString(TextResources.TEXT_LEVEL_3);
					break;
				}
				message = TextResources.format(TextResources.getString(TextResources.TEXT_FORMAT_LEVEL),
						TextResources.formatArgs);
			}
			break;
		}
		messageX = getScreenWidth() / 2;
	}
	
	private String itemName()
	{
		switch (menuIndex)
		{
		case 0:
			return TextResources.getString(TextResources.TEXT_ITEM_0);
		case 1:
			return TextResources.getString(TextResources.TEXT_ITEM_1);
		case 2:
			return TextResources.getString(TextResources.TEXT_ITEM_2);
		case 3:
			return TextResources.getString(TextResources.TEXT_ITEM_3);
		case 4:
			return TextResources.getString(TextResources.TEXT_ITEM_4);
		case 5:
			return TextResources.getString(TextResources.TEXT_ITEM_5);
		default:
			return "";
		}
	}
	
	/**
	 * The slot's angle becomes the new target, and setFrame turns the model towards it.
	 */
	private void setMenuIndex(int index)
	{
		menuIndex = index;
		setTargetRotation(menuOffsets[menuIndex]);
	}
	
	// Picks the shorter turning direction towards the new fixed-point angle
	private void setTargetRotation(int angle)
	{
		targetRotation = angle;
		// Example: current 100000 and target 200000 give diff 100000, so the model turns right.
		// Current 1400000 and target 40000 give diffWrap 114560, so it also turns right. The
		// threshold 737280 is half of the 1474560 added in diffWrap.
		int diff = targetRotation - currentRotation;
		int diffWrap = targetRotation + 1474560 - currentRotation;
		if ((diff < 737280 && diff > 0)
				|| (currentRotation > 737280 && diffWrap < 737280 && diffWrap > 0))
			rotatingRight = true;
		else
			rotatingRight = false;
	}
	
	public static final void drawScrollArrows(Graphics g, int width, int y)
	{
		// Two triangles sit in the black strip below the top bar. Their tips are at x 15 and width
		// - 15 on the strip's middle line, and their bases are 12 pixels further in.
		g.setColor(0xFFFFFF);
		
		// Left arrow pointing left
		g.fillTriangle(15, y + 2 + TextResources.lineGap / 2,
				27, y + 2 + TextResources.lineGap - 2,
				27, y + 2 + 2);
		
		// Right arrow pointing right
		g.fillTriangle(width - 15, y + 2 + TextResources.lineGap / 2,
				width - 27, y + 2 + TextResources.lineGap - 2,
				width - 27, y + 2 + 2);
	}
	
	public static final void drawPointerArrows(Graphics g, int width, int right, int y)
	{
		g.setColor(0xFFFFFF);
		// The first triangle's tip is at the x given as width and points left; the second's tip is
		// at right and points right; both are 12 pixels wide and 12 high, centred 6 pixels above
		// y.
		g.fillTriangle(width, y - 6, width + 12, y, width + 12, y - 12);
		g.fillTriangle(right, y - 6, right - 12, y, right - 12, y - 12);
	}
	
	private void loadTitle()
	{
		// The title is rebuilt from the profile budget, so it must run again after each spend.
		TextResources.formatArgs[0] = TextResources.formatNumber(midlet.playerProfile.budget);
		title = TextResources.format(TextResources.getString(TextResources.TEXT_TITLE_FORMAT),
				TextResources.formatArgs);
	}
	
	private void updateValueText()
	{
		valueText = TextResources.formatNumber(getCurrentValue());
	}
	
	private int getCurrentValue()
	{
		// Reads selectedCar rather than the model's car index, and relies on car switching to keep
		// the two equal.
		return midlet.playerProfile.getPriceAt(midlet.playerProfile.selectedCar, menuIndex, levelIndex);
	}
	
	private boolean isAvailable()
	{
		return midlet.playerProfile.isAffordable(midlet.playerProfile.selectedCar, menuIndex, levelIndex);
	}
	
	private boolean isCompleted()
	{
		return midlet.playerProfile.isEnabled(midlet.playerProfile.selectedCar, menuIndex, levelIndex);
	}
}
