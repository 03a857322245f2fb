import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Unit
{
	public static final int FIRST_L = 52;
	public static final int LAST_L = 61;
	public static final int FIRST_I = 101;
	public static final int LAST_I = 106;
	static final String PROP_VERSION = "MIDlet-Version";
	static final String RECORDSTORE_SETTINGS = "settings";

	public int depth;
	public int index2;
	public int anchorY = -1;
	public int halfWidth;
	public int halfHeight;
	public static short[] actionData;
	public static int[] weatherState;
	public static int[] colTable;
	public static short[] shortBuffer;
	public static int frameWidth;
	public static int focusSlot;
	private static int boardX; // X position of the menu box
	private static int boardY; // Y position of the menu box
	private static int areaWidth; // width of the menu box
	private static int areaHeight; // height of the menu box
	public static String groupNumber;
	public static int focusCount;
	public static int[] frameY;
	public static int countMoney;
	public static boolean lockedFlag;
	public static int units;
	public static int activeWave;
	public static int remainingMobiles;
	public static int menuHidden; // non-zero: the menu is not painted
	public static int roffset;
	public static String savedText;
	public static int[] mobileTotalEachCell;
	public static byte[] byteBuffer;
	public static byte[][] recordData;
	public static int subAction;
	public static Zone activeDeck;
	public static int prvAction;
	public static int action;
	// each item: {id, string id, group}
	public static byte[][] items;
	public static byte[][] saveSlots; // items of the current group
	public static int visibleCount; // number of items in current group
	public static int difficulty; // selected row in the current group
	public static int scoreMultiplier; // index of the selected item
	public static int restartCount; // scroll position of the menu
	public static int offsetY;
	public static Vector itemQueue;
	public static int[] bonusTable; // event queue
	public static int bonusIndex; // event queue write position
	public static int deathCount; // event queue read position
	public static int dismissResult;
	public static long deadline;
	public static String footerText;
	public static int frameSkip;
	public static int actionId; // x position of the message text
	public static int mapHeight; // x position the message text scrolls to
	public static boolean messageScrolling; // true while the message slides in
	public static long elapsedTime; // settings flags
	public static int pendingScreen;
	public static byte actionCode;
	public static Command[] commands;
	public static int[] keyMap; // what is displayed in the soft keys
	public static int levelIndex; // current soft key mask
	public static byte[][] slotData;
	public static int results;
	public static String[] currentMenu;
	public static int[][] intTable;
	public static int[] vat;
	public static Vector messageBuffer;
	public static short[][] arrayTable;
	public static int second;
	public static int rotDisplayCount;
	public static int stageIndex;
	public static int gameState;
	public static int fillLevel;
	public static int fillTarget;
	public static boolean levelLoaded;

	/*------------------------- ITEM GROUPS BY GROUP -----------------------*/
	public static int filterItemsByGroup(int group)
	{
		visibleCount = 0;
		difficulty = 0;
		for (int i = 0; i < items.length; i++)
		{
			byte[] item = items[i];

			if (item[2] != group)
			{
				continue;
			}
			if ((item[0] == 44) && (activeWave < 0))
			{
				continue;
			}
			saveSlots[visibleCount] = item;
			if (i == scoreMultiplier)
			{
				difficulty = visibleCount;
			}
			visibleCount++;
		}
		return visibleCount;
	}

	/*------------------------------------------------*/
	public static boolean isItemLocked(int id)
	{
		if (id < FIRST_L || id > LAST_L)
		{
			return false;
		}
		return (id - FIRST_L > pendingScreen) ? true : false;
	}

	public static byte getItemGroup(int index)
	{
		return (index >= 0) && (index < items.length) ? items[index][2] : -1;
	}

	public static void selectItemInGroup(int offset)
	{
		byte group = getItemGroup(scoreMultiplier);

		for (int i = 0; i < items.length; i++)
		{
			if ((items[i][2] == group) && (offset-- == 0))
			{
				scoreMultiplier = i;
				return;
			}
		}
	}

	public static boolean selectGroup(int group, boolean showal)
	{
		for (byte i = 0; i < items.length; i++)
		{
			if (items[i][2] == group)
			{
				if (showal)
				{
					scoreMultiplier = i;

					if (group == 50)
					{
						scoreMultiplier += (Math.min((readCompFlag() - 7), 2));
					}
					if (group == 96 && isFlagSet(2))
					{
						scoreMultiplier += 1;
					}
					if (group == 100)
					{
						scoreMultiplier += actionCode;
					}

					while ((items[scoreMultiplier][0] == 44) && (activeWave < 0))
					{
						scoreMultiplier++;
					}

					refreshHint();
				}
				return true;
			}
		}
		return false;
	}

	public static String getItemLabel(byte[] item)
	{
		String str = getString(item[1]);
		byte id = item[0];

		if (id == 35)
		{
			str = new StringBuffer().append(str).append(" ").append(getString(isFlagSet(0) ? 54 : 55)).toString();
		}
		if (id >= FIRST_L && id <= LAST_L)
		{
			str = formatLevel(item[0] - FIRST_L);
		}
		if (id >= FIRST_I && id <= LAST_I)
		{
			str = getLocaleName(item[1]);
		}
		return str;
	}

	public static String getCurrentLabel()
	{
		return getItemLabel(items[scoreMultiplier]);
	}

	/*-------------------------------------------------------------*/
	public static void handleCommand(int keyCode)
	{
		GameCanvas.menuFeedback();
		if (keyCode == 3)
		{
			int curr = scoreMultiplier;
			byte id = (curr >= 0) && (curr < items.length) ? items[curr][0] : (byte) -1;

			// one-time notes for some items
			if (!isItemLocked(id))
			{
				if ((id == 30) && !isFlagSet(5))
				{
					showError(getCurrentLabel(), getString(357));
					setFlag(5);
				}
				if ((id == 51) && !isFlagSet(7))
				{
					showError(getCurrentLabel(), getString(359));
					setFlag(7);
				}
			}

			// open the sub-menu of the item, or run its command
			if (selectGroup(items[scoreMultiplier][0], true) == false)
			{
				handleCommand(items[scoreMultiplier][0]);
			}
		}

		if (isItemLocked(keyCode))
		{
			showInfo(getCurrentLabel(), getString(194));
		} else
		{
			// go up one depth level
			if (keyCode == 2)
			{
				if (getItemGroup(scoreMultiplier) == 120)
				{
					handleCommand(4);
				} else
				{
					if (gotoParent(true) < 0)
					{
						handleCommand(43);
					}
				}
			}

			if (keyCode == 43)
			{
				GameCanvas.setState(4);
			}

			if ((keyCode == 45) && confirm(getCurrentLabel(), getString(163)))
			{
				persistSlot();
				footerText = null;
				GameCanvas.setState(4);
				fillTarget = 0;
				fillLevel = 0;
				gameState = 0;
				stageIndex = 0;
			}

			// exit application
			if ((keyCode == 4) && confirm(getString(6), getString(161)))
			{
				GameCanvas.setState(0);
				GameCanvas.mainThread = null;
			}
			if ((keyCode == 49) && confirm(getCurrentLabel(), getString(162)))
			{
				saveGame();
				requestTrack(24);
				selectGroup(120, true);
			}

			if (keyCode == 34)
			{
				showError(getCurrentLabel(), new StringBuffer().append(getString(357)).append(getString(248)).toString());
			}

			// about... dialog
			if (keyCode == 39)
			{
				appendWord(((MIDlet) GameCanvas.midlet).getAppProperty(PROP_VERSION));
				showError(getCurrentLabel(), expandString(249));
			}

			// switch level
			if ((keyCode >= FIRST_L) && (keyCode <= LAST_L))
			{
				mapHeight = actionId;
				messageScrolling = false;
				fillTarget = 0;
				fillLevel = 0;
				gameState = 0;
				stageIndex = 0;

				if (loadSlot(keyCode - FIRST_L))
				{
					GameCanvas.setState(4);
					levelLoaded = true;
				}
			}

			// load the game
			if (keyCode == 51)
			{
				mapHeight = actionId;
				messageScrolling = false;

				loadSlot(-1);

				GameCanvas.setState(4);
			}

			// reset game
			if ((keyCode == 46) && confirm(getCurrentLabel(), getString(158)))
			{
				GameCanvas.toggleBusy();

				elapsedTime &= ~0xfffffffffe0L;

				resetGame();

				fillTarget = 0;
				fillLevel = 0;
				gameState = 0;
				stageIndex = 0;

				GameCanvas.toggleBusy();
				showError(getCurrentLabel(), getString(159));
			}

			// toggle sound
			if (keyCode == 35)
			{
				elapsedTime ^= 1L << 0;

				// if sound active: start sound track, else stop any sound track
				if (isFlagSet(0))
				{
					requestTrack(getItemGroup(scoreMultiplier) == 32 ? 24 : 25);
				} else
				{
					stopCurrentTrack();
				}
			}

			if (keyCode == 44)
			{
				showError(getString(44), new StringBuffer().append(formatLevel(activeWave)).append("\n").append(getMessage(activeWave)).toString());
			}
			if (keyCode == 97)
			{
				elapsedTime &= ~(1L << 2);
				saveSettings();
				gotoParent(true);
			}
			if (keyCode == 98)
			{
				setFlag(2);
				saveSettings();
				gotoParent(true);
			}
			if ((keyCode >= FIRST_I) && (keyCode <= LAST_I))
			{
				if (actionCode != (byte) (keyCode - FIRST_I))
				{
					actionCode = (byte) (keyCode - FIRST_I);
					loadStrings();
					levelIndex = 0;
				}
				gotoParent(true);
			}

			// check if this is a game command
			handleMenuKey(keyCode);
		}
	}

	public static void addItem(int id, int strId, int gr)
	{
		byte[] item = new byte[3];
		item[0] = (byte) id;
		item[1] = (byte) strId;
		item[2] = (byte) gr;

		itemQueue.addElement(item);
	}

	public static void initItems()
	{
		itemQueue = new Vector();

		// top level menu
		addItem(30, 29, 120);
		addItem(34, 33, 120);
		addItem(32, 31, 120);
		addItem(4, 34, 120);
		addItem(51, 36, 30);
		addItem(50, 35, 30);
		addItem(59, 56, 50);
		addItem(60, 56, 50);
		addItem(61, 56, 50);
		addItem(35, 37, 32);
		addItem(96, 51, 32);
		addItem(46, 40, 32);
		addItem(100, 50, 32);
		addItem(39, 42, 32);
		addItem(97, 52, 96);
		addItem(98, 53, 96);

		// in-game menu
		addItem(43, 43, 121);
		addItem(44, 44, 121);
		addItem(34, 33, 121);
		addItem(48, 31, 121);
		addItem(45, 45, 121);
		addItem(49, 46, 121);
		addItem(35, 37, 48);

		// input languages
		int i = 0;
		do
		{
			addItem(FIRST_I + i, i, 100);
		} while (++i < 5);

		addItem(70, 58, 24);
		addItem(71, 59, 24);
		addItem(72, 60, 24);
		addItem(74, 62, 24);
		addItem(76, 64, 24);
		addItem(73, 61, 24);
		addItem(78, 66, 25);
		addItem(80, 68, 25);
		addItem(84, 72, 25);
		addItem(85, 73, 25);
		addItem(90, 78, 26);
		addItem(86, 74, 26);
		addItem(93, 81, 26);

		// transform item list into array
		items = new byte[itemQueue.size()][];
		itemQueue.copyInto(items);
		itemQueue = null;

		saveSlots = new byte[15][];
		scoreMultiplier = 0;
	}

	public static void refreshHint()
	{
		int parent = gotoParent(false);

		byte gr = getItemGroup(scoreMultiplier);
		setMessage(parent >= 0 ? getItemLabel(items[parent]) : getString(gr == 120 ? 146 : gr == 24 ? 83 : gr == 25 ? 84 : gr == 26 ? 85 : 147));

		updateSoftkeys((getItemGroup(scoreMultiplier) == 120 ? 16 : 4) | 8);
	}

	public static String formatLevel(int level)
	{
		return level >= 0 ? new StringBuffer().append(getString(56)).append(level - 6).toString() : getString(36);
	}

	public static boolean handleKeyMove(int keyCode)
	{
		return moveSelectionByKey();
	}

	public static int gotoParent(boolean flag)
	{
		for (byte i = 0; i < items.length; i++)
		{
			if (items[i][0] == items[scoreMultiplier][2])
			{
				if (flag)
				{
					scoreMultiplier = i;
					refreshHint();
				}
				return i;
			}
		}
		return -1;
	}

	/*------------------------- PAINT SELECTION MENU -----------------------*/
	/** Paint the menu
	 */
	public static void paintMenu(Graphics g)
	{
		// no display on some states
		if (menuHidden != 0)
		{
			return;
		}
		if (isShowing())
		{
			return;
		}

		// filter the items that should be shown depending on context
		filterItemsByGroup(getItemGroup(scoreMultiplier));

		int scrollEnd = GameCanvas.contentHeight - 6;
		offsetY += (scrollEnd - offsetY) / 2;

		final int fh = AppCore.menuFont.getHeight();
		int optionHeight = fh;
		int scrollHeight = visibleCount * optionHeight;
		int cursorPos = difficulty * optionHeight;
		// compute the width of the menu, as the width required by the biggest item,
		// plus some margin
		areaWidth = 0;
		for (int i = 0; i < visibleCount; i++)
		{
			int width = AppCore.menuFont.stringWidth(getItemLabel(saveSlots[i]));

			areaWidth = Math.max(areaWidth, width);
		}
		areaWidth += Math.max(12, 11) * 2 + 12 - 2;
		areaWidth = Math.min((areaWidth + 1) & ~1, GameCanvas.screenWidth);
		areaHeight = Math.min(GameCanvas.contentHeight - 10, scrollHeight);
		boardX = (GameCanvas.screenWidth - areaWidth) / 2;
		boardY = GameCanvas.contentTop + (GameCanvas.contentHeight - areaHeight) / 2;
		// draw a border around the items
		resetClip(g);
		drawFrame(g, boardX - 2, boardY - 2, areaWidth + 4, areaHeight + 4, 680);
		// keep the selected item visible
		restartCount = Math.min(restartCount, cursorPos);
		restartCount = Math.max(restartCount, cursorPos - (areaHeight - optionHeight));
		restartCount = Math.min(restartCount, scrollHeight - areaHeight);
		int offset = -restartCount;
		// center the items if they fit on one screen
		if (scrollHeight < scrollEnd)
		{
			offset = (areaHeight - scrollHeight) / 2;
		}
		int scrollbarW = 0;
		if (scrollHeight - areaHeight > 2)
		{
			scrollbarW = drawScrollbar(g, boardX + areaWidth, boardY, areaHeight, restartCount, scrollHeight);
		}
		for (int i = 0; i < visibleCount; i++)
		{
			if (offset > areaHeight)
			{
				break;
			}

			if (offset >= -optionHeight)
			{
				byte id = saveSlots[i][0];
				String text = getItemLabel(saveSlots[i]);
				// compute the position for the label
				int width = AppCore.menuFont.stringWidth(text);
				int margin = (areaWidth - width - scrollbarW) / 2;
				int xpos = boardX + margin;
				int ypos = boardY + offset + (optionHeight - fh) / 2;
				boolean locked = isItemLocked(id);
				// highlight the selected item
				if (i == difficulty)
				{
					setClipToFrame(g);
					g.setColor(5475276);
					g.fillRect(boardX, ypos, areaWidth - scrollbarW, fh);
				}
				// draw the label shadow
				setClipToFrame(g);
				g.setColor(4750725);
				AppCore.menuFont.drawString(g, text, xpos + 1, ypos + 1, Graphics.LEFT | Graphics.TOP);
				if (i == difficulty)
				{
					g.setColor(locked ? 0 : 16775353);
					AppCore.menuFont.drawString(g, text, xpos, ypos, Graphics.LEFT | Graphics.TOP);

					// draw the selection marker
					if (!isShowing())
					{
						final int x = xpos - 3 - 11;
						if (x >= 0)
						{
							setClipToFrame(g);
							drawSprite(g, 42, x, ypos + fh / 2, 6);
						}
					}
				} else
				{
					g.setColor(locked ? 0 : 16761931);
					AppCore.menuFont.drawString(g, text, xpos, ypos, Graphics.LEFT | Graphics.TOP);
				}
				// draw the locked marker
				if (locked)
				{
					setClipToFrame(g);
					drawSprite(g, 14, xpos + width + 3 + 6, ypos + fh / 2, 3);
				}
			}
			offset += optionHeight;
		}
		resetClip(g);
	}

	/*------------------------------------------------*/
	public static boolean moveSelectionByKey()
	{
		int keyDir = 0;
		int step = 0;

		if (GameCanvas.keyState == 4)
		{
			keyDir = -1;
			step = 1;
		}
		if (GameCanvas.keyState == 8)
		{
			keyDir = 1;
			step = 1;
		}
		if (GameCanvas.keyState == 1)
		{
			keyDir = -1;
			step = 10;
		}
		if (GameCanvas.keyState == 2)
		{
			keyDir = 1;
			step = 10;
		}

		boolean ok = false;

		for (int i = 0; i < step; i++)
		{
			int next = scoreMultiplier;

			while (next < items.length)
			{
				next += keyDir;
				if (getItemGroup(next) != getItemGroup(scoreMultiplier))
				{
					break;
				}
				if ((items[next][0] == 44) && (activeWave < 0))
				{
					continue;
				}
				scoreMultiplier = next;
				ok = true;

				GameCanvas.menuFeedback();
				break;
			}
		}
		if (ok)
		{
			refreshHint();
		}
		return true;
	}

	/*----------------------- EVENT MANAGEMENT -----------------------------*/
	public static int runEventLoop()
	{
		dismissResult = -1;
		deadline = System.currentTimeMillis();
		while (GameCanvas.mainThread != null)
		{
			try
			{
				while (dispatchEvent()) ;

				if (dismissResult < 0)
				{
					GameCanvas.tick();
					// wait for the rest of the 100 ms frame
					sleepMillis(clamp(10, (int) (100L - (System.currentTimeMillis() - deadline)), 100));
					deadline = System.currentTimeMillis();
					continue;
				}
			} catch (Exception ex)
			{
				continue;
			}
			break;
		}
		int result = dismissResult;
		dismissResult = -1;
		return result;
	}

	public static void queueEvent(int type, int data)
	{
		if (bonusTable == null)
		{
			bonusTable = new int[100];
			deathCount = 0;
			bonusIndex = 0;
		}
		bonusTable[bonusIndex++] = (type) + (data << 8);
		if (bonusIndex >= 100)
		{
			bonusIndex = 0;
		}
	}

	private static boolean dispatchEvent()
	{
		if (bonusTable == null || bonusIndex == deathCount)
		{
			return false;
		}
		int event = bonusTable[deathCount++];
		if (deathCount >= 100)
		{
			deathCount = 0;
		}
		int data = event >> 8;
		switch (event & 255)
		{
			case 0:
				GameCanvas.onKeyPressed(data);
				break;
			case 1:
				GameCanvas.onKeyReleased(data);
				break;
			case 2:
				GameCanvas.handleSoftKey(data);
				break;
			default:
				break;
		}
		return true;
	}

	/*------------------------- MESSAGE MANAGEMENT -------------------------*/

	public static void updateMessage()
	{
		if (GameCanvas.isPaused())
		{
			return;
		}
		if (footerText == null)
		{
			return;
		}
		if (messageScrolling)
		{
			// slide in
			frameSkip++;
			if (frameSkip >= 16)
			{
				messageScrolling = false;
			}
		} else
		{
			// scroll, then slide out
			if (actionId > mapHeight)
			{
				actionId -= 3;
			} else
			{
				frameSkip--;
				if (frameSkip <= -16)
				{
					footerText = null;
				}
			}
		}
	}

	public static void paintMessage(Graphics g)
	{
		resetClip(g);
		int y1 = Math.min(frameSkip, 0);
		int y0 = getPanelHeight();
		g.setColor(81257);
		g.fillRect(0, y0, GameCanvas.screenWidth, 16);
		g.setColor(15658683);
		g.fillRect(0, y0 + 16, GameCanvas.screenWidth + 2, 1);
		if (footerText != null)
		{
			g.setColor(0xffffff);
			AppCore.messageFont.drawString(g, footerText, actionId, getPanelHeight() + y1 + 1, Graphics.LEFT | Graphics.TOP);
		}
	}

	public static boolean showMessage(String msg)
	{
		/* if message is already displayed, exit */
		if (footerText != null)
		{
			return false;
		}

		footerText = msg;
		final int msgLen = AppCore.messageFont.stringWidth(footerText);
		if (msgLen < GameCanvas.screenWidth)
		{
			mapHeight = (GameCanvas.screenWidth - msgLen) / 2 + 1;
			actionId = mapHeight;
		} else
		{
			// too wide: scroll until the end is visible
			actionId = 2;
			mapHeight = -(msgLen - GameCanvas.screenWidth) - 2;
		}
		frameSkip = -16;

		/* display the message */
		messageScrolling = true;

		return true;
	}

	public static void saveSettings()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeLong(elapsedTime);
			dos.writeByte(pendingScreen);
			dos.writeByte(Unit.actionCode);
			saveRecord(RECORDSTORE_SETTINGS, bos.toByteArray());
		} catch (Exception ex)
		{
		}
	}

	public static boolean isFlagSet(int flag)
	{
		if ((elapsedTime & (1L << flag)) != 0)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public static boolean loadSettings()
	{
		elapsedTime = 11L;
		pendingScreen = 7;
		boolean fail = true;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(RECORDSTORE_SETTINGS, false);
			byte[] recData = rs.getRecord(rs.getNextRecordID() - 1);
			ByteArrayInputStream bis = new ByteArrayInputStream(recData);
			DataInputStream dis = new DataInputStream(bis);
			elapsedTime = dis.readLong();
			pendingScreen = dis.readByte();
			Unit.actionCode = dis.readByte();

			fail = false;
		} catch (Exception ex)
		{
			fail = true;
		}
		closeStore(rs);
		if (fail)
		{
			detectLocale();
		}
		elapsedTime &= ~(1L << 0);
		return fail ? false : true;
	}

	public static void setFlag(int flag)
	{
		elapsedTime |= (1L << flag);
	}

	public static int getBarHeight()
	{
		return AppCore.softKeyFont.getHeight() + 2;
	}

	public static void queueCommand(Command cmd)
	{
		int index = 0;
		do
		{
			if (cmd == commands[index])
			{
				queueEvent(2, keyMap[index]);
				return;
			}
		} while (++index < 2);
	}

	public static boolean handleSpecialKey(int keyCode)
	{
		if ((GameCanvas.keyState == 16) && (keyMap[0] >= 0))
		{
			GameCanvas.handleSoftKey(keyMap[0]);
			return true;
		}
		if (keyCode == -11)
		{
			GameCanvas.handleSoftKey(2);
			return true;
		}
		return false;
	}

	public static void paintSoftkeys(Graphics g)
	{
		// draw soft key background
		if (GameCanvas.layout >= 3)
		{
			resetClip(g);
			int y0 = getBarHeight();
			fillColorRect(g, 0, GameCanvas.screenHeight - y0, GameCanvas.screenWidth, y0, 4877757, 6471653, 1, null);
			// draw border line
			g.setColor(15658683);
			g.fillRect(0, GameCanvas.screenHeight - y0 - 1, GameCanvas.screenWidth, 1);
		}
		// draw soft keys
		int i = 0;
		do
		{
			if (keyMap[i] >= 0)
			{
				String softKey = getString(2 + keyMap[i]);
				// left key at the left edge, right key at the right edge
				int sfw = AppCore.softKeyFont.stringWidth(softKey);
				int xpos = (i == 0 ? 2 : (GameCanvas.screenWidth - sfw - 1));
				int ypos = GameCanvas.screenHeight - AppCore.softKeyFont.getHeight();
				// draw the text
				g.setColor((GameCanvas.layout == 2 && results != 4) ? 0 : 16777215);
				AppCore.softKeyFont.drawString(g, softKey, xpos, ypos, Graphics.LEFT | Graphics.TOP);
			}
		} while (++i < 2);
	}

	/*-------------------------- SOFTKEY MANAGEMENT ------------------------*/
	/** Update soft keys.
	 */
	public static void updateSoftkeys(int actions)
	{
		if (actions != levelIndex && keyMap != null)
		{
			levelIndex = actions;

			// each soft key shows the lowest action bit of its mask
			int i = 0;
			do
			{
				keyMap[i] = -1;
				int mask = levelIndex & (i == 0 ? 134146985 : -134146986);
				int key = 0;
				do
				{
					if (((1 << key) & mask) != 0)
					{
						keyMap[i] = key;
						break;
					}
				} while (++key < 32);
			} while (++i < 2);

			// create commands
			if (commands[0] == null)
			{
				commands[0] = new Command(" ", Command.SCREEN, 1);
				((Displayable) GameCanvas.canvas).addCommand(commands[0]);
				commands[1] = new Command(" ", Command.SCREEN, 1);
				((Displayable) GameCanvas.canvas).addCommand(commands[1]);
			}
		}
	}
}
