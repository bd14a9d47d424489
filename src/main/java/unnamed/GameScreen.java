/*
 * Runs the game's screen: one worker thread (run) measures the view, picks a language, loads
 * strings, images, sounds and saved data, builds the menu forms, then loops until exiting is set.
 * Each pass handles queued input, advances or builds the level, repaints and sleeps. Key and
 * pointer callbacks arrive on other threads. Key events are recorded into a buffer that the loop
 * swaps out under the object lock, while pointer events go straight to the current form or the
 * level. Forms live in a vector and are found by their type byte. handleCommand, the forms'
 * listener, moves between forms and play by setting currentForm and the byte state (6 menus, 7
 * playing, 8 loading, 9 build requested). Settings and progress persist through saveState and
 * loadSaveSlot in four record stores indexed 0 to 3.
 */
package unnamed;

import com.mellenia.android.crash_test_dummies_lp.MainActivity;
import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

public class GameScreen extends ScreenView implements Runnable {

	/**
	 * Read by hasCampaignProgress, where true keeps Continue offered whatever the slot flags say;
	 * cleared on every load and by the all-cleared form, and stored in slot 1.
	 */
	public static boolean introDone;
	/**
	 * Level id taken from slotIds for the chosen slot; 0 means a new game, whose level card shows
	 * only a title.
	 */
	public static int selectedLevel;
	/**
	 * Enables or disables the free-play main menu item through refreshFreePlay and buildMainMenu;
	 * stored in slot 1.
	 */
	public static boolean freePlay;
	/**
	 * Level ids in the same order as the per-level string tables that loadStrings reads, so an
	 * index found here selects a table in stringTables.
	 */
	public static int[] levelTextIds;
	/**
	 * Number of filled rows in inputBuffer; setting it to 0 drops every pending key event.
	 */
	public static int inputCount;
	/**
	 * Shared left soft-key item; handleCommand compares items against it with equals, so it must
	 * be the same object on every form.
	 */
	public static MenuItem okButton;
	public static int viewWidth;
	public static int viewHeight;
	public static int centerX;
	public static int quarterX;
	public static int centerY;
	public static int quarterY;
	/**
	 * While true, render draws only the background and the loading form; set around saves and the
	 * language reload.
	 */
	public static boolean transitioning;
	public static int frameCount;
	/**
	 * Filled in stream order from the "/i" resource at indexes 0 to 162; index 0 is set to null
	 * after loading.
	 */
	public static BitmapImage[] images;
	public static GameScreen instance;
	/**
	 * Both derive from lineHeight in _initStatic: with lineHeight 15, markX is 7 + 2 = 9 and
	 * markHalf is 7.
	 */
	private static int markX;
	private static int markHalf;
	private static String signature;
	/**
	 * Index in this array is the slot number used by saveState, loadSaveSlot and hasRecord.
	 */
	private static String[] storeNames;
	public static boolean cheatOn;
	/**
	 * Once set, canAdvance passes every level without checking any requirement.
	 */
	public static boolean codeUsed;
	/**
	 * Menu frame budget is 1000 / frameRate ms, 50 ms at 20; play uses its own budget in runLoop.
	 */
	public static int frameRate;
	public static boolean musicOn;
	public static boolean vibrationOn;
	public static int rowHeight;
	public static int lineHeight;
	/**
	 * Index into langOrder, not a table id: loadStrings reads "/l" plus this index while the font
	 * loads langOrder[language].
	 */
	public static byte language;
	public static String[] strings;
	public static String helpText;
	public static String aboutText;
	public static String[] levelNames;
	public static String[][] stringTables;
	public static boolean showPulse;
	public static long lastTick;
	/**
	 * Cycles 0 to 2 in tick and selects images[3] to images[5] for the loading pulse.
	 */
	public static int pulseIndex;
	/**
	 * Batch currently being processed by runLoop; swapped with inputBuffer each pass that has
	 * input.
	 */
	public static int[][] queuedInputs;
	public static Thread gameThread;
	public static GraphicsContext screenGraphics;
	public static boolean giant;
	public static boolean doubleHi;
	public static int cellSize;
	public static int cellHalf;
	public static int fontText;
	public static int fontDisabled;
	public static int spareFontA;
	public static int fontLabel;
	public static int fontValue;
	public static int fontStat;
	public static int fontWrap;
	public static int fontSetting;
	public static int spareFontB;
	public static int spareFontC;
	public static int fontCount;
	public static int fontFloat;
	public static int spareFontF;
	public static int spareFontG;
	/**
	 * Parallel per-slot arrays, all the same length. An id below 0 marks an empty slot; flag 1
	 * counts as progress and flag 0 as not yet played; stars above 0 make the slot available in
	 * free play.
	 */
	public static byte[] slotIds;
	public static byte[] slotFlags;
	public static int[] slotBest;
	public static byte[] slotStars;
	public static int[] slotScores;
	public int selectedSlot;
	public boolean newGameStarted;
	public boolean levelPassed;
	ItemMenu currentForm;
	ItemMenu backForm;
	ItemMenu returnForm;
	/**
	 * Screen state read by render and runLoop; starts at -1, which renders a plain white screen.
	 */
	public byte state;
	/**
	 * 1 for the campaign set by startGame, 2 for free play; decides what the results and end forms
	 * offer.
	 */
	public byte mode;
	/**
	 * Never added to forms, so findFormByType cannot return it; requestLevelBuild and the
	 * transition render show it directly.
	 */
	ItemMenu loadingForm;
	private Main midlet;
	private Level game;
	private MenuItem musicToggle;
	private MenuItem soundModeSelect;
	private MenuItem vibrationToggle;
	private MenuItem langSelect;
	private MenuItem cancelItem;
	private MenuItem mainBackItem;
	private boolean exiting;
	/**
	 * Consumed by runLoop when it builds a level, which then reloads slot 2 into the new level.
	 */
	private boolean restoreSavedLevel = false;
	private boolean clearingInput;
	/**
	 * True between '#' and '*' during code entry; codeBuffer collects the digits typed in between.
	 */
	private boolean codeMode;
	private StringBuffer codeBuffer = new StringBuffer(10);
	byte langCount = 0;
	/**
	 * Language table ids read from "/li"; langCount is their number.
	 */
	byte[] langOrder;
	/**
	 * Each row holds a down flag (1 press, 0 release) and a raw key code; 30 rows cap the events
	 * kept per loop pass.
	 */
	int[][] inputBuffer = new int[30][2];
	Vector forms = new Vector(30);

	static {
		// The static block runs _initStatic once; _initStatic is public, so the same defaults can
		// be set again from outside.
		MainPanel.addClassToInit(GameScreen.class);
		_initStatic();
	}

	/**
	 * Counts slots flagged 1 that also hold a level id.
	 */
	private static boolean hasCampaignProgress() {
		int count = 0;
		for (int i = 0; i < slotFlags.length; i++) {
			if (slotFlags[i] == 1 && slotIds[i] >= 0) {
				count++;
			}
		}
		// True when the intro is done or some but not all slots are flagged. For example, with 36
		// slots, 5 flagged gives true, while 0 or 36 flagged gives false.
		return introDone || (count > 0 && (count < slotFlags.length));
	}

	/**
	 * Screen class picks sizes, and doubleHi takes precedence over giant: cell size is 32
	 * normally, 48 on giant and 64 on doubleHi screens.
	 */
	public static final void _initStatic() {
		giant = MainPanel.isGiant();
		doubleHi = MainPanel.isDoubleHi();
		cellSize = 32;
		cellHalf = 16;
		if (doubleHi) {
			cellSize = 64;
			cellHalf = 32;
		} else if (giant) {
			cellSize = 48;
			cellHalf = 24;
		}

		fontText = 0;
		fontDisabled = 64;
		spareFontA = 32;
		fontLabel = 32;
		fontValue = 2;
		fontStat = 34;
		fontWrap = 2;
		fontSetting = 34;
		spareFontB = 2;
		spareFontC = 0;
		fontCount = 1;
		fontFloat = 33;
		spareFontF = 0;
		spareFontG = 2;
		// Large screens use different font ids for most roles; fontFloat stays 33 either way.
		if (giant || doubleHi) {
			fontText = 0;
			fontDisabled = 4;
			spareFontA = 3;
			fontLabel = 3;
			fontValue = 2;
			fontStat = 5;
			fontWrap = 2;
			fontSetting = 5;
			spareFontB = 2;
			spareFontC = 0;
			fontCount = 1;
			fontFloat = 33;
			spareFontF = 0;
			spareFontG = 2;
		}

		// Twenty-one ids; loadStrings reads one string table for each, in this order.
		levelTextIds = new int[] {0, 36, 1, 2, 3, 27, 5, 21, 19, 6, 8, 15, 
				16, 28, 13, 14, 10, 22, 18, 25, 29};
		inputCount = 0;
		// 0xa3 is 163 slots, the bound of the image loading loop in loadResources.
		images = new BitmapImage[0xa3];
		cheatOn = false;
		codeUsed = false;

		frameRate = 20;
		vibrationOn = true;
		rowHeight = 14;
		lineHeight = 15;
		if (doubleHi) {
			rowHeight = 28;
			lineHeight = 30;
		} else if (giant) {
			rowHeight = 21;
			lineHeight = 22;
		}

		markX = (lineHeight >> 1) + 2;
		markHalf = lineHeight >> 1;
		language = 0;
		lastTick = 0L;
		pulseIndex = 0;
		// Appended to the about text only while cheatOn is set.
		signature =
			"~||Android_1.5 18-05-2011 11:19".toUpperCase()
			+ "|Jordan".toUpperCase()
			+ "|EXAMPLE TEST";

		queuedInputs = new int[30][2]; 
		// Slot 0 holds settings, slot 1 campaign progress, slot 2 a saved level and slot 3 the
		// LevelEntity.seenTypes flags, as saveState writes them.
		storeNames = 
				new String[] {
				"CTD_COMMON",
				"CTD_SLOT_GAME_STATUS",
				"CTD_SLOT_LEVEL_STATUS",
				"CTD_SLOT_FREEPLAY_ITEMS",
		};
	}

	/**
	 * Passes preferFirst as true, so entries with flag bit 1 are decoded here rather than skipped
	 * as readImageEntry otherwise does.
	 */
	public static BitmapImage readImage(
			DataInputStream data, 
			int targetVariant, 
			boolean background) {
		return readImageEntry(data, targetVariant, true);
	}

	/**
	 * The view is not measured here; run sets the size fields and instance before anything is
	 * drawn or loaded.
	 */
	public GameScreen(Main midlet) {
		this.state = -1;
		this.restoreSavedLevel = false;
		this.codeBuffer = new StringBuffer(10);
		this.langCount = 0;
		this.midlet = midlet;
		Main.instance = midlet;
		transitioning = false;
		frameCount = 0;
		setFullscreen();
	}

	/**
	 * Linear search that returns the first form of the type, or null. Level cards (24), confirm
	 * forms (-1) and the loading form (23) are never in the list and cannot be found.
	 */
	private ItemMenu findFormByType(byte type) {
		for (int size = forms.size(), i = 0; i < size; i++) {
			if (((ItemMenu)forms.elementAt(i)).type == type) {
				// The main form (type 2) refreshes its Continue item each time it is looked up.
				if (type == 2) {
					updateContinueItem((ItemMenu)forms.elementAt(i));
				}
				return (ItemMenu)forms.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * The left button carries yesMenu and the right noMenu; the prompt is wrapped to width - 50 in
	 * fontWrap.
	 */
	private ItemMenu createConfirmForm(
			int width, int height, int textKey, ItemMenu yesMenu, ItemMenu noMenu) {
		ItemMenu menu = new ItemMenu(0, 0, width, height, 3);
		String[] lines = BitmapFont.wrapText(strings[textKey], width - 50, fontWrap);
		menu.addItem(new MenuItem((byte)2, lines));
		MenuItem yesItem = new MenuItem((byte)3, images[12]);
		MenuItem noItem = new MenuItem((byte)3, images[13]);
		yesItem.menu = yesMenu;
		noItem.menu = noMenu;
		menu.leftItem = yesItem;
		menu.rightItem = noItem;
		menu.listener = this;
		// Type -1 confirm forms are never added to the forms list. The caller sets leftItem.commandId to
		// choose what confirming does.
		menu.type = -1;
		menu.mode = 2;
		// The same 11-pixel top offset addForm applies to listed forms.
		menu.y += 11;
		menu.height -= 11;
		menu.layout();
		return menu;
	}

	/**
	 * The right soft key returns to backForm, which the caller chooses.
	 */
	private ItemMenu createTextForm(ItemMenu backForm, byte type) {
		ItemMenu menu = new ItemMenu(0, 0, viewWidth, viewHeight, 3);
		BitmapFont.setPageSets(fontWrap, fontSetting);
		String text = "";
		// Type 3 shows the help text and type 4 the about text. With cheatOn, type 4 also
		// appends the signature. Any other type gives an empty form of default type.
		if (type == 3) {
			text = helpText;
			menu.type = 3;
		} else if (type == 4) {
			text = aboutText;
			if (cheatOn) {
				text += signature;
			}
			menu.type = 4;
		}
		menu.addTyped((byte)2, BitmapFont.wrapText(text, viewWidth - 50, fontWrap));
		menu.wrap = false;
		menu.rightItem = new MenuItem((byte)3, images[14]);
		menu.rightItem.menu = backForm;
		menu.listener = this;
		menu.mode = 2;
		menu.y += 11;
		menu.height -= 11;
		menu.layout();
		return menu;
	}

	/**
	 * Type 5 item pairing the image with a value string in fontValue, stretched to minWidth.
	 */
	private static MenuItem createLabelItem(
			int imageId, String value, int minWidth) {
		MenuItem item = new MenuItem((byte)5, images[imageId]);
		item.setSecondaryData(value);
		item.font = fontValue;
		item.width = minWidth;
		return item;
	}

	/**
	 * Splits text at the first '|' and puts a measured gap between the parts. With totalWidth 100
	 * and parts 40 and 20 wide, the gap is 40, then capped at maxGap and raised to at least one
	 * space width. A '|' at index 0 or none leaves the text unsplit.
	 */
	private static MenuItem createSplitTextItem(
			String text, int totalWidth, int maxGap, int font) {
		String display;
		int sep = text.indexOf('|');
		if (sep > 0) {
			String left = text.substring(0, sep);
			String right = text.substring(sep + 1, text.length());
			int gap = totalWidth - BitmapFont.measureWidth(font, left) - 
						BitmapFont.measureWidth(font, right);
			if (gap > maxGap) {
				gap = maxGap;
			}
			int min = BitmapFont.getSpaceWidth(font);
			if (gap < min) {
				gap = min;
			}
			// a degree sign followed by a char holding the gap width marks the spacing
			display = left + '\u00B0' + (char)gap + right;
		} else {
			display = text;
		}
		MenuItem item = new MenuItem((byte)1, display);
		item.setFont(font);
		return item;
	}

	/**
	 * Only the sign of progress matters: 0 or more shows the pulse, a negative value hides it.
	 */
	public static void tick(int progress) {
		if (progress >= 0) {
			showPulse = true;
		} else {
			showPulse = false;
		}
		if (lastTick + 55L < System.currentTimeMillis()) {
			// The pulse frame advances at most once per 55 ms, cycling 0 to 2, which selects
			// images[3] to images[5] in render.
			pulseIndex = (pulseIndex + 1) % 3;
			refreshAll();
			lastTick = System.currentTimeMillis();
		}
	}

	/**
	 * Keeps the Continue item (action 2) at index 0 of the menu only while progress is partial, and
	 * lays the menu out again when it changes.
	 */
	public static void updateContinueItem(ItemMenu menu) {
		if (hasCampaignProgress()) {
			if (!hasContinueItem(menu)) {
				menu.items.insertElementAt(new MenuItem(2), 0);
				menu.layout();
			}
		} else if (hasContinueItem(menu)) {
			menu.items.removeElementAt(0);
			menu.layout();
		}
	}

	/**
	 * Walks one image entry without decoding it. It reads a flag byte; bit 0x80 marks an empty
	 * entry with no more bytes, and bit 2 adds a count byte. Then it skips one block with a 2-byte
	 * length and count more such blocks. Read errors are swallowed.
	 */
	public static void skipImageEntry(DataInputStream input) {
		try {
			byte flags = input.readByte();
			if ((flags & 0x80) != 0) {
				return;
			}
			byte count = 0;
			if ((flags & 2) != 0) {
				count = input.readByte();
			}
			skipBytes(input, input.readUnsignedShort());
			for (int i = 0; i < count; i++) {
				skipBytes(input, input.readUnsignedShort());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * skip may skip fewer bytes than asked, so it is called until the whole length is consumed.
	 */
	private static void skipBytes(DataInputStream input, int remaining) throws IOException {
		while (remaining > 0) {
			int skipped = (int)input.skip(remaining);
			remaining -= skipped; 
		}
	}

	/**
	 * read may return fewer bytes than asked, so it loops until the buffer is full.
	 */
	private static void readFully(DataInputStream input, byte[] buffer) throws IOException {
		int offset = 0;
		int remaining = buffer.length;
		while (remaining > 0) {
			int read = input.read(buffer, offset, remaining);
			remaining -= read; offset += read;
		}
	}

	/**
	 * Events beyond 30 in one loop pass are dropped. Its callers are synchronized, which keeps it
	 * in step with the buffer swap in runLoop.
	 */
	private void recordKey(boolean down, int keyCode) {
		if (inputCount != this.inputBuffer.length) {
			int slot = inputCount++;
			inputBuffer[slot][0] = (down ? 1 : 0);
			inputBuffer[slot][1] = keyCode;
		}
	}

	/**
	 * Flag 0x80 means no image; flag 2 adds a variant count; flag 8 makes the main length 4 bytes
	 * instead of 2. With flag 1 and preferFirst false, the entry and its variants are skipped and
	 * null is returned. Otherwise the main bytes are read, and only variant number targetVariant
	 * is copied over them. With targetVariant 2 and three variants, variants 1 and 3 are skipped.
	 * A targetVariant of 0 skips them all.
	 */
	private static BitmapImage readImageEntry(
			DataInputStream stream, int targetVariant, boolean preferFirst) {
		try {
			byte flags = stream.readByte();
			if ((flags & 0x80) != 0) {
				return null;
			}
			byte variantCount = 0;
			if ((flags & 2) != 0) {
				variantCount = stream.readByte();
			}
			if ((flags & 1) != 0 && !preferFirst) {
				int skipLen;
				if ((flags & 8) != 0) {
					skipLen = stream.readInt();
				} else {
					skipLen = stream.readUnsignedShort();
				}
				skipBytes(stream, skipLen);
				for (int i = 0; i < variantCount; i++) {
					skipBytes(stream, stream.readUnsignedShort());
				}
				return null;
			} else {
				int byteCount;
				if ((flags & 8) != 0) {
					byteCount = stream.readInt();
				} else {
					byteCount = stream.readUnsignedShort();
				}
				byte[] data = new byte[byteCount];
				readFully(stream, data);
				// the chosen variant overwrites the image bytes from offset 41 on
				int offset = 41;
				for (int i = 0; i < variantCount; i++) {
					if (i + 1 == targetVariant) {
						int alphaLen = stream.readUnsignedShort();
						while (alphaLen > 0) {
							int read = stream.read(data, offset, alphaLen);
							alphaLen -= read; offset += read;
						}
					} else {
						skipBytes(stream, stream.readUnsignedShort());
					}
				}
				// Any exception, including a short or bad stream, yields null rather than an
				// image.
				return BitmapImage.fromBytes(data, data.length);
			} 
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Looks for an item whose data matches 2, the Continue entry.
	 */
	private static boolean hasContinueItem(ItemMenu menu) {
		for (int i = 0; i < menu.items.size(); i++) {
			if (((MenuItem)menu.items.elementAt(i)).matchesData(2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A table is a short count, that many UTF strings, then a short checksum. The checksum is the
	 * 16-bit sum of the first char of each non-empty string: "Ab", "" and "x" give 65 + 120 = 185.
	 * A mismatch gives null. A read error after the count returns the array as filled so far, with
	 * the rest null.
	 */
	private static String[] readStringTable(DataInputStream input) {
		short count;
		String[] texts;
		short checksum;
		try {
			count = input.readShort();
			texts = new String[count];
			checksum = 0;
		} catch (Exception e) {
			return null;
		}
		try {
			for (int i = 0; i < count; i++) {
				texts[i] = input.readUTF();
				if (texts[i].length() > 0) {
					checksum = (short)(checksum + texts[i].charAt(0));
				}
			}
			if (checksum != input.readShort()) {
				texts = null;
			}
		} catch (Exception e) {
		}
		return texts;
	}

	/**
	 * Needs instance, which run sets before any load or paint.
	 */
	public static void refreshAll() {
		instance.repaintNow();
	}

	/**
	 * Every form reached through findFormByType comes through here and gets the 11-pixel top
	 * offset.
	 */
	private void addForm(ItemMenu menu) {
		this.forms.addElement(menu);
		menu.y += 11;
		menu.height -= 11;
	}

	/**
	 * With initial true, the id list is parsed into a 60-byte scratch array, the slot arrays are
	 * sized to the 36 ids found, stars become -1 and scores 0. Either way, every flag and best
	 * score is cleared, so a new game keeps stars and scores.
	 */
	private static void resetSlots(boolean initial) {
		byte[] ids = new byte[60];
		if (initial) {
			for (int i = 0; i < ids.length; i++) {
				ids[i] = -1;
			}
			String remaining = 
					new String("36,1,2,3,27,5,21,4,19,6,8,11,15,24,32,7,16,34,33,28,12,26,13,35,14,9,10,31,30,22,20,17,18,23,25,29");
			int count = 0;
			// Each pass takes the text before the next comma; after the last token, remaining
			// becomes "" and the next, empty token ends the loop.
			while (true) {
				int sep = remaining.indexOf(',');
				String token = remaining;
				if (sep > 0) {
					token = remaining.substring(0, sep);
					remaining = remaining.substring(sep + 1);
				} else {
					remaining = "";
				}
				if (token.length() <= 0) {
					break;
				}
				ids[count] = Byte.parseByte(token);
				count++;
			}

			if (count <= 0) {
				count = 0;
			}
			slotIds = new byte[count];
			slotFlags = new byte[count];
			slotBest = new int[count];
			slotStars = new byte[count];
			slotScores = new int[count];
		}
		for (int i = 0; i < slotIds.length; i++) {
			if (initial) {
				slotIds[i] = ids[i];
				slotStars[i] = -1;
				slotScores[i] = 0;
			}
			slotFlags[i] = 0;
			slotBest[i] = 0;
		}
	}

	/**
	 * Picking during the campaign reuses form 20; every other call reuses form 18. Either form is
	 * emptied and refilled with one row per slot that has an id, labelled with the slot number and
	 * its score. valueIndex keeps the slot index, and pick also restores the selected row.
	 */
	private ItemMenu createSlotMenu(boolean pick) {
		ItemMenu menu = 
				findFormByType(pick 
						&& this.mode == 1 ? (byte)20 : (byte)18);
		menu.scrollOffset = 0;
		menu.removeAllItems();
		for (int i = 0; i < slotIds.length; i++) {
			if (slotIds[i] >= 0) {
				MenuItem item = new MenuItem(
						(byte)0, 
						strings[60] + " " + (i + 1) + "   " + slotScores[i]);
				item.valueIndex = (byte)i;
				menu.addItem(item);
			}
		}
		menu.layout();
		if (pick) {
			menu.selected = this.selectedSlot;
			menu.ensureSelectedVisible();
		}
		return menu;
	}

	/**
	 * Maps a level id to its position in levelTextIds and returns that table's string at index.
	 */
	public static String lookupString(int levelId, int index) {
		for (int i = 0; i < levelTextIds.length; i++) {
			if (levelTextIds[i] == levelId) {
				return stringTables[i][index];
			}
		}
		// An unknown level id yields an empty string.
		return "";
	}

	public static void resetInputCount() {
		inputCount = 0;
	}

	public static BitmapImage getImage(int index) {
		return images[index];
	}

	public static String getText(int index) {
		return strings[index];
	}

	/**
	 * Waits of 5 ms or less only yield; longer waits sleep, and an interrupt is ignored.
	 */
	private static void pause(int ms) {
		try {
			if (ms <= 5) {
				Thread.yield();
			} else {
				Thread.sleep(ms);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the record into a 1500-byte buffer and parses it in the order saveState writes it. A
	 * failure partway leaves the fields read so far and skips the rest. Slot 2 is passed to the
	 * current level, so game must be set.
	 */
	private void loadSaveSlot(int slot) {
		if (hasRecord(slot)) {
			byte[] buffer = new byte[1500];
			try {
				RecordStore store = RecordStore.open(storeNames[slot]);
				store.readRecord(buffer);
				store.close();
			} catch (Exception e) {
			}
			try {
				DataInputStream input = new DataInputStream(
						new ByteArrayInputStream(buffer));
				if (slot == 0) {
					language = input.readByte();
					// The second settings byte is written as 0 and not used.
					input.readByte();
					SoundManager.mode = input.readByte();
					vibrationOn = input.readBoolean();
				} else if (slot == 3) {
					for (int i = 0; i < LevelEntity.seenTypes.length; i++) {
						LevelEntity.seenTypes[i] = input.readBoolean();
					}
				} else if (slot == 1) {
					this.selectedSlot = input.readByte();
					freePlay = input.readBoolean();
					// During loadResources this runs before buildMainMenu, so no main form exists
					// yet and buildMainMenu applies freePlay itself.
					refreshFreePlay();
					byte count = input.readByte();
					// Arrays are recreated at the count stored in the record, replacing whatever
					// resetSlots sized.
					slotIds = new byte[count];
					slotFlags = new byte[count];
					slotBest = new int[count];
					slotStars = new byte[count];
					slotScores = new int[count];
					for (int i = 0; i < count; i++) {
						slotIds[i] = input.readByte();
						slotFlags[i] = input.readByte();
						slotBest[i] = input.readInt();
						slotStars[i] = input.readByte();
						slotScores[i] = input.readInt();
					}
					introDone = input.readBoolean();
				} else if (slot == 2) {
					this.game.readSavedState(input);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Key code -5 always gives action 3. Otherwise keypad digits map through keyCodeToGame: '5'
	 * gives 3, '2' gives 4, '8' gives 5, '4' gives 6 and '6' gives 7. Keys that are none of these
	 * fall back to KeyMap.gameKeyToIndex, and anything still unmatched, or a throwing lookup,
	 * gives 0.
	 */
	private static int keyToAction(int keyCode) {
		switch (keyCode) {
		case -5:
			return 3;
		}
		switch (keyCodeToGame(keyCode)) {
		case 12:
			return 6;
		case 10:
			return 4;
		case 14:
			return 7;
		case 16:
			return 5;
		case 13:
			return 3;
		}
		try {
			switch (com.mellenia.android.crash_test_dummies_lp.KeyMap.gameKeyToIndex(keyCode)) {
			case 1: return 4;
			case 6: return 5;
			case 2: return 6;
			case 5: return 7;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * ASCII '0' to '9' (48 to 57) become 8 to 17, '#' becomes 18 and '*' 19; -6 gives 1, and -7 or
	 * -1001 give 2. Any other code gives 0.
	 */
	private static int keyCodeToGame(int keyCode) {
		switch (keyCode) {
		case -7:
		case -1001:
			return 2;
		case -6:
			return 1;
		case 35:
			return 18;
		case 42:
			return 19;
		case 48:
			return 8;
		case 49:
			return 9;
		case 50:
			return 10;
		case 51:
			return 11;
		case 52:
			return 12;
		case 53:
			return 13;
		case 54:
			return 14;
		case 55:
			return 15;
		case 56:
			return 16;
		case 57:
			return 17;
		}
		return 0;
	}

	/**
	 * A store that cannot be opened counts as having no record.
	 */
	private static boolean hasRecord(int slot) {
		try {
			RecordStore store = RecordStore.open(storeNames[slot]);
			boolean exists = store.getNumRecords() > 0;
			store.close();
			return exists;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Strings and the font load first, because the menus built at the end need them.
	 */
	private void loadResources() {
		long start;
		showPulse = false;
		inputCount = 0;
		loadStrings();
		BitmapFont.loadFont(langOrder[language]);
		DataInputStream data = new DataInputStream(Main.loadResource("/i"));
		this.state = -1;
		// The first image entry goes into images[0] before the loop starts.
		images[0] = readImageEntry(data, 0, false);
		// Trace of the five steps: state 0 repaints, reads a second entry into images[0] and waits
		// 2000 ms. States 1 to 3 do nothing. State 4 repaints without waiting, and render keeps
		// drawing images[0] on black through the rest of loading. The stream has therefore
		// advanced two entries before images[1] is read.
		for (int step = 0; step < 5; step++) {
			state++;
			refreshAll();
			int beat = (int)System.currentTimeMillis();
			boolean minimalProgress = state == 1 || state == 2 
					|| state == 3;
			if (!minimalProgress) {
				if (state < 3) {
					images[0] = readImageEntry(data, 0, false);
				}
				if (step != 4) {
					while ((int)System.currentTimeMillis() < beat + 2000) {
						pause(100);
					}
				}
			}
		}
		images[1] = readImageEntry(data, 0, false);
		images[2] = readImageEntry(data, 0, false);
		images[3] = readImageEntry(data, 0, false);
		images[4] = readImageEntry(data, 0, false);
		images[5] = readImageEntry(data, 0, false);
		// A non-negative tick turns the pulse on, using images 3 to 5 just loaded.
		tick(0);
		start = System.currentTimeMillis();
		int index;
		// Reads entries 6 to 162 in order; each slot is still null here, so every entry is read.
		for (index = 6; index < 0xa3; index++) {
			if (images[index] == null) {
				images[index] = readImageEntry(data, 0, false);
				tick(index * 376);
			}
		}

		try {
			data.close();
		} catch (Exception e) {
		}
		tick(index * 376);
		// The asset loaders share one stream, so their call order must match the order of data in
		// "/vo".
		DataInputStream assets = new DataInputStream(Main.loadResource("/vo"));
		tick(1);
		BodyPart.loadAssets(assets);
		DummyPiece.loadSprites(assets);
		Monster.loadAssets(assets);
		try {
			assets.close();
		} catch (Exception e) {
		}
		tick(1);
		Level.initTileShapes();
		tick(1);
		Ragdoll.loadKeyframes();
		tick(1);
		this.clearingInput = false;
		introDone = false;
		this.selectedSlot = 0;
		this.newGameStarted = false;
		selectedLevel = 0;
		freePlay = false;
		this.levelPassed = false;
		// On first launch, with no record 0, the defaults for slots 0, 3 and 1 are written.
		// Otherwise they are loaded in the same order. Slot 2 is only loaded when a level is built
		// with restoreSavedLevel set.
		if (!hasRecord(0)) {
			saveState(0);
			tick(1);
			saveState(3);
			tick(1);
			resetSlots(true);
			tick(1);
			saveState(1);
		} else {
			loadSaveSlot(0);

			tick(1);
			loadSaveSlot(3);

			tick(1);
			loadSaveSlot(1);

		}
		tick(1);
		ScriptRunner.reload();
		tick(1);
		SoundManager.loadSounds();
		tick(1);
		buildMainMenu();
		tick(1);
		// Stretches loading to at least 2500 ms measured from just before the bulk image reads.
		while (System.currentTimeMillis() - start < 2500L) {
			tick(1);
		}
		// The last positive tick lets the pulse advance once more; tick(-1) then hides it.
		tick(102400);
		tick(-1);
	}

	/**
	 * Reads in file order: about text (with the app version and a '|' appended), help text, the
	 * general strings, level names, then one table per levelTextIds entry. Any exception stops
	 * reading and leaves the remaining fields unchanged.
	 */
	private static void loadStrings() {
		try {
			DataInputStream stream = new DataInputStream(
					Main.loadResource("/l" + language));
			aboutText = stream.readUTF() + " " 
					+ MidletRuntime.getAppProperty("MIDlet-Version") + "|";
			helpText = stream.readUTF();
			strings = readStringTable(stream);
			levelNames = readStringTable(stream);
			stringTables = new String[levelTextIds.length][];
			for (int i = 0; i < levelTextIds.length; i++) {
				stringTables[i] = readStringTable(stream);
			}
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds every listed form and adds it to forms. handleItemChange clears forms and calls this
	 * again after a language change, so all items are recreated with the new strings.
	 */
	private void buildMainMenu() {
		// okButton, cancelItem and mainBackItem are shared across forms, and handleCommand identifies
		// them with equals.
		okButton = new MenuItem((byte)3, images[12]);
		this.cancelItem = new MenuItem((byte)3, images[14]);
		this.mainBackItem = new MenuItem((byte)3, images[14]);

		ItemMenu mainForm = new ItemMenu(0, 0, viewWidth, viewHeight, 3);
		if (hasCampaignProgress()) {
			mainForm.addItem(new MenuItem(2));
		}
		mainForm.addItem(new MenuItem(1));
		MenuItem freeItem = new MenuItem(45);
		freeItem.setSelectable(freePlay);
		// Command id 9 is how refreshFreePlay finds this item to enable or disable it.
		freeItem.commandId = 9;
		mainForm.addItem(freeItem);
		// The extra item appears only when the WAP-LINK application property is present.
		if (MidletRuntime.getAppProperty("WAP-LINK") != null) {
			mainForm.addItem(new MenuItem(23));
		}
		mainForm.addItem(new MenuItem(22));
		mainForm.addItem(new MenuItem(3));
		mainForm.addItem(new MenuItem(4));
		mainForm.addItem(new MenuItem(5));
		MenuItem exitItem = new MenuItem(6);
		// Both answers return to the main form; only confirming carries command 1, which exits.
		exitItem.menu = createConfirmForm(viewWidth, viewHeight, 38, mainForm, mainForm);
		exitItem.menu.leftItem.commandId = 1;
		mainForm.addItem(exitItem);
		mainForm.leftItem = okButton;
		mainForm.rightItem = this.mainBackItem;
		// The back soft key shares the Exit item's confirm form, so pressing back on the main menu
		// asks to exit.
		mainForm.rightItem.menu = exitItem.menu;
		mainForm.type = 2;
		mainForm.listener = this;
		addForm(mainForm);
		mainForm.layout();

		ItemMenu pauseForm = new ItemMenu(0, 0, viewWidth, viewHeight, 3);
		pauseForm.addItem(new MenuItem(11));
		MenuItem resetItem = new MenuItem(34);
		// Confirming a reset carries command 5; both answers land back on the pause form.
		resetItem.menu = createConfirmForm(viewWidth, viewHeight, 37, pauseForm, pauseForm);
		resetItem.menu.leftItem.commandId = 5;
		pauseForm.addItem(resetItem);
		MenuItem replayItem = new MenuItem(35);
		replayItem.commandId = 8;
		pauseForm.addItem(replayItem);
		pauseForm.addItem(new MenuItem(47));
		pauseForm.addItem(new MenuItem(3));
		pauseForm.addItem(new MenuItem(4));
		MenuItem quitItem = new MenuItem(28);
		// Confirming quit returns to the main menu with command 3, which discards the level;
		// declining returns to pause.
		quitItem.menu = createConfirmForm(viewWidth, viewHeight, 15, mainForm, pauseForm);
		quitItem.menu.leftItem.commandId = 3;
		pauseForm.addItem(quitItem);
		MenuItem exitItem2 = new MenuItem(6);
		exitItem2.menu = createConfirmForm(viewWidth, viewHeight, 38, pauseForm, pauseForm);
		exitItem2.menu.leftItem.commandId = 1;
		pauseForm.addItem(exitItem2);
		pauseForm.leftItem = okButton;
		pauseForm.rightItem = new MenuItem((byte)3, images[14]);
		// Back on the pause menu asks the same quit question as the Quit item.
		pauseForm.rightItem.menu = quitItem.menu;
		pauseForm.type = 5;
		pauseForm.listener = this;
		addForm(pauseForm);
		pauseForm.layout();

		ItemMenu settingsForm = new ItemMenu(0, 0, viewWidth, viewHeight, 3);
		musicToggle = new MenuItem((byte)4, new int[] {21, 20});
		musicToggle.setSecondaryData(strings[24]);
		settingsForm.addItem(musicToggle);
		soundModeSelect = new MenuItem((byte)4, 
				new String[] {strings[25], strings[26], strings[27]});
		soundModeSelect.setSecondaryData(strings[24]);
		soundModeSelect.valueIndex = SoundManager.mode;
		vibrationToggle = new MenuItem((byte)4, new int[] {21, 20});
		vibrationToggle.setSecondaryData(strings[17]);
		// Index 1 means vibration on, matching handleItemChange, which treats any index other than
		// 0 as on.
		vibrationToggle.valueIndex = (byte)(vibrationOn ? 1 : 0);
		settingsForm.addItem(vibrationToggle);
		int[] langValues = new int[this.langCount];
		for (int i = 1; i < this.langCount; i++) {
			langValues[i] = 0;
		}
		langSelect = new MenuItem((byte)4, langValues);
		langSelect.valueIndex = language;
		langSelect.setSecondaryData(strings[18]);
		settingsForm.leftItem = okButton;
		settingsForm.rightItem = this.cancelItem;
		settingsForm.type = 6;
		settingsForm.listener = this;
		addForm(settingsForm);
		settingsForm.layout();

		ItemMenu scoresForm = new ItemMenu(0, 0, viewWidth, viewHeight, 3);
		scoresForm.rightItem = this.cancelItem;
		scoresForm.type = 18;
		scoresForm.listener = this;
		addForm(scoresForm);
		scoresForm.layout();

		ItemMenu campaignScoresForm = new ItemMenu(0, 0, viewWidth, viewHeight, 3);
		campaignScoresForm.leftItem = okButton;
		campaignScoresForm.type = 20;
		campaignScoresForm.listener = this;
		addForm(campaignScoresForm);
		campaignScoresForm.layout();

		ItemMenu endForm = new ItemMenu(0, 0, viewWidth, viewHeight, 3);
		endForm.leftItem = okButton;
		endForm.type = 16;
		endForm.listener = this;
		addForm(endForm);
		endForm.layout();

		ItemMenu resultsForm = new ItemMenu(0, 0, viewWidth, viewHeight, 3);
		resultsForm.type = 11;
		resultsForm.mode = 2;
		resultsForm.wrap = false;
		resultsForm.listener = this;
		resultsForm.leftItem = okButton;
		addForm(resultsForm);
		resultsForm.layout();

		ItemMenu freePlayForm = new ItemMenu(0, 0, viewWidth, viewHeight, 3);
		freePlayForm.type = 13;
		freePlayForm.listener = this;
		freePlayForm.leftItem = okButton;
		freePlayForm.rightItem = this.cancelItem;
		addForm(freePlayForm);
		freePlayForm.layout();

		// The loading form has one line of text and selected -1, so no row is highlighted while it
		// shows.
		loadingForm = new ItemMenu(0, 0, viewWidth, viewHeight, 3);
		loadingForm.addTyped((byte)0, strings[31]);
		loadingForm.type = 23;
		loadingForm.listener = this;
		loadingForm.y += 11;
		loadingForm.height -= 11;
		loadingForm.layout();
		loadingForm.selected = -1;
		// Type 31 is special in runLoop and the pointer handlers: presses are ignored and a select
		// dismisses it.
		ItemMenu alertForm = new ItemMenu(0, 0, viewWidth, viewHeight, 3);
		alertForm.addTyped((byte)2, 
				BitmapFont.wrapText(strings[29], viewWidth - 50, fontWrap));
		alertForm.type = 31;
		alertForm.listener = this;
		addForm(alertForm);
		alertForm.layout();
	}

	/**
	 * For level 0, the card shows only a title. Otherwise it shows the slot number, the level name
	 * from levelNames indexed by slot, two blank rows, a goal heading and a blank row. Then comes
	 * a split line with the minimum score, or wrapped goal text when the level has a goal. The
	 * card is not listed, so its left key is handled by type 24 in handleCommand.
	 */
	private ItemMenu createLevelCard() {
		int width = viewWidth - 50;
		ItemMenu form = new ItemMenu(0, 0, viewWidth, viewHeight, 3);
		if (selectedLevel == 0) {
			MenuItem nameItem = new MenuItem((byte)1, strings[48]);
			nameItem.font = fontLabel;
			form.addItem(nameItem);
		} else {
			MenuItem slotItem = new MenuItem((byte)1, strings[60] + " " + (this.selectedSlot + 1));
			slotItem.font = fontLabel;
			form.addItem(slotItem);
			MenuItem levelNameItem = new MenuItem((byte)1, "\"" + levelNames[this.selectedSlot] + "\"");
			levelNameItem.font = fontLabel;
			form.addItem(levelNameItem);
			MenuItem spacer1 = new MenuItem((byte)1, "");
			spacer1.font = fontText;
			form.addItem(spacer1);
			form.addItem(spacer1);
			MenuItem goalLabel = new MenuItem((byte)1, strings[47]);
			goalLabel.font = fontText;
			form.addItem(goalLabel);
			MenuItem spacer2 = new MenuItem((byte)1, "");
			spacer2.font = fontText;
			form.addItem(spacer2);

			if (!game.hasGoal) {
				form.addItem(createSplitTextItem(
						strings[58] + "|" + game.minScore, width, 
						BitmapFont.getSpaceWidth(fontText) * 6, fontText));
			} else {
				String[] lines = BitmapFont.wrapText(
						strings[56], viewWidth - 4, fontText);

				for (int i = 0; i < lines.length; i++) {
					MenuItem lineItem = new MenuItem((byte)1, lines[i]);
					lineItem.font = fontText;
					form.addItem(lineItem);
				}
			}
		}
		form.mode = 2;
		form.type = 24;
		form.leftItem = new MenuItem((byte)3, images[12]);
		form.listener = this;
		form.y += 11;
		form.height -= 11;
		form.layout();
		return form;
	}

	/**
	 * Each pass handles queued input, then steps the state under the lock, repaints and sleeps for
	 * the rest of the frame budget. It returns only when exiting is set.
	 */
	private void runLoop() {
		inputCount = 0;
		frameCount = 0;
		while (!this.exiting) {
			long loopStart = System.currentTimeMillis();

			if(inputCount > 0) {
				// Input is double-buffered: the filled inputBuffer becomes queuedInputs for this
				// batch, and the other array takes its place for new events. With inputCount at 0,
				// keys pressed while the batch runs start again at row 0 of the fresh array. Both
				// arrays have 30 rows. The swap holds the lock recordKey's callers hold.
				int pending;
				synchronized (this) {
					pending = inputCount;
					int[][] old = queuedInputs;
					queuedInputs = inputBuffer;
					inputBuffer = old;
					inputCount = 0;
				}
				for(int i = 0; i < pending; i++) {
					int rawKey = queuedInputs[i][1];
					int gameKey = keyCodeToGame(rawKey);
					int action = keyToAction(rawKey);
					// Row flag 0 is a release, which clears a pending move on a form or reaches
					// the level; flag 1 is a press.
					switch(queuedInputs[i][0]) {
					case 0:
						if(currentForm != null) {
							currentForm.clearPendingMove();
						} else if(state == 7) {
							game.onKeyReleased(action);
						}
						break;
					case 1:
						if(currentForm != null) {
							// The alert is dismissed by action 3 or game key 13, the '5' key;
							// other keys are ignored while it shows.
							if(currentForm.type == 31
									&& (action == 3 
									|| gameKey == 13)) {
								// With clearingInput set, dismissing resumes play directly;
								// otherwise control goes to backForm and the matching music
								// restarts.
								if(clearingInput) {
									clearingInput = false;
									game.messageVisible = true;
									currentForm = null;
									state = 7;
									if(musicOn) {
										SoundManager.playSound(1, -1);
									}
									break;
								}
								currentForm = backForm;
								if(musicOn) {
									if(currentForm.type == 11 
											|| currentForm.type == 16 
											|| currentForm.type == 24 
											|| (currentForm.rightItem != null 
											&& currentForm.rightItem.menu != null 
											&& currentForm.rightItem.menu.type == 16)) {
										SoundManager.playSound(1, -1);
									} else if(game == null) {
										SoundManager.playSound(0, -1);
									}
								}
							} else {
								currentForm.handleKey(gameKey, action);
							}
						} else if(state == 7) {
							game.onKeyPressed(gameKey, action, rawKey);
						}
						break;
					}
				}
			}

			// Form repeat moves and state changes run under the same lock as the input callbacks,
			// so a callback cannot see a half-finished transition.
			synchronized (this) {
				if(currentForm != null) {
					currentForm.repeatMove();
				}
				switch(state) {
				// State 9 means a build was requested. It becomes 8, the new Level is created and
				// started, and its card is shown. Input pressed during the build is dropped.
				case 9:
					state = 8;
					SoundManager.stopAll();
					game = new Level(this);
					// restoreSavedLevel is read only here, when the loop builds the level. It can
					// therefore be set just after startGame, as handleCommand does.
					if(restoreSavedLevel) {
						restoreSavedLevel = false;
						loadSaveSlot(2);
					}
					game.startLevel(false, false);
					if(musicOn) {
						SoundManager.playSound(1, -1);
					}
					currentForm = createLevelCard();
					inputCount = 0;
					break;
				// Only state 7 advances the level; the menus and the level card leave it frozen.
				case 7:
					game.tick();
					break;
				}
			}

			refreshAll();
			frameCount++;
			long loopEnd = System.currentTimeMillis();

			// Play frames use Level.frameStep * 18 ms as their budget: with frameStep 3 and a 20
			// ms pass, the pause is 54 - 20 = 34 ms. A pass that overruns does not pause at all.
			if(state == 7) {
				int wait = (int)(Level.frameStep * 18 - (loopEnd - loopStart));
				if(wait > 0) {
					pause(wait);
				}
				continue;
			}

			// Menu frames aim for 1000 / frameRate ms, so 50 ms at the default 20.
			if(frameRate > 0) {
				int wait = (int)(1000 / frameRate - (loopEnd - loopStart));
				if(wait > 0) {
					pause(wait);
				}
			}
		}
	}

	/**
	 * Form type 0 gets a black screen, a highlight bar on the selected row and a marker drawn as
	 * widening vertical line pairs. The results form (11) gets a nine-tile frame. Anything else
	 * gets a plain fill with images[8] centred.
	 */
	private void drawBackground() {
		int tileIndex;
		if(this.currentForm.type == 0) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			screenGraphics.setColor(0xffc631);
			screenGraphics.fillRect(0, this.currentForm.scrollOffset
					+ this.currentForm.selected * rowHeight, 
					viewWidth, rowHeight);
			// The marker spans lineHeight / 2 lines on each side of markX, near the bottom edge.
			int y1 = viewHeight - markHalf - 3;
			int y2 = viewHeight - 3;
			screenGraphics.setColor(0xe79418);
			for(int i = 0; i < lineHeight >> 1; i++) {
				screenGraphics.drawLine(markX - i, y1, markX - i, y2 - i);
				screenGraphics.drawLine(markX + i, y1, markX + i, y2 - i);
			}
		} else if(!transitioning && this.currentForm != null 
				&& this.currentForm.type == 11) {
			screenGraphics.setColor(0x29b5ff);
			screenGraphics.fillRect(0, 0, viewWidth, viewHeight);
			int borderSize = 8;
			int innerW = viewWidth - (borderSize << 1);
			int innerH = viewHeight - (borderSize << 1);
			int tileWidth = images[120].getWidth();
			int tileHeight = images[120].getHeight();
			// Enough columns to cover innerW: with a view 220 wide, innerW is 204 and 32-pixel
			// tiles give 204 / 32 + 1 = 7 columns and a last partial width of 204 - 192 = 12.
			int xTiles = innerW / tileWidth + 1;
			int yTiles = innerH / tileHeight + 1;
			int lastColWidth = innerW - (xTiles - 1) * tileWidth;
			int lastRowHeight = innerH - (yTiles - 1) * tileHeight;
			int y = borderSize;
			for(int row = 0; row < yTiles; ++row) {
				int x = borderSize;
				for(int col = 0; col < xTiles; ++col) {
					// pick the frame tile for corner, edge or centre
					if(row == 0) {
						if(col == 0) {
							tileIndex = 7;
						} else if(col == xTiles - 1) {
							tileIndex = 1;
						} else {
							tileIndex = 0;
						}
					} else if(row == yTiles - 1) {
						if(col == 0) {
							tileIndex = 5;
						} else if(col == xTiles - 1) {
							tileIndex = 3;
						} else {
							tileIndex = 4;
						}
					} else if(col == 0) {
						tileIndex = 6;
					} else if(col == xTiles - 1) {
						tileIndex = 2;
					} else {
						tileIndex = 8;
					}
					tileIndex += 120;
					// The last column and row are pinned flush to the inner right and bottom
					// edges. In the 220 example, the last column starts at 180 and the clipped
					// column before it covers 168 to 180.
					if(col == xTiles - 1) {
						x = viewWidth - (borderSize << 1) + borderSize - tileWidth;
					}
					if(row == yTiles - 1) {
						y = viewHeight - (borderSize << 1) + borderSize - tileHeight;
					}
					boolean clipped = false;
					if(col == xTiles - 2) {
						screenGraphics.setClip(x, y, lastColWidth, tileHeight);
						clipped = true;
					}
					if(row == yTiles - 2) {
						screenGraphics.setClip(x, y, tileWidth, lastRowHeight);
						clipped = true;
					}
					screenGraphics.drawImage(images[tileIndex], x, y, 20);
					if(clipped) {
						screenGraphics.setClip(0, 0, viewWidth, viewHeight);
					}
					x += tileWidth;
				}
				y += tileHeight;
			}
		} else {
			screenGraphics.resetColor();
			screenGraphics.fillRect(0, 0, viewWidth, viewHeight);
			screenGraphics.drawImage(images[8], centerX, centerY, 3);
		}
	}

	/**
	 * Restarts music when the screen shows. Track 1 plays for the results, end and level-card
	 * forms and for forms whose back leads to the end form; track 0 plays for menus when no level
	 * exists.
	 */
	@Override
	protected final void onShow() {
		if (musicOn) {
			if (this.currentForm.type == 11 
					|| this.currentForm.type == 16 
					|| this.currentForm.type == 24 
					|| (this.currentForm.rightItem != null 
					&& this.currentForm.rightItem.menu != null 
					&& this.currentForm.rightItem.menu.type == 16)) {
				SoundManager.playSound(1, -1);
			} else if (game == null) {
				SoundManager.playSound(0, -1);
			}
		}
	}

	/**
	 * On the alert form a press does nothing; onPointerUp handles the release as a select.
	 */
	@Override
	public final synchronized void onPointerDown(int x, int y) {
		if (this.currentForm != null) {
			if (this.currentForm.type != 31) {
				this.currentForm.handlePress(x, y);
			}
		} else if (state == 7) {
			game.onPointerDown(x, y);
		}
	}

	/**
	 * Publishes the graphics context to screenGraphics and BitmapFont before drawing. Any
	 * exception is caught, leaving the frame as far as it was drawn.
	 */
	@Override
	public final void render(GraphicsContext g) {
		int x;
		int y;
		try {
			screenGraphics = g;
			BitmapFont.renderer = g;
			// During a transition, only the background and loading form are drawn, whatever the
			// state.
			if (transitioning) {
				drawBackground();
				this.loadingForm.paint(screenGraphics);
			} else {
				switch (this.state) {
				case -1:
					g.setColor(0xffffff);
					g.fillRect(0, 0, viewWidth, viewHeight);
					break;
				case 0:
					screenGraphics.setColor(0xffffff);
					screenGraphics.fillRect(0, 0, viewWidth, viewHeight);
					screenGraphics.drawImage(images[0], centerX, centerY, 3);
					break;
				case 4: {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, viewWidth, viewHeight);
					BitmapImage img = images[0];
					if (img != null) {
						screenGraphics.drawImage(img, getWidth() / 2, getHeight() / 2, 3);
					}
					break;
				}
				case 5:
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, viewWidth, viewHeight);
					break;
				case 6:
				case 8:
					drawBackground();
					if (this.currentForm != null) {
						this.currentForm.paint(screenGraphics);
					}
					break;
				case 7:
					// In play, the level draws the whole screen, including any pause overlay it
					// has.
					game.draw(screenGraphics);
				}
				// The pulse is drawn over whatever the state drew; images 1 and 2 sit 3 pixels
				// below the animated frame.
				if (showPulse) {
					// Offsets the three-image row so it is centred on centerX: widths 10, 20 and
					// 10 with centerX 120 give x = 120 - 20 + 10 = 110.
					x = centerX + (-(images[1].getWidth() 
							+ images[2].getWidth() 
							+ images[3].getWidth() >> 1) + images[1].getWidth());
					y = (images[3].getHeight() >> 1) + 9;
					screenGraphics.drawImage(images[1], x, y + 3, 10);
					screenGraphics.drawImage(images[2], x + images[3].getWidth(), y + 3, 6);
					screenGraphics.drawImage(images[3 + pulseIndex], x, y, 6);
				}
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Two switches run for each command: the first on the form's type, the second on the item's
	 * commandId. Both apply unless a branch returns early.
	 */
	public final void handleCommand(ItemMenu menu, MenuItem item) {
		switch(menu.type) {
		// A type 0 form stores its selected row as the language and ends the main loop.
		case 0:
			language = (byte)menu.selected;
			menu.releaseItems();
			this.exiting = true;
			break;
		// The question form's left key turns music on and starts track 0; the right key leaves it
		// off. Both keys carry the main form.
		case 1:
			if(item.equals(menu.leftItem)) {
				menu.releaseItems();
				GameScreen.musicOn = true;
				SoundManager.playSound(0, -1);
				musicToggle.valueIndex = 1;
			} else if(item.equals(menu.rightItem)) {
				menu.releaseItems();
				GameScreen.musicOn = false;
			}
			break;
		case 2:
			// restoreSavedLevel set after startGame still takes effect, because the level is built
			// on a later loop pass.
			if(item.matchesData(2)) {
				startGame(false);
				restoreSavedLevel = true;
			} else if(item.matchesData(1)) {
				this.returnForm = this.currentForm;
				if(hasCampaignProgress()) {
					ItemMenu alertForm = new ItemMenu(0, 0, viewWidth, viewHeight, 3);
					alertForm.addTyped((byte)2, 
							BitmapFont.wrapText(strings[69], viewWidth - 50, fontWrap));
					alertForm.leftItem = new MenuItem((byte)3, images[12]);
					alertForm.rightItem = new MenuItem((byte)3, images[13]);
					alertForm.type = 15;
					alertForm.listener = this;
					alertForm.mode = 2;
					alertForm.y += 11;
					alertForm.height -= 11;
					alertForm.layout();
					this.currentForm = alertForm;
				} else {
					startGame(true);
				}
			} else if(item.matchesData(45)) {
				this.returnForm = this.currentForm;
				ItemMenu freePlayForm = findFormByType((byte)13);
				mode = 2;
				freePlayForm.removeAllItems();
				int selected = 0;
				int lastUnlocked = 0;
				boolean firstIncomplete = true;
				int i;
				// a locked slot is listed only when it follows an unlocked one
				for(i = 0; i < slotIds.length; i++) {
					if(!(slotIds[i] >= 0 && slotStars[i] > 0) && lastUnlocked == -1) {
						continue;
					}
					MenuItem slotItem = new MenuItem((byte)0, strings[60] + " " 
							+ (lastUnlocked = (slotIds[i] >= 0 && slotStars[i] > 0 ? i + 1 : lastUnlocked + 1)));
					slotItem.valueIndex = (byte)i;
					freePlayForm.addItem(slotItem);
					if(firstIncomplete && slotStars[i] == 1) {
						selected = freePlayForm.items.size() - 1;
						firstIncomplete = false;
					}
					if(slotIds[i] >= 0 && slotStars[i] > 0) {
						lastUnlocked = (byte)(i + 1);
					} else {
						lastUnlocked = -1;
					}
				}
				freePlayForm.layout();
				freePlayForm.selected = selected;
				this.currentForm = freePlayForm;
			} else if(item.matchesData(22)) {
				this.returnForm = this.currentForm;
				this.currentForm = createSlotMenu(false);
			} else if(item.matchesData(4)) {
				this.currentForm = 
						createTextForm(this.currentForm, (byte)3);
			} else if(item.matchesData(5)) {
				this.currentForm = 
						createTextForm(findFormByType((byte)2), 
								(byte)4);
			} else if(item.matchesData(3)) {
				this.returnForm = this.currentForm;
				ItemMenu settingsForm = findFormByType((byte)6);
				settingsForm.layout();
				this.currentForm = settingsForm;
			}
			break;
		case 5:
			if(item.matchesData(11)) {
				this.game.messageVisible = true;
				this.currentForm = null;
				this.state = 7;
				if(musicOn) {
					SoundManager.playSound(1, -1);
				}
			} else if(item.matchesData(47)) {
				this.currentForm = createLevelCard();
			} else if(item.matchesData(4)) {
				this.currentForm = 
						createTextForm(this.currentForm, (byte)3);
			} else if(item.matchesData(3)) {
				this.returnForm = this.currentForm;
				ItemMenu settingsForm = findFormByType((byte)6);
				settingsForm.layout();
				this.currentForm = settingsForm;
			} else if(item.isSelectable() 
					&& item.matchesData(35)) {
				this.game.restartLevel(true);
				this.game.startPlay();
				this.currentForm = null;
				this.state = 7;
				if(musicOn) {
					SoundManager.playSound(1, -1);
				}
			}
			break;
		// Cancel writes the settings to slot 0 under the transition screen, then returns to the
		// form that opened settings. Any other key cycles the selected item and applies the new
		// value through handleItemChange.
		case 6:
			if(item.equals(cancelItem)) {
				transitioning = true;
				refreshAll();
				this.saveState(0);
				transitioning = false;
				this.currentForm = this.returnForm;
			} else {
				MenuItem selected = (MenuItem)menu.items.elementAt(menu.selected);
				selected.cycleValue(14);
				this.handleItemChange(selected, selected.valueIndex);
			}
			break;
		case 11: {
			// The best score is updated before the pass check, so a new best is recorded even on a
			// failed level.
			boolean newBest = this.game.updateBestScore();
			// On a pass, the campaign shows the end menu with a next-level item. Free play shows
			// the slot list after a new best, or otherwise the end menu without next level.
			if(canAdvance()) {
				this.levelPassed = true;
				switch(mode) {
				case 1:
					showEndMenu(true);
					break;
				case 2:
					if(newBest) {
						this.currentForm = 
								createSlotMenu(true);
						if(musicOn) {
							SoundManager.playSound(0, -1);
						}
					} else {
						showEndMenu(false);
					}
					break;
				}
			} else {
				this.levelPassed = false;
				switch(mode) {
				case 1:
				case 2:
					// On a failure, the left key opens the end menu, offering next level only in
					// the campaign and only when no retry was requested.
					if(item.equals(menu.leftItem)) {
						if(game.retryRequested) {
							showEndMenu(false);
							break;
						}
						showEndMenu(mode == 1);
						// Returning here skips the state change, the delay, the input flush and
						// the item.commandId handling below.
						return;
					}
					break;
				}
			}
			// After results, the screen returns to menu state and, after a 100 ms sleep, drops
			// keys queued meanwhile.
			state = 6;
			try {
				Thread.sleep(100L);
			} catch(InterruptedException e) {
			}
			inputCount = 0;
			break;
		}
		case 13:
			// Free play starts the chosen slot's level with no replay data through the normal
			// build path.
			if(item.equals(menu.leftItem)) {
				selectedSlot = ((MenuItem)menu.items.elementAt(menu.selected)).valueIndex;
				selectedLevel = slotIds[this.selectedSlot];
				Level.replayData = null;
				requestLevelBuild();
			} else if(item.equals(menu.rightItem)) {
				currentForm = returnForm;
			}
			break;
		case 15:
			if(item.equals(menu.rightItem)) {
				menu.releaseItems();
				this.currentForm = this.returnForm;
			} else {
				menu.releaseItems();
				startGame(true);
			}
			break;
		// Next level discards the current level and lets startGame pick the first unplayed slot.
		// Replay restarts the level with true and starts play; retry restarts it with false.
		case 16:
			if(item.matchesData(49)) {
				this.game.clearLevel(false);
				this.game = null;
				startGame(false);
			} else if(item.matchesData(35)) {
				this.game.restartLevel(true);
				this.game.startPlay();
				this.currentForm = null;
				this.state = 7;
				if(musicOn) {
					SoundManager.playSound(1, -1);
				}
			} else if(item.matchesData(50)) {
				this.game.restartLevel(false);
				this.currentForm = null;
				this.state = 7;
				if(musicOn) {
					SoundManager.playSound(1, -1);
				}
			} else if(item.matchesData(28)) {
			}
			break;
		case 17:
			this.currentForm = this.returnForm;
			break;
		case 18:
			if(item.equals(menu.rightItem)) {
				this.currentForm = this.returnForm;
			}
			break;
		case 20:
			startGame(false);
			break;
		// After everything is cleared, flags and best scores are reset and saved in slot 1, and
		// the main menu returns.
		case 21:
			transitioning = true;
			refreshAll();
			introDone = false;
			resetSlots(false);
			saveState(1);
			transitioning = false;
			this.currentForm = findFormByType((byte)2);
			if(musicOn) {
				SoundManager.playSound(0, -1);
			}
			break;
		case 24:
			if(item.equals(menu.leftItem)) {
				this.state = 7;
				this.currentForm = null;
				this.game.messageVisible = true;
				if(musicOn) {
					SoundManager.playSound(1, -1);
				}
			}
			break;
		}
		// Confirmation buttons carry a command id set by the caller: 1 exits the app, 3 leaves the
		// level, 5 restarts it, and 6 or 7 resume play.
		switch(item.commandId) {
		case 1:
			// Command 1 ends the loop; run then stops sound and finishes the app.
			if(this.game != null) {
				game.resumeIfReady();
			}
			System.out.println("EXITING APPLICATION");
			this.exiting = true;
			break;
		// Command 3 discards the level, so game is null when the main menu shows.
		case 3:
			this.game.resumeIfReady();
			this.game.clearLevel(false);
			this.game = null;
			SoundManager.stopAll();
			if(musicOn) {
				SoundManager.playSound(0, -1);
			}
			break;
		// requestLevelBuild sets state 9, but the following state 8 cancels that build. The
		// existing level drops its saved state, restarts, and shows its card.
		case 5:
			ScriptRunner.finishAll();
			requestLevelBuild();
			state = 8;
			game.clearSavedState();
			game.restartLevel(false);
			if(musicOn) {
				SoundManager.playSound(1, -1);
			}
			this.currentForm = createLevelCard();
			break;
		case 6:
		case 7:
			switch(item.commandId) {
			case 6:
				this.game.restartLevel(false);
				this.currentForm = null;
				this.state = 7;
				if(musicOn) {
					SoundManager.playSound(1, -1);
				}
				return;
			case 7:
				this.currentForm = null;
				this.state = 7;
				// Command 7 resumes play and sets the level's nextMode to 2.
				this.game.nextMode = 2;
				if(musicOn) {
					SoundManager.playSound(1, -1);
				}
			default:
				return;
			}
		}
	}

	/**
	 * Each check compares the item by identity with the settings items that buildMainMenu created,
	 * so a stale item matches none of them.
	 */
	public final void handleItemChange(MenuItem item, int index) {
		if(item.equals(musicToggle)) {
			boolean wasOn = musicOn;
			musicOn = !musicOn;
			if(musicOn) {
				// Sound mode 1 plays track 2 once instead of looping track 0.
				if(SoundManager.mode == 1) {
					SoundManager.playSound(2, 1);
				} else {
					SoundManager.playSound(0, -1);
				}
			} else if(wasOn) {
				SoundManager.stopAll();
			}
		}

		if(item.equals(soundModeSelect)) {
			SoundManager.mode = (byte)index;
			if(musicOn) {
				if(SoundManager.mode == 0 || SoundManager.mode == 2) {
					SoundManager.playSound(0, -1);
				} else {
					SoundManager.stopAll();
				}
			}
		}

		if(item.equals(vibrationToggle)) {
			// Index 0 means off; turning it on gives a 70 ms vibration as feedback.
			vibrationOn = index != 0;
			if(vibrationOn) {
				Main.vibrate(70);
			} else {
				Main.vibrate(0);
			}
		}

		// Switching language reloads the font only when the old or new table id is 10 or 11. It
		// then reloads strings and rebuilds every form, and restores the current and return forms
		// by type and selected row. returnForm must already be set, as opening settings does.
		if(item.equals(langSelect)) {
			byte oldLang = language;
			language = (byte)index;
			// buildMainMenu creates a new music toggle, so its displayed value is copied back
			// afterwards.
			byte musicValue = musicToggle.valueIndex;
			transitioning = true;
			refreshAll();
			byte newTableId = langOrder[language];
			byte oldTableId = langOrder[oldLang];
			if(newTableId != 10 && newTableId != 11 
					&& oldTableId != 10 && oldTableId != 11) {
			} else {
				BitmapFont.loadFont(newTableId);
			}

			loadStrings();
			int curSel = currentForm.selected;
			int backSel = returnForm.selected;
			forms.removeAllElements();

			buildMainMenu();

			this.currentForm = findFormByType(currentForm.type);
			this.currentForm.selected = curSel;
			this.currentForm.ensureSelectedVisible();
			this.returnForm = findFormByType(this.returnForm.type);
			this.returnForm.selected = backSel;
			returnForm.ensureSelectedVisible();
			transitioning = false;
			this.musicToggle.valueIndex = musicValue;
		}
	}

	/**
	 * Always enters campaign mode and requests a build before choosing the level. A new game keeps
	 * slot ids, stars and scores, clears flags and best scores, and uses level 0.
	 */
	public final void startGame(boolean newGame) {
		mode = 1;
		requestLevelBuild();
		Level.replayData = null;
		if(!newGame) {
			int slot = 0;
			boolean allCleared = true;
			// Continues at the first slot that has a level id and is still flagged 0.
			for(; slot < slotIds.length; slot++) {
				if(slotIds[slot] >= 0 && slotFlags[slot] == 0) {
					this.selectedSlot = slot;
					allCleared = false;
					break;
				}
			}
			// With no unplayed slot left, state 6 overrides the 9 set by requestLevelBuild, so no
			// level is built.
			if(allCleared) {
				ItemMenu clearedForm = 
						new ItemMenu(0, 0, viewWidth, viewHeight, 3);
				clearedForm.addTyped((byte)2, 
						BitmapFont.wrapText(strings[65], viewWidth - 50, fontWrap));
				clearedForm.leftItem = new MenuItem((byte)3, images[12]);
				clearedForm.type = 21;
				clearedForm.mode = 2;
				clearedForm.listener = this;
				clearedForm.y += 11;
				clearedForm.height -= 11;
				clearedForm.layout();
				this.currentForm = clearedForm;
				state = 6;
			} else {
				selectedLevel = slotIds[this.selectedSlot];
			}
		} else {
			resetSlots(false);
			selectedLevel = 0;
			this.newGameStarted = true;
		}
	}

	/**
	 * Hiding during play clears the level's pan input and opens the pause menu; in menus it only
	 * stops music.
	 */
	@Override
	protected final void onHide() {
		if (state == 7) {
			game.clearPanInputs();
			showPauseMenu();
		} else if (musicOn) {
			SoundManager.stopAll();
		}
	}

	/**
	 * Code entry starts with '#' (game key 18). Each later key appends its game key minus 8, so
	 * '5' adds 5 and '#' adds 10. '*' (19) compares the collected digits and ends entry. Every key
	 * is also recorded for the loop, code or not.
	 */
	@Override
	public final synchronized void onKeyPressed(int keyCode) {
		int gameKey = keyCodeToGame(keyCode);
		// '#' starts a code entry, digits are collected and '*' ends it
		if(gameKey == 19 && this.codeMode) {
			String buffer = this.codeBuffer.toString();
			if(buffer.equals("28453")) {
				cheatOn = !cheatOn;
			} else if(buffer.equals("946")) {
				if(this.game != null) {
					codeUsed = true;
					if(this.selectedSlot == 2 && this.mode != 2) {
						ScriptRunner.start(16);
						this.game.pendingScript = 16;
					} else {
						this.game.finishLevel();
					}
				}
			} else if(buffer.equals("865625")
					&& this.currentForm != null && this.currentForm.type == 3) {
				for(int s = 0; s < slotStars.length; s++) {
					slotStars[s] = 1;
				}
				saveState(1);
			}
			this.codeMode = false;
			this.codeBuffer.setLength(0);
		} else if(this.codeMode) {
			this.codeBuffer.append(gameKey - 8);
		} else if(gameKey != 18 || this.codeMode) {
		} else {
			this.codeMode = true;
		}
		recordKey(true, keyCode);
	}

	/**
	 * During play, a release in the top-right 20 by 20 corner ends the level, as the matching code
	 * does. On the alert form, a release sends key code -5, which keyToAction turns into the
	 * select action that dismisses the alert.
	 */
	@Override
	public final synchronized void onPointerUp(int x, int y) {
		if(x >= viewWidth - 20 && y <= 20 && this.state == 7) {
			codeUsed = true;
			if(this.selectedSlot == 2 && this.mode != 2) {
				ScriptRunner.start(16);
				this.game.pendingScript = 16;
			} else {
				this.game.finishLevel();
			}
		} else if(this.currentForm != null) {
			if(this.currentForm.type == 31) {
				this.keyPressed(-5);
			} else {
				this.currentForm.handleRelease(x, y);
			}
		} else if(state == 7) {
			game.onPointerUp(x, y);
		}
	}

	/**
	 * Rebuilds the end form's items on each call; offerNextLevel adds the next-level entry first.
	 * Quitting asks for confirmation and carries command 3.
	 */
	public final void showEndMenu(boolean offerNextLevel) {
		this.currentForm = findFormByType((byte)16);
		this.currentForm.removeAllItems();
		if(offerNextLevel) {
			this.currentForm.addItem(new MenuItem(49));
		}
		this.currentForm.addItem(new MenuItem(50));
		this.currentForm.addItem(new MenuItem(35));
		MenuItem quitItem = new MenuItem(28);
		quitItem.menu = 
				createConfirmForm(viewWidth, viewHeight, 15, 
						findFormByType((byte)2), this.currentForm);
		quitItem.menu.leftItem.commandId = 3;
		this.currentForm.addItem(quitItem);
		this.currentForm.layout();
		this.state = 6;
	}

	@Override
	public final synchronized void onKeyReleased(int keyCode) {
		recordKey(false, keyCode);
	}

	@Override
	public final synchronized void onPointerDrag(int x, int y) {
		if(this.currentForm != null) {
			if(this.currentForm.type != 31) {
				this.currentForm.scrollBy(y);
			}
		} else if(state == 7) {
			game.onPointerDrag(x, y);
		}
	}

	/**
	 * Builds the bytes first and writes nothing if that fails. The first save adds the record and
	 * later saves overwrite it.
	 */
	public final void saveState(int index) {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1500);
			DataOutputStream data = new DataOutputStream(byteStream);
			// Slot 0 layout: language, a zero byte, sound mode, then the vibrationOn flag.
			// loadSaveSlot reads and discards the second byte.
			if(index == 0) {
				data.writeByte(language);
				data.writeByte(0);
				data.writeByte(SoundManager.mode);
				data.writeBoolean(vibrationOn);
			} else if(index == 3) {
				for(int i = 0; i < LevelEntity.seenTypes.length; i++) {
					data.writeBoolean(LevelEntity.seenTypes[i]);
				}
			} else if(index == 1) {
				// Slot 1 layout: selected slot, freePlay, slot count, then 11 bytes per slot, then
				// introDone. For 36 slots that is 3 + 396 + 1 = 400 bytes, inside the 1500-byte
				// buffer loadSaveSlot reads into.
				data.writeByte(this.selectedSlot);
				data.writeBoolean(freePlay);
				data.writeByte(slotIds.length);
				for(int i = 0; i < slotFlags.length; i++) {
					data.writeByte(slotIds[i]);
					data.writeByte(slotFlags[i]);
					data.writeInt(slotBest[i]);
					data.writeByte(slotStars[i]);
					data.writeInt(slotScores[i]);
				}
				data.writeBoolean(introDone);
			} else if(index == 2) {
				this.game.writeSavedState(data);
			}
			data.close();
			byteStream.close();
			bytes = byteStream.toByteArray();
		} catch(Exception e) {
		}
		if(bytes != null) {
			try {
				RecordStore rs = RecordStore.open(storeNames[index]);
				if(rs.getNumRecords() == 0) {
					rs.addRecord(bytes, bytes.length);
				} else {
					rs.setRecord(bytes, bytes.length);
				}
				rs.close();
			} catch(Exception e) {
			}
		}
	}

	/**
	 * When the state is already 8, the loading form is assumed to be showing and is not set again.
	 */
	public final void requestLevelBuild() {
		if(this.state == 8) {
		} else {
			this.currentForm = this.loadingForm;
			this.state = 8;
			refreshAll();
		}
		// Always ends in state 9 so that the next loop pass builds the level. The loading form is
		// shown and repainted only if the state was not already 8.
		state = 9;
	}

	/**
	 * Opens the pause form, stops all sound and sets state 6, so runLoop stops ticking the level.
	 */
	public final void showPauseMenu() {
		this.currentForm = findFormByType((byte)5);
		for(int i = 0; i < this.currentForm.items.size(); i++) {
			if(((MenuItem)this.currentForm.items.elementAt(i)).commandId == 8) {
				// The replay item (command id 8) is enabled only when a saved level state exists and the
				// level is not replaying. Action 4 is sent to the form when it is disabled while
				// selected.
				boolean canSkip = Level.replayData != null && !this.game.replaying;
				((MenuItem)this.currentForm.items.elementAt(i)).setSelectable(canSkip);
				if(!canSkip && this.currentForm.selected == i) {
					this.currentForm.handleKey(0, 4);
				}
				break;
			}
		}
		this.state = 6;
		SoundManager.stopAll();
	}

	/**
	 * Does nothing until buildMainMenu has added the main form; afterwards it finds the free-play
	 * item by command id 9.
	 */
	public final void refreshFreePlay() {
		System.out.println("updateFree");
		ItemMenu mainForm = findFormByType((byte)2);
		if(mainForm == null) {
		} else {
			for(int i = 0; i < mainForm.items.size(); i++) {
				if(((MenuItem)mainForm.items.elementAt(i)).commandId == 9) {
					((MenuItem)mainForm.items.elementAt(i)).setSelectable(freePlay);
					break;
				}
			}
		}
	}

	/**
	 * Each level minimum above 0 is a requirement on actor 0, and every one must hold. For
	 * example, minScore 500 with a score of 420 fails. A goal level also needs the actor's done
	 * flag.
	 */
	public final boolean canAdvance() {
		boolean pass;
		if(codeUsed) {
			pass = true;
		} else {
			pass = this.game.minImpactPoints <= 0 || this.game.actors[0].impactPoints >= this.game.minImpactPoints;
			if(this.game.minPickupPoints > 0 && this.game.actors[0].pickupPoints < this.game.minPickupPoints) {
				pass = false;
			}
			if(this.game.minGustPenalty > 0 && this.game.actors[0].gustPenalty < this.game.minGustPenalty) {
				pass = false;
			}
			if(this.game.minSpins > 0 && this.game.actors[0].spinCount < this.game.minSpins) {
				pass = false;
			}
			if(this.game.minImpacts > 0 && this.game.actors[0].impactCount < this.game.minImpacts) {
				pass = false;
			}
			if(this.game.minTumbles > 0 && this.game.actors[0].tumbleCount < this.game.minTumbles) {
				pass = false;
			}
			if(this.game.minDistanceMilestones > 0 && this.game.actors[0].distanceMilestone < this.game.minDistanceMilestones) {
				pass = false;
			}
			if(this.game.minTimeMilestones > 0 && this.game.actors[0].timeMilestone < this.game.minTimeMilestones) {
				pass = false;
			}
			if(this.game.minScore > 0 && this.game.actors[0].score() < this.game.minScore) {
				pass = false;
			}
			if(this.game.hasGoal && !this.game.actors[0].done) {
				pass = false;
			}
		}
		return pass;
	}

	/**
	 * Fills the results form with actor 0's points and counters, split lines and white separators,
	 * then a final score. The campaign adds a total.
	 */
	public final void showStats() {
		this.currentForm = findFormByType((byte)11);
		this.currentForm.removeAllItems();
		int width = viewWidth - 50;
		MenuItem titleItem = new MenuItem((byte)1, strings[58]);
		titleItem.font = fontLabel;
		this.currentForm.addItem(titleItem);
		MenuItem line = new MenuItem((byte)6, 
				Integer.valueOf("ffffff", 16));
		line.width = width;
		this.currentForm.addItem(line);
		this.currentForm.addItem(createLabelItem(129, 
				game.actors[0].impactPoints + "", width));
		this.currentForm.addItem(createLabelItem(130, 
				game.actors[0].pickupPoints + "", width));
		this.currentForm.addItem(createLabelItem(131, 
				game.actors[0].gustPenalty + "", width));
		line = new MenuItem((byte)6, 
				Integer.valueOf("ffffff", 16));
		line.width = width;
		this.currentForm.addItem(line);
		this.currentForm.addItem(createSplitTextItem(
				strings[51] + ":|" + game.actors[0].spinCount, 
				width, Integer.MAX_VALUE, fontValue));
		this.currentForm.addItem(createSplitTextItem(
				strings[52] + ":|" + game.actors[0].impactCount, width, 
				Integer.MAX_VALUE, fontValue));
		this.currentForm.addItem(createSplitTextItem(
				strings[53] + ":|" + game.actors[0].tumbleCount, width, 
				Integer.MAX_VALUE, fontValue));
		this.currentForm.addItem(createSplitTextItem(
				strings[54] + ":|" + game.actors[0].distanceMilestone, 
				width, Integer.MAX_VALUE, fontValue));
		this.currentForm.addItem(createSplitTextItem(
				strings[55] + ":|" + game.actors[0].timeMilestone, width, 
				Integer.MAX_VALUE, fontValue));
		line = new MenuItem((byte)6, 
				Integer.valueOf("ffffff", 16));
		line.width = width;
		this.currentForm.addItem(line);
		this.currentForm.addItem(createSplitTextItem(
				strings[59] + ":|" + game.actors[0].score(), 
				width, Integer.MAX_VALUE, fontValue));
		// The campaign total sums every slot's best, using the current score for the selected slot
		// when it beats that best: bests 100, 200 and 50 with slot 1 scoring 260 give 410.
		if (this.mode == 1) {
			int total = 0;
			for (int i = 0; i < slotBest.length; i++) {
				if (i == this.selectedSlot 
						&& game.actors[0].score() > slotBest[i]) {
					total += game.actors[0].score();
				} else {
					total += slotBest[i];
				}
			}
			this.currentForm.addItem(createSplitTextItem(
					strings[57] + ":|" + total, width, 
					Integer.MAX_VALUE, fontStat));
		}
		this.currentForm.scrollOffset = 0;
		this.currentForm.layout();
		state = 6;
	}

	@Override
	public void run() {
		// Switches to fullscreen, pauses 250 ms, then reads the view size that every layout uses.
		setFullscreen();
		pause(250);
		viewWidth = getWidth();
		viewHeight = getHeight();
		centerX = viewWidth / 2;
		quarterX = viewWidth / 4;
		centerY = viewHeight / 2;
		quarterY = viewHeight / 4;
		instance = this;
		String lang = Locale.getDefault()
				.getLanguage().toLowerCase();
		// Maps the device locale to a language table id; locales not listed give 0.
		int langId = lang.equals("de") ? 2 
				: (lang.equals("fr") ? 3 
				: (lang.equals("es") ? 5 
				: (lang.equals("it") ? 4 
				: (lang.equals("ru") ? 11 
				: (lang.equals("el") ? 10 
				: (lang.equals("pl") ? 8 : (lang.equals("pt") ? 6 : (lang.equals("cs") ? 1 : 0))))))));

		DataInputStream data = 
				new DataInputStream(Main.loadResource("/li"));
		try {
			this.langCount = data.readByte();
			this.langOrder = new byte[this.langCount];
			readFully(data, this.langOrder);
			data.close();
		} catch(Exception e) {
		}
		int matchedLang = -1;
		int defaultLang = -1;
		// Finds the locale's table in langOrder and, as a fallback, the position of table 0. With
		// langOrder {0, 3, 2} and a French locale, the result is index 1.
		for(int i = 0; i < this.langCount; i++) {
			if(this.langOrder[i] == langId) {
				matchedLang = i;
			}
			if(this.langOrder[i] == 0) {
				defaultLang = i;
			}
		}
		int chosenLang = matchedLang == -1 ? defaultLang : matchedLang;
		// The locale picks the language on the first launch only; later the choice saved in slot 0
		// is kept, and loadResources loads its strings and font.
		if(!hasRecord(0)) {
			language = (byte)chosenLang;
		} else {
			loadSaveSlot(0);
		}
		this.exiting = false;
		loadResources();
		// The logo image is no longer drawn once loading ends, so its slot is released before
		// collection.
		images[0] = null;
		System.gc();
		this.state = 6;
		// The first form asks a yes/no question whose answer sets musicOn in handleCommand; both
		// answers continue to the main menu.
		ItemMenu questionForm = new ItemMenu(0, 0, viewWidth, viewHeight, 3);
		questionForm.addItem(new MenuItem(7));
		questionForm.leftItem = new MenuItem((byte)3, images[12]);
		questionForm.rightItem = new MenuItem((byte)3, images[13]);
		ItemMenu mainForm = findFormByType((byte)2);
		questionForm.leftItem.menu = mainForm;
		questionForm.rightItem.menu = mainForm;
		questionForm.type = 1;
		questionForm.listener = this;
		questionForm.y += 11;
		questionForm.height -= 11;
		questionForm.layout();
		this.currentForm = questionForm;
		// Blocks until exiting is set, then stops sound and closes the app.
		runLoop();
		SoundManager.stopAll();
		MainActivity.finishApp();
	}

}
