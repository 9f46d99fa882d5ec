/*
 * Keeps three sets of state, one per mode, and mode picks which set each switch reads. Each set
 * has a batch of up to four level ids and a pool of ids not yet drawn, and the class turns them
 * into the menu screen, its row of icons and the sequence of levels played. Callers first supply
 * icons, soft-key surfaces, text and the controller through configure. Then buildMenu builds the
 * layout, handleAction and onKey are polled, and paint draws it; reset tears it down. shuffleOrder
 * draws each next batch from the pool and refills the pool from the mode's level range once a
 * batch has taken the last ids. All state is static and is written by save and read by load in one
 * fixed field order.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Level selection menu state.
 * Keeps the per-mode level batches and progress counters and builds
 * the menu screen shown between batches.
 */
public final class LevelMenu
{
	/**
	 * Selects which of the three per-mode field sets (0, 1 or 2) every switch reads; any other
	 * value matches no case, so the getters return 0.
	 */
	private static int mode;
	/**
	 * Input latches set by onKey and read by handleAction; only buildMenu clears them, so a press
	 * stays pending until the menu is built again.
	 */
	private static boolean key1Pressed;
	private static boolean key2Pressed;
	/**
	 * Becomes true when handleAction takes the OK transition, and false on back or resume.
	 */
	private static boolean paused;
	/**
	 * When set, the next buildMenu rebuilds texts and layout; otherwise it only clears input and
	 * reposts commands.
	 */
	private static boolean reloadRequested;
	private static boolean okPressed;
	private static boolean backPressed;
	/**
	 * Gates key codes 49 and 50 in onKey; off until setKeyHandling enables it.
	 */
	private static boolean keyHandlingEnabled = false;

	public static void requestReload() { reloadRequested = true; }
	public static boolean isPaused() { return paused; }
	public static void resume() { paused = false; }
	public static void setKeyHandling(boolean enabled)
	{
		keyHandlingEnabled = enabled;
	}

	/**
	 * Returns the mode's refill counter, which shuffleOrder raises each time a used-up pool is
	 * refilled.
	 */
	public static int getCompleted()
	{
		int val = 0;
		switch (mode)
		{
			case 0:
				val = progressMode0;
				break;
			case 1:
				val = progressMode1;
				break;
			case 2:
				val = progressMode2;
				break;
		}
		return val;
	}

	public static boolean isMoveMade() { return moveMade; }

	/**
	 * Returns the running total added by selectAll, which initOrder clears when it refills the
	 * pool.
	 */
	public static int getSelectedCount()
	{
		int val = 0;
		switch (mode)
		{
			case 0:
				val = selectedCount0;
				break;
			case 1:
				val = selectedCount1;
				break;
			case 2:
				val = selectedCount2;
				break;
		}
		return val;
	}

	public static int getPageSize()
	{
		return pageSize;
	}

	public static int getCurrentIndex()
	{
		return currentIndex;
	}

	public static int getCurrentLevel()
	{
		return currentLevel;
	}

	/**
	 * currentIndex is 1-based: it is incremented first and then slot index minus one is read.
	 * After startLevel (index 1, slot 0) the first advance loads slot 1. Call only while
	 * isLastIndex is false, or the read runs past the batch.
	 */
	public static void advance()
	{
		currentIndex = currentIndex + 1;
		switch (mode)
		{
			case 0:
				currentLevel = levelOrder0[currentIndex - 1];
				break;
			case 1:
				currentLevel = levelOrder1[currentIndex - 1];
				break;
			case 2:
				currentLevel = levelOrder2[currentIndex - 1];
				break;
		}
	}

	/**
	 * True once currentIndex equals the batch length, e.g. after the fourth level of a four-level
	 * batch.
	 */
	public static boolean isLastIndex()
	{
		boolean result = false;
		if (currentIndex == getLevelCount())
		{
			result = true;
		}
		return result;
	}

	public static int getLevelCount()
	{
		int count = 0;
		switch (mode)
		{
			case 0:
				count = levelOrder0.length;
				break;
			case 1:
				count = levelOrder1.length;
				break;
			case 2:
				count = levelOrder2.length;
				break;
		}
		return count;
	}

	/**
	 * targets is read at currentLevel minus one, so currentLevel must be at least 1; the 0
	 * placeholder set by newGame would fall outside the array.
	 */
	public static int getCurrentTarget()
	{
		return LevelData.targets[currentLevel - 1];
	}

	public static int getMode() { return mode; }
	public static void selectMode0() { mode = 0; }
	public static void selectMode1() { mode = 1; }
	public static void selectMode2() { mode = 2; }

	public static boolean isFinished()
	{
		return finished;
	}
	public static void setFinished()
	{
		finished = true;
	}

	/**
	 * Each call installs one item, chosen by icon minus base. Offsets 0 to 4 build the five icons,
	 * 5 stores both surfaces, 6 loads the info text, and 7 stores the controller and saves state;
	 * other offsets do nothing. buildMenu and paint dereference starIcon, lockIcon and controller,
	 * so offsets 0, 1 and 7 must be done first.
	 */
	public static void configure(int base, int icon, Surface left, Surface right, AppController source)
	{
		if (icon == base)
		{
			starIcon = new Label(1638414);
		}
		else if (icon == base + 1)
		{
			lockIcon = new Label(1900587);
		}
		else if (icon == base + 2)
		{
			halfStarIcon = new Label(1900586);
		}
		else if (icon == base + 3)
		{
			doneIcon = new Label(1900585);
		}
		else if (icon == base + 4)
		{
			emptyIcon = new Label(1900584);
		}
		else if (icon == base + 5)
		{
			leftCommand = left;
			rightCommand = right;
		}
		else if (icon == base + 6)
		{
			info = Display.getText(108);
		}
		else if (icon == base + 7)
		{
			controller = source;
			controller.saveState();
		}
	}

	/**
	 * Disposes and nulls each icon present, releases the layout, then notifies the controller;
	 * controller is called without a null check, so it must be set.
	 */
	public static void reset()
	{
		leftCommand = null;
		rightCommand = null;
		title = null;
		subtitle = null;
		info = null;
		if (form != null)
		{
			form.release();
			form = null;
		}
		if (starIcon != null)
		{
			starIcon.dispose();
			starIcon = null;
		}
		if (lockIcon != null)
		{
			lockIcon.dispose();
			lockIcon = null;
		}
		if (halfStarIcon != null)
		{
			halfStarIcon.dispose();
			halfStarIcon = null;
		}
		if (doneIcon != null)
		{
			doneIcon.dispose();
			doneIcon = null;
		}
		if (emptyIcon != null)
		{
			emptyIcon.dispose();
			emptyIcon = null;
		}
		controller.onMenuClosed();
	}

	/**
	 * Build the level selection menu GUI.
	 * Sets up the layout elements (title, mode name, completion text).
	 */
	public static void buildMenu()
	{
		// Clearing the latches here means presses made before this menu opened are never acted on
		// by handleAction.
		backPressed = false;
		okPressed = false;
		key1Pressed = false;
		key2Pressed = false;
		moveMade = false;
		AppController.setPaused(false);
		if (reloadRequested)
		{
			reloadRequested = false;
			String[] args = new String[1];
			String value = null;
			switch (mode)
			{
				case 0:
					// The title for a refill count of exactly one differs from that for any other
					// count. Above one, a subtitle is also set, with the count as its argument.
					value = progressMode0 == 1
					? Display.getText(100)
					: (progressMode0 > 1
					? Display.getText(104)
					: Display.getText(104));
					if (progressMode0 > 1)
					{
						subtitle = Display.getText(96);
						args[0] = new StringBuffer().append("").append(progressMode0).toString();
					}
					title = value;
					// needsRefresh is true after newGame, so the first build in each mode fills
					// the pool and draws a batch before the counts below are read.
					if (needsRefresh0)
					{
						needsRefresh0 = false;
						initOrder();
					}
					break;
				case 1:
					value = progressMode1 == 1
					? Display.getText(101)
					: (progressMode1 > 1
					? Display.getText(105)
					: Display.getText(105));
					if (progressMode1 > 1)
					{
						subtitle = Display.getText(96);
						args[0] = new StringBuffer().append("").append(progressMode1).toString();
					}
					title = value;
					if (needsRefresh1)
					{
						needsRefresh1 = false;
						initOrder();
					}
					break;
				case 2:
					value = progressMode2 == 1
					? Display.getText(102)
					: (progressMode2 > 1
					? Display.getText(106)
					: Display.getText(106));
					if (progressMode2 > 1)
					{
						subtitle = Display.getText(96);
						args[0] = new StringBuffer().append("").append(progressMode2).toString();
					}
					title = value;
					if (needsRefresh2)
					{
						needsRefresh2 = false;
						initOrder();
					}
					break;
			}
			// When the count is one or less, args[0] stays null and subtitle keeps whatever value
			// it already had.
			if (title != null)
			{
				subtitle = Display.format(subtitle, args);
			}
			int startLevel = 0;
			int endLevel = 0;
			int completed = 0;
			switch (mode)
			{
				case 0:
					startLevel = LevelData.modeRange0[0];
					endLevel = LevelData.modeRange0[1];
					completed = selectedCount0;
					break;
				case 1:
					startLevel = LevelData.modeRange1[0];
					endLevel = LevelData.modeRange1[1];
					completed = selectedCount1;
					break;
				case 2:
					startLevel = LevelData.modeRange2[0];
					endLevel = LevelData.modeRange2[1];
					completed = selectedCount2;
					break;
			}
			// pageSize covers the whole mode range, e.g. range 10..18 gives 9, and " completed/9"
			// is appended to the info text set through configure.
			pageSize = endLevel - startLevel + 1;
			info = new StringBuffer().append(info).append(" ").append(completed).append("/").append(pageSize).toString();
			String[] summaryArgs = new String[2];
			switch (mode)
			{
				case 0:
					summaryArgs[0] = new StringBuffer().append("").append(levelOrder0.length).toString();
					break;
				case 1:
					summaryArgs[0] = new StringBuffer().append("").append(levelOrder1.length).toString();
					break;
				case 2:
					summaryArgs[0] = new StringBuffer().append("").append(levelOrder2.length).toString();
					break;
			}
			StringBuffer buf = new StringBuffer().append("");
			int[] list = null;
			int count = 0;
			switch (mode)
			{
				case 0:
					list = levelOrder0;
					count = progressMode0;
					break;
				case 1:
					list = levelOrder1;
					count = progressMode1;
					break;
				case 2:
					list = levelOrder2;
					count = progressMode2;
					break;
			}
			// The summary number is five per level in the batch, minus one per level after one
			// refill or two per level after two or more. A 4-level batch gives 20, then 16, then
			// 12.
			int complete = 5 * list.length;
			if (count >= 2)
			{
				complete = complete - (list.length << 1);
			}
			else if (count >= 1)
			{
				complete = complete - list.length;
			}
			summaryArgs[1] = buf.append(complete).toString();
			summary = Display.format(summary = Display.getText(107), summaryArgs);
			int screenW = Display.getWidth();
			int screenH = Display.getHeight();
			int padY = 0;
			form = null;
			form = new Layout();
			form.init(1, 10, 1);
			form.wrapText = true;
			form.setItem(0, 1, Display.getText(86), null, 0);
			form.setItem(1, 1, null, null, 0);
			// Rows fill from the top; subtitle takes row 4 only when present, which pushes the
			// summary and the icon row down by one.
			form.setItem(2, 1, new StringBuffer().append("\\n").append(info).toString(), null, 0);
			form.setItem(3, 1, title, null, 0);
			int row = 4;
			if (subtitle != null)
			{
				form.setItem(4, 1, subtitle, null, 0);
				++row;
			}
			form.setItem(row, 1, new StringBuffer().append("\\n").append(summary).toString(), null, 0);
			row++;
			form.setItemLabel(row, 1, null, starIcon, 0);
			form.setSurfaces(leftCommand, rightCommand, leftCommand);
			form.setStyle(2);
			form.scrollX = 0;
			form.scrollOffset = 0;
			// Usable height stops 2 pixels above the soft-key bar, and the top padding is an
			// eighth of that margin. With screen height 320 and a 30-pixel bar, reserveBottom is
			// 288, margin 32 and padY 4. availH is then 288 minus the lock icon height, leaving
			// room for the row paint draws.
			int reserveBottom = (screenH - 2 - controller.getSoftKeyBar().getHeight()) + 0;
			int margin = screenH - reserveBottom;
			padY = margin >> 2;
			padY = padY >> 1;
			int availH = reserveBottom - lockIcon.getHeight();
			form.setBounds(0, padY, screenW, availH);
			// Content that fits is shrunk to its measured height and centered vertically
			if (!form.isScrollable())
			{
				int usedH = form.measureHeight(screenW, availH);
				// With screen height 320, usedH 200 and icon height 20, padY becomes 50.
				padY = (screenH - usedH - lockIcon.getHeight()) >> 1;
				form.setBounds(0, padY, screenW, usedH);
			}
		}
		// Runs on every call, including when no reload was requested.
		Display.clearCommands();
		Display.postCommand(1, 0);
		MessageOverlay.show(2, ResourceBundle.getInstance().getLabel(1638412));
		Display.postCommand(13, 0);
	}

	/**
	 * Update the menu and return the next state code (8, 9 or 10),
	 * or -1 to stay in the menu.
	 */
	public static int handleAction(int dt)
	{
		// Latches are checked in fixed priority (back, OK, key1, key2), so one call takes at most
		// one transition. They are not cleared here.
		form.update(dt);
		if (backPressed)
		{
			MessageOverlay.hide();
			// Back starts the batch from its first level and returns 8.
			startLevel();
			paused = false;
			return 8;
		}
		else if (okPressed)
		{
			MessageOverlay.hide();
			AppController.setPaused(true);
			paused = true;
			return 9;
		}
		else if (key1Pressed)
		{
			MessageOverlay.hide();
			// Adds the whole batch length to the mode's selected count and returns 10.
			selectAll();
			return 10;
		}
		else if (key2Pressed)
		{
			MessageOverlay.hide();
			switch (mode)
			{
				case 0:
					// Pointing the batch at the pool array itself marks the pool as used up, so
					// the next shuffleOrder refills it and raises the count.
					levelOrder0 = pendingOrder0;
					break;
				case 1:
					levelOrder1 = pendingOrder1;
					break;
				case 2:
					levelOrder2 = pendingOrder2;
					break;
			}
			return 10;
		}
		return -1;
	}

	public static void startLevel()
	{
		// Sets the 1-based index to 1 and the level to slot 0 of the batch, then starts the
		// controller's game.
		currentIndex = 1;
		switch (mode)
		{
			case 0:
				currentLevel = levelOrder0[0];
				break;
			case 1:
				currentLevel = levelOrder1[0];
				break;
			case 2:
				currentLevel = levelOrder2[0];
				break;
		}
		currentIndex = 1;
		controller.getGame().begin();
	}

	public static void selectAll()
	{
		switch (mode)
		{
			case 0:
				selectedCount0 += levelOrder0.length;
				break;
			case 1:
				selectedCount1 += levelOrder1.length;
				break;
			case 2:
				selectedCount2 += levelOrder2.length;
				break;
		}
	}

	public static void paint(Graphics g)
	{
		form.paint(g);
		int screenW = Display.getWidth();
		int starW = lockIcon.getWidth();
		int starH = lockIcon.getHeight();
		starH >>= 1;
		int screenH = Display.getHeight();
		int drawX = 0;
		// Icons sit on a line half an icon height above the soft-key bar and are spaced starW + 2
		// pixels apart.
		int drawY = screenH - 2 - controller.getSoftKeyBar().getHeight() - starH;
		int[] list = null;
		switch (mode)
		{
			case 0:
				list = levelOrder0;
				break;
			case 1:
				list = levelOrder1;
				break;
			case 2:
				list = levelOrder2;
				break;
		}
		// The start x depends on batch size. With screen width 240 and icon width 20, four icons
		// start at 87 (then 109, 131, 153), three at 98, two at 109 and one at 120; other sizes
		// start at 0.
		if (list.length == 4)
		{
			drawX = (screenW >> 1) - 1 - (starW >> 1) - starW - 2;
		}
		else if (list.length == 3)
		{
			drawX = (screenW >> 1) - (starW >> 1) - 2 - (starW >> 1);
		}
		else if (list.length == 2)
		{
			drawX = (screenW >> 1) - 1 - (starW >> 1);
		}
		else if (list.length == 1)
		{
			drawX = screenW >> 1;
		}

		for (int i = 0; i < list.length; ++i)
		{
			int value = list[i];
			int type;
			// Type 0 levels draw no icon but still take a slot in the row.
			type = getIconType(value);
			if (type == 1)
			{
				lockIcon.draw(g, drawX, drawY);
			}
			else if (type == 2)
			{
				halfStarIcon.draw(g, drawX, drawY);
			}
			else if (type == 3)
			{
				doneIcon.draw(g, drawX, drawY);
			}
			else if (type == 4)
			{
				emptyIcon.draw(g, drawX, drawY);
			}
			drawX += starW + 2;
		}
	}

	/**
	 * Get the icon type for a level id: the number (1-4) of the icon
	 * range it falls into, or 0 if it is in none of them.
	 */
	public static int getIconType(int levelIndex)
	{
		int type = 0;
		// Ranges are tested from 1 to 4, so an id in overlapping ranges gets the lowest type.
		if ((levelIndex >= LevelData.iconRange1[0]) && (levelIndex <= LevelData.iconRange1[1]))
		{
			type = 1;
		}
		else if ((levelIndex >= LevelData.iconRange2[0]) && (levelIndex <= LevelData.iconRange2[1]))
		{
			type = 2;
		}
		else if ((levelIndex >= LevelData.iconRange3[0]) && (levelIndex <= LevelData.iconRange3[1]))
		{
			type = 3;
		}
		else if ((levelIndex >= LevelData.iconRange4[0]) && (levelIndex <= LevelData.iconRange4[1]))
		{
			type = 4;
		}
		return type;
	}

	/**
	 * Handle key input for the menu.
	 */
	public static void onKey(int keyCode, int keyAction)
	{
		// The layout sees every key first; the flags below only record which transition
		// handleAction should take.
		form.handleInput(keyCode, keyAction);
		int deviceKey = Display.mapKey(keyCode);
		// Back is action 3 with code 1, or action 0 on a key mapping to device code 53; OK is
		// action 3 with code 13.
		if (((keyAction == 3 && keyCode == 1) || (keyAction == 0 && deviceKey == 53)))
		{
			backPressed = true;
		}
		else if (keyAction == 3 && keyCode == 13)
		{
			okPressed = true;
		}
		else if (keyAction == 0 && keyHandlingEnabled)
		{
			if (keyCode == 49)
			{
				key1Pressed = true;
			}
			if (keyCode == 50)
			{
				key2Pressed = true;
			}
		}
	}

	/**
	 * Pick the next batch of levels at random from the pending pool.
	 * When the pool is exhausted it is refilled and the mode's progress grows.
	 */
	public static final void shuffleOrder()
	{
		int[] nextOrder = null;
		int[] pending = null;
		switch (mode)
		{
			case 0:
				nextOrder = levelOrder0;
				pending = pendingOrder0;
				break;
			case 1:
				nextOrder = levelOrder1;
				pending = pendingOrder1;
				break;
			case 2:
				nextOrder = levelOrder2;
				pending = pendingOrder2;
				break;
		}

		// The same array means the last batch took the rest of the pool, as set below or by key2
		// in handleAction. initOrder refills the pool and draws the new batch, then the mode's
		// count rises.
		if (nextOrder == pending)
		{
			initOrder();
			switch (mode)
			{
				case 0:
					progressMode0++;
					break;
				case 1:
					progressMode1++;
					break;
				case 2:
					progressMode2++;
					break;
			}
			moveMade = true;
		}
		else
		{
			// With four or fewer ids left, those ids become the batch. Sharing the array makes the
			// next call see the pool as used up.
			if (pending.length <= 4)
			{
				switch (mode)
				{
					case 0:
						levelOrder0 = pendingOrder0;
						break;
					case 1:
						levelOrder1 = pendingOrder1;
						break;
					case 2:
						levelOrder2 = pendingOrder2;
						break;
				}
			}
			else
			{
				// Batches hold four ids, except that a pool of five yields three and leaves two,
				// so a 9-level range plays as 4, then 3, then 2.
				int poolLimit = pending.length - 1;
				int pickCount = 4;
				if (pending.length == 5)
				{
					pickCount = 3;
					poolLimit = poolLimit - 1;
				}

				int[] picks = new int[pickCount];
				for (int i = 0; i < picks.length; i++)
				{
					int candidate = 0;
					boolean unique = false;
					while (!unique)
					{
						// Draws again until the candidate is absent from picks, so a batch has no
						// repeats; indexes come from AppController.random(poolLimit).
						candidate = pending[AppController.random(poolLimit)];
						unique = true;
						for (int j = 0; j < picks.length; j++)
						{
							if (picks[j] == candidate)
							{
								unique = false;
							}
						}
					}
					picks[i] = candidate;
				}

				int remainingIdx = 0;
				// Sized as pool minus picks, which holds because the picks are distinct ids taken
				// from the pool.
				int[] remaining = new int[pending.length - picks.length];
				// Copies every unpicked id, keeping pool order.
				for (int i = 0; i < pending.length; i++)
				{
					boolean alreadyPicked = false;
					int candidate = pending[i];
					for (int j = 0; j < picks.length; j++)
					{
						if (picks[j] == candidate)
						{
							alreadyPicked = true;
						}
					}
					if (!alreadyPicked)
					{
						remaining[remainingIdx] = candidate;
						remainingIdx++;
					}
				}
				int[] newOrder = picks;
				pending = remaining;

				set(newOrder, pending);
			}
		}
	}

	/**
	 * Stores batch and pool for the current mode only; they are distinct arrays, so the next
	 * shuffleOrder draws again instead of refilling.
	 */
	private static void set(int[] newOrder, int[] remainder)
	{
		switch (mode)
		{
			case 0:
				levelOrder0 = newOrder;
				pendingOrder0 = remainder;
				break;
			case 1:
				levelOrder1 = newOrder;
				pendingOrder1 = remainder;
				break;
			case 2:
				levelOrder2 = newOrder;
				pendingOrder2 = remainder;
				break;
		}
	}

	/**
	 * Refill the pending pool with the mode's whole level range
	 * and draw a new batch from it.
	 */
	private static void initOrder()
	{
		// Also resets the mode's selected count. For modeRange {10, 18} the pool becomes 10..18
		// and range is 9.
		int start = 0;
		int end = 0;
		switch (mode)
		{
			case 0:
				start = LevelData.modeRange0[0];
				end = LevelData.modeRange0[1];
				selectedCount0 = 0;
				break;
			case 1:
				start = LevelData.modeRange1[0];
				end = LevelData.modeRange1[1];
				selectedCount1 = 0;
				break;
			case 2:
				start = LevelData.modeRange2[0];
				end = LevelData.modeRange2[1];
				selectedCount2 = 0;
				break;
		}
		int range = end - start + 1;

		int[] sequence = new int[range];
		for (int i = 0; i < sequence.length; i++)
		{
			sequence[i] = start + i;
		}
		switch (mode)
		{
			case 0:
				pendingOrder0 = sequence;
				break;
			case 1:
				pendingOrder1 = sequence;
				break;
			case 2:
				pendingOrder2 = sequence;
				break;
		}
		pageSize = range;
		// The fresh pool is not the batch array, so shuffleOrder draws a batch instead of coming
		// back here; state is saved afterwards.
		shuffleOrder();
		controller.saveState();
	}

	/**
	 * Serialize menu state.
	 */
	public static DataReader save(DataReader reader)
	{
		// load must read in exactly this order: six counters, four flags, then each array as its
		// length followed by its entries.
		reader.writeInt(progressMode0);
		reader.writeInt(progressMode1);
		reader.writeInt(progressMode2);
		reader.writeInt(selectedCount0);
		reader.writeInt(selectedCount1);
		reader.writeInt(selectedCount2);
		reader.writeBoolean(needsRefresh0);
		reader.writeBoolean(needsRefresh1);
		reader.writeBoolean(needsRefresh2);
		reader.writeBoolean(finished);
		reader.writeInt(levelOrder0.length);
		for (int i = 0; i < levelOrder0.length; i++)
		{
			reader.writeInt(levelOrder0[i]);
		}
		reader.writeInt(levelOrder1.length);
		for (int i = 0; i < levelOrder1.length; i++)
		{
			reader.writeInt(levelOrder1[i]);
		}
		reader.writeInt(levelOrder2.length);
		for (int i = 0; i < levelOrder2.length; i++)
		{
			reader.writeInt(levelOrder2[i]);
		}
		reader.writeInt(pendingOrder0.length);
		for (int i = 0; i < pendingOrder0.length; i++)
		{
			reader.writeInt(pendingOrder0[i]);
		}
		reader.writeInt(pendingOrder1.length);
		for (int i = 0; i < pendingOrder1.length; i++)
		{
			reader.writeInt(pendingOrder1[i]);
		}
		reader.writeInt(pendingOrder2.length);
		for (int i = 0; i < pendingOrder2.length; i++)
		{
			reader.writeInt(pendingOrder2[i]);
		}
		return reader;
	}

	/**
	 * Deserialize menu state.
	 */
	public static DataReader load(DataReader reader)
	{
		progressMode0 = reader.readInt();
		progressMode1 = reader.readInt();
		progressMode2 = reader.readInt();
		selectedCount0 = reader.readInt();
		selectedCount1 = reader.readInt();
		selectedCount2 = reader.readInt();

		needsRefresh0 = reader.readBoolean();
		needsRefresh1 = reader.readBoolean();
		needsRefresh2 = reader.readBoolean();
		finished = reader.readBoolean();

		int count = 0;
		// Each array is rebuilt at its stored length, so a saved batch of three reads back as
		// three.
		levelOrder0 = new int[count = reader.readInt()];
		for (int i = 0; i < count; i++)
		{
			levelOrder0[i] = reader.readInt();
		}
		levelOrder1 = new int[count = reader.readInt()];
		for (int i = 0; i < count; i++)
		{
			levelOrder1[i] = reader.readInt();
		}
		levelOrder2 = new int[count = reader.readInt()];
		for (int i = 0; i < count; i++)
		{
			levelOrder2[i] = reader.readInt();
		}
		pendingOrder0 = new int[count = reader.readInt()];
		for (int i = 0; i < count; i++)
		{
			pendingOrder0[i] = reader.readInt();
		}
		pendingOrder1 = new int[count = reader.readInt()];
		for (int i = 0; i < count; i++)
		{
			pendingOrder1[i] = reader.readInt();
		}
		pendingOrder2 = new int[count = reader.readInt()];
		for (int i = 0; i < count; i++)
		{
			pendingOrder2[i] = reader.readInt();
		}
		return reader;
	}

	/**
	 * Each batch and pool becomes its own one-element array holding 0, and all refresh flags are
	 * set, so the first buildMenu per mode replaces them through initOrder. The result is then
	 * written out through save.
	 */
	public static DataReader newGame(DataReader data)
	{
		progressMode0 = 0;
		progressMode1 = 0;
		progressMode2 = 0;
		selectedCount0 = 0;
		selectedCount1 = 0;
		selectedCount2 = 0;
		needsRefresh0 = true;
		needsRefresh1 = true;
		needsRefresh2 = true;
		finished = false;

		levelOrder0 = new int[1];
		for (int i = 0; i < 1; i++)
		{
			levelOrder0[0] = (0);
		}
		levelOrder1 = new int[1];
		for (int i = 0; i < 1; i++)
		{
			levelOrder1[0] = (0);
		}
		levelOrder2 = new int[1];
		for (int i = 0; i < 1; i++)
		{
			levelOrder2[0] = (0);
		}

		pendingOrder0 = new int[1];
		for (int i = 0; i < 1; i++)
		{
			pendingOrder0[0] = (0);
		}
		pendingOrder1 = new int[1];
		for (int i = 0; i < 1; i++)
		{
			pendingOrder1[0] = (0);
		}
		pendingOrder2 = new int[1];
		for (int i = 0; i < 1; i++)
		{
			pendingOrder2[0] = (0);
		}

		return save(data);
	}
	/**
	 * Built by buildMenu and released by reset; paint, handleAction and onKey dereference it, so
	 * each needs a build first.
	 */
	private static Layout form;
	private static AppController controller;
	private static Surface leftCommand;
	private static Surface rightCommand;
	private static String title;
	private static String subtitle;
	private static String info;
	private static String summary;
	/**
	 * Per-mode count of pool refills done in shuffleOrder; it selects the title and lowers the
	 * summary number.
	 */
	private static int progressMode0;
	private static int progressMode1;
	private static int progressMode2;

	private static int selectedCount0;
	private static int selectedCount1;
	private static int selectedCount2;
	/**
	 * Current batch per mode; after the first refresh it holds at most four ids.
	 */
	private static int[] levelOrder0;
	private static int[] levelOrder1;
	private static int[] levelOrder2;
	/**
	 * Ids of the mode not yet drawn. When it is the same array as the batch, the pool counts as
	 * used up.
	 */
	private static int[] pendingOrder0;
	private static int[] pendingOrder1;
	private static int[] pendingOrder2;
	private static boolean needsRefresh0;
	private static boolean needsRefresh1;
	private static boolean needsRefresh2;
	private static int pageSize;
	private static boolean finished;

	private static Label starIcon;
	private static Label lockIcon;
	private static Label halfStarIcon;
	private static Label doneIcon;
	private static Label emptyIcon;
	/**
	 * Set when shuffleOrder refills a pool; cleared by buildMenu.
	 */
	private static boolean moveMade;
	private static int currentLevel;
	private static int currentIndex;
}
