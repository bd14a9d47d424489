/*
 * Walks the campaign through the running activity, sending keys and touches through GameHost's
 * steps and reading the game's static state to tell when each stage has been reached. Every wait
 * goes through waitFor and pass, so the program's threads run in real time while the test polls.
 * Forms are told apart by formType and menu items by the string index they show. Saved progress is
 * read back from the record stores field by field in order. Records are cleared before each test
 * and the game loop is ended after it, because both outlive a launch in the JVM.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.mellenia.android.crash_test_dummies_lp.CanvasSurfaceView;
import com.mellenia.android.crash_test_dummies_lp.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

/**
 * The campaign's jobs through MainActivity: New game and the intro, playing a level, the results
 * and the after-level dialog, Continue, the pause menu, replay and the cheat codes. Each test
 * starts with no saved records.
 */
public class CampaignJobsTest extends GameJobs {

    /** Job 1: New game, the warning when progress is partial, the intro, the first level's card. */
    @Test
    public void newGameRunsTheIntroThenTheFirstCardAndWarnsOncePartlyPlayed() throws Exception {
        toMainMenu();
        assertTrue("no Continue without progress", item(0).matchesData(1));
        // The first item is selected when the menu opens; without progress that is New game.
        steps("key DPAD_CENTER");
        awaitCard(0, 20000);
        steps("key SOFT_LEFT");
        // The intro plays and ends by itself; the first campaign level's card follows.
        assertTrue(waitFor(() -> GameScreen.instance.state == 7, 10000));
        // Given 40 s because the intro plays in real time before this card comes.
        awaitCard(36, 40000);
        // The card is for level 36 but the slot is 0: slot numbers and level ids differ.
        assertEquals(0, GameScreen.instance.selectedSlot);
        assertTrue(formShows("\"" + GameScreen.levelNames[0] + "\""));
        assertTrue(formShows(GameScreen.getText(47)));
        assertTrue(GameScreen.introDone);

        // Back to the menu (pause, quit level, yes): Continue now leads it.
        quitToMainMenu();
        assertTrue(item(0).matchesData(2));

        // New game asks first; No returns to the menu, yes starts the intro again.
        choose(1);
        awaitForm(15, 10000);
        steps("key SOFT_RIGHT");
        awaitForm(2, 10000);
        steps("key DPAD_CENTER");
        awaitForm(15, 10000);
        steps("key SOFT_LEFT");
        awaitCard(0, 20000);
    }

    /**
     * Jobs 2 and 3: setup moves the crane within its bounds and changes the rope, a tap on it
     * fires, the dummy falls and scores, the run ends by itself; then the results, the dialog and
     * the saved progress.
     */
    @Test
    public void aLevelIsPlayedScoredAndRecordedThroughResultsAndDialog() throws Exception {
        toFirstLevelSetup();
        Level level = level();
        Vec2 crane = level.entities[level.heroIndex].getPosition();
        // First holds left until the crane reaches its left bound.
        hold(KeyEvent.KEYCODE_DPAD_LEFT, () -> crane.x <= level.boundsEdges[0]);
        long second = System.currentTimeMillis() + 1000;
        // Then holds a further second, to show the crane stays at the bound instead of passing it.
        hold(KeyEvent.KEYCODE_DPAD_LEFT, () -> System.currentTimeMillis() > second);
        assertEquals("held at its bound", level.boundsEdges[0], crane.x);
        // Converts world units to screen pixels relative to the camera, the coordinates that
        // touches use.
        int focusY = Level.toScreen(crane.y) - level.cameraY;
        int focusX = Level.toScreen(crane.x) - level.cameraX;
        // The finger goes down 60 px right of the crane at its height and stays until the crane is
        // 32768 world units, 32 px at 1024 per pixel, past its bound.
        drag(focusX + 60, focusY, focusX + 90, () -> crane.x > level.boundsEdges[0] + 32768);
        int draggedX = crane.x;
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, () -> crane.x > draggedX + 32768);
        int rope = level.tether.getLength();
        hold(KeyEvent.KEYCODE_DPAD_DOWN, () -> level.tether.getLength() > rope + 10240);

        // The dummy is drawn with its outlines: the torso (a 12 x 20 px box in the data) fills
        // its spot.
        Vec2 root = level.actors[0].parts[6].getPosition();
        // Gives the program time to post frames showing the new arrangement.
        steps("wait 300");
        // The scanned area is 32 by 32 pixels around the torso root, 1024 in all, of which at
        // least 120 must have this colour.
        assertTrue(pixelsOf(0xFFE0B000, Level.toScreen(root.x) - level.cameraX,
                Level.toScreen(root.y) - level.cameraY, 16) >= 120);

        // A tap over the crane fires: the rope lets go and the dummy falls free.
        int dropY = root.y;
        steps("tap " + (Level.toScreen(crane.x) - level.cameraX) + " " + (Level.toScreen(crane.y) - level.cameraY));
        assertTrue(waitFor(() -> level.isRunning() && level.actors[0].state == 4, 10000));
        // The root must end up 32 px (32768 world units) below where it hung.
        assertTrue(waitFor(() -> root.y > dropY + 32768, 10000));
        assertTrue(waitFor(() -> level.actors[0].score() > 0, 10000));
        runToEndMessage(level);
        assertEquals(3, level.messageType);
        int score = level.actors[0].score();
        steps("wait 100");
        // The wait step's report is what moves the host's pending notes into recorded.
        assertTrue(recorded.contains("vibrate 50 ms"));

        // Results, then the dialog with Next level.
        steps("key DPAD_CENTER");
        awaitForm(11, 10000);
        assertTrue(formShows(String.valueOf(score)));
        assertTrue(formShows(GameScreen.getText(57)));
        steps("key SOFT_LEFT");
        awaitForm(16, 10000);
        // Expected items of the dialog, in order, by the string index each shows.
        int[] dialog = {49, 50, 35, 28};
        assertEquals(dialog.length, form().items.size());
        for (int i = 0; i < dialog.length; i++) {
            assertTrue(item(i).matchesData(dialog[i]));
        }
        assertEquals(1, GameScreen.slotFlags[0]);
        assertEquals(1, GameScreen.slotStars[0]);
        assertEquals(score, GameScreen.slotBest[0]);
        assertEquals(score, GameScreen.slotScores[0]);
        // The record reads as a byte and a boolean, then a count byte (36 here), then per slot a
        // byte, a flag byte, an int, a star byte and an int; the first slot's leading byte is 36
        // too.
        DataInputStream saved = record("CTD_SLOT_GAME_STATUS");
        saved.readByte();
        saved.readBoolean();
        assertEquals(36, saved.readByte());
        assertEquals(36, saved.readByte());
        assertEquals(1, saved.readByte());
        assertEquals(score, saved.readInt());
        assertEquals(1, saved.readByte());
        assertEquals(score, saved.readInt());

        // Quit asks first (No stays); Next level shows the next slot's card.
        choose(28);
        // Quit first brings up a form of type -1; SOFT_RIGHT there returns to the dialog.
        awaitForm(-1, 10000);
        steps("key SOFT_RIGHT");
        awaitForm(16, 10000);
        choose(49);
        awaitCard(1, 20000);
        assertEquals(1, GameScreen.instance.selectedSlot);
    }

    /**
     * Job 4: after quitting a launched level, Continue plays the first uncleared level from the
     * arrangement saved at the launch; with every level cleared it shows the all-cleared screen,
     * which resets the campaign.
     */
    @Test
    public void continueBringsBackTheLaunchArrangementAndResetsWhenAllCleared() throws Exception {
        toFirstLevelSetup();
        Level level = level();
        Vec2 crane = level.entities[level.heroIndex].getPosition();
        int startX = crane.x;
        // 65536 world units, 64 px at 1024 per pixel, so the arrangement clearly differs from the
        // level's start.
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, () -> crane.x > startX + 65536);
        int startRope = level.tether.getLength();
        hold(KeyEvent.KEYCODE_DPAD_DOWN, () -> level.tether.getLength() > startRope + 10240);
        // Read back after both moves; these are the values Continue must bring back.
        int craneX = level.entities[level.heroIndex].getPosition().x;
        int rope = level.tether.getLength();
        // Key 5 launches the run, and the arrangement at this launch is the one Continue is
        // checked against.
        steps("key 5");
        assertTrue(waitFor(() -> level.isRunning(), 10000));
        steps("wait 500 key BACK");
        awaitForm(5, 10000);
        // In the pause menu, SOFT_RIGHT then SOFT_LEFT quits the level and confirms it, as in
        // quitToMainMenu.
        steps("key SOFT_RIGHT key SOFT_LEFT");
        awaitForm(2, 10000);
        DataInputStream slot2 = record("CTD_SLOT_LEVEL_STATUS");
        assertEquals(36, slot2.readByte());

        assertTrue(item(0).matchesData(2));
        steps("key DPAD_CENTER");
        // Continue opens the first uncleared level, which is still level 36 after the quit.
        awaitCard(36, 20000);
        Level again = level();
        assertEquals(craneX, again.entities[again.heroIndex].getPosition().x);
        assertEquals(rope, again.tether.getLength());

        // Every level cleared (set here: clearing 36 levels takes minutes): Continue shows the
        // all-cleared screen, whose OK resets and saves the campaign.
        quitToMainMenu();
        // Writes the flags straight into the game's static state; the next Continue reads them
        // from there.
        for (int i = 0; i < GameScreen.slotFlags.length; i++) {
            GameScreen.slotFlags[i] = 1;
        }
        steps("key DPAD_CENTER");
        awaitForm(21, 10000);
        steps("key SOFT_LEFT");
        awaitForm(2, 10000);
        assertFalse(GameScreen.introDone);
        DataInputStream saved = record("CTD_SLOT_GAME_STATUS");
        saved.readByte();
        saved.readBoolean();
        int count = saved.readByte();
        // After the reset every slot's flag byte is back to 0; the other fields are skipped.
        for (int i = 0; i < count; i++) {
            saved.readByte();
            assertEquals(0, saved.readByte());
            saved.readInt();
            saved.readByte();
            saved.readInt();
        }
        assertFalse(saved.readBoolean());
    }

    /** Job 5: the pause menu and each of its items. */
    @Test
    public void pauseMenuResumesShowsInfoSettingsHelpRestartsQuitsAndExits() throws Exception {
        toFirstLevelSetup();
        Level level = level();
        Vec2 crane = level.entities[level.heroIndex].getPosition();
        int startX = crane.x;

        steps("key BACK");
        awaitForm(5, 10000);
        // The third item, the replay, cannot be chosen before any run has been played.
        assertFalse("no recording yet", item(2).isSelectable());
        // The first item resumes play: play state with no form shown.
        steps("key DPAD_CENTER");
        assertTrue(waitFor(() -> GameScreen.instance.state == 7 && form() == null, 10000));

        // SOFT_LEFT during play opens the same pause menu as BACK does.
        steps("key SOFT_LEFT");
        awaitForm(5, 10000);
        choose(47);
        awaitForm(24, 10000);
        steps("key SOFT_LEFT");
        assertTrue(waitFor(() -> GameScreen.instance.state == 7 && form() == null, 10000));

        // Losing window focus during play opens the pause menu by itself.
        steps("focus off");
        awaitForm(5, 10000);
        steps("focus on");
        choose(3);
        awaitForm(6, 10000);
        steps("key SOFT_RIGHT");
        awaitForm(5, 10000);
        choose(4);
        awaitForm(3, 10000);
        steps("key SOFT_RIGHT");
        awaitForm(5, 10000);

        choose(11);
        closeMessages();
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, () -> crane.x > startX + 32768);
        // Restart asks first, then shows the card and the level from its start.
        steps("key BACK");
        awaitForm(5, 10000);
        choose(34);
        awaitForm(-1, 10000);
        steps("key SOFT_LEFT");
        awaitForm(24, 10000);
        steps("key SOFT_LEFT");
        assertTrue(waitFor(() -> GameScreen.instance.state == 7, 10000));
        Level restarted = level();
        // Restart puts the crane back at the start x it had before it was moved.
        assertEquals(startX, restarted.entities[restarted.heroIndex].getPosition().x);

        // Quit level asks first (No returns); Exit asks, then ends the app.
        steps("focus off focus on");
        awaitForm(5, 10000);
        choose(28);
        awaitForm(-1, 10000);
        steps("key SOFT_RIGHT");
        awaitForm(5, 10000);
        choose(6);
        awaitForm(-1, 10000);
        steps("key SOFT_LEFT");
        // Exit's yes finishes the activity instead of returning to a menu.
        assertTrue(waitFor(() -> controller.get().isFinishing(), 10000));
    }

    /**
     * Job 6: the last run plays again, with the same score, from the dialog and from the pause
     * menu; its hits vibrate only while vibration is on.
     */
    @Test
    public void replayPlaysTheLastRunAgainFromTheDialogAndThePauseMenu() throws Exception {
        toFirstLevelSetup();
        Level level = level();
        steps("key DPAD_CENTER");
        runToEndMessage(level);
        int score = level.actors[0].score();
        // Finishing a run leaves its recording in Level.replayData, which the replay items play
        // back.
        assertNotNull(Level.replayData);
        steps("key DPAD_CENTER");
        awaitForm(11, 10000);
        steps("key SOFT_LEFT");
        awaitForm(16, 10000);

        choose(35);
        assertTrue(waitFor(() -> GameScreen.instance.state == 7 && level.replaying, 10000));
        // The replay ends by itself and goes on to the results with the same score.
        awaitForm(11, 40000);
        assertEquals(score, level.actors[0].score());
        steps("wait 100");
        // The replayed hits vibrate, as the original run's did.
        assertTrue(recorded.contains("vibrate 50 ms"));
        steps("key SOFT_LEFT");
        awaitForm(16, 10000);

        // Try again: setup from the launch's arrangement; the pause menu offers the replay.
        choose(50);
        // Try again goes back to setup (mode 1) and not into a replay.
        assertTrue(waitFor(() -> GameScreen.instance.state == 7 && level.mode == 1, 10000));
        assertFalse(level.replaying);
        steps("key BACK");
        awaitForm(5, 10000);
        // Once a run has been recorded, the replay item in the pause menu can be chosen.
        assertTrue(item(2).isSelectable());

        // With vibration switched off in the settings, the same hits no longer vibrate.
        choose(3);
        awaitForm(6, 10000);
        // Moves to the second settings item and switches it, which turns vibration off.
        steps("key DPAD_DOWN key DPAD_CENTER");
        assertFalse(GameScreen.vibrationOn);
        steps("key SOFT_RIGHT");
        awaitForm(5, 10000);
        // Notes up to this point came from earlier runs; only those after mark are checked.
        int mark = recorded.size();
        choose(35);
        assertTrue(waitFor(() -> GameScreen.instance.state == 7 && level.replaying && level.isRunning(), 10000));
        awaitForm(11, 40000);
        assertEquals(score, level.actors[0].score());
        steps("wait 100");
        // The replay still reaches the same score, but none of the notes after mark are
        // vibrations.
        assertFalse(recorded.subList(mark, recorded.size()).contains("vibrate 50 ms"));
    }

    /** Job 7: #946* and the top-right corner pass a level; #865625* on Help unlocks every level. */
    @Test
    public void cheatCodesAndTheCornerTapPassLevelsAndUnlockEveryLevel() throws Exception {
        toFirstLevelSetup();
        Level level = level();
        // The code is typed as single key steps, each a press and release 100 ms apart.
        steps("key POUND key 9 key 4 key 6 key STAR");
        // The level jumps to its end (mode 9) without any run being played.
        assertTrue(waitFor(() -> level.mode == 9, 10000));
        assertEquals(3, level.messageType);
        steps("key DPAD_CENTER");
        awaitForm(11, 10000);
        steps("key SOFT_LEFT");
        awaitForm(16, 10000);
        assertTrue(item(0).matchesData(49));
        assertEquals(1, GameScreen.slotFlags[0]);

        choose(49);
        awaitCard(1, 20000);
        steps("key SOFT_LEFT");
        assertTrue(waitFor(() -> GameScreen.instance.state == 7 && level().mode == 1, 10000));
        Level next = level();
        // The tap lands 8 px in from both the right edge and the top of the view.
        steps("tap " + (GameScreen.viewWidth - 8) + " 8");
        assertTrue(waitFor(() -> next.mode == 9, 10000));
        assertEquals(3, next.messageType);
        steps("key DPAD_CENTER");
        awaitForm(11, 10000);
        steps("key SOFT_LEFT");
        awaitForm(16, 10000);
        assertEquals(1, GameScreen.slotFlags[1]);

        choose(28);
        awaitForm(-1, 10000);
        steps("key SOFT_LEFT");
        awaitForm(2, 10000);
        // A later slot still reads -1 before the code is entered.
        assertEquals(-1, GameScreen.slotStars[5]);
        choose(4);
        awaitForm(3, 10000);
        steps("key POUND key 8 key 6 key 5 key 6 key 2 key 5 key STAR");
        // The last slot's stars reach 1 once the code takes effect.
        assertTrue(waitFor(() -> GameScreen.slotStars[35] == 1, 10000));
        DataInputStream saved = record("CTD_SLOT_GAME_STATUS");
        saved.readByte();
        saved.readBoolean();
        int count = saved.readByte();
        // Every slot's star byte is saved as 1.
        for (int i = 0; i < count; i++) {
            saved.readByte();
            saved.readByte();
            saved.readInt();
            assertEquals(1, saved.readByte());
            saved.readInt();
        }
    }

    /**
     * Job 8: the first level's texts, a script of four messages, fit the panel in the font they
     * are drawn with, even a wider large font; with two passes the script shows them twice. Text
     * wraps keeping a word wider than the width whole; a captioned image is as wide as both.
     */
    @Test
    public void levelTextsFitTheirPanelAndAScriptRunsEachPass() throws Exception {
        toMainMenu();
        // The width allowed is only that of "Unb", yet "Unbreakable" is kept whole on its own line
        // instead of being broken.
        String[] wrapped = BitmapFont.wrapText("Unbreakable word", BitmapFont.measureWidth(GameScreen.fontWrap, "Unb"),
                GameScreen.fontWrap);
        assertArrayEquals(new String[] {"Unbreakable", "word"}, wrapped);
        MenuItem label = new MenuItem((byte) 5, GameScreen.images[129]);
        label.setSecondaryData("42");
        // The captioned item's width is the image's width plus the width of its caption in the
        // item's font.
        assertEquals(GameScreen.images[129].getWidth() + BitmapFont.measureWidth(label.font, "42"), label.width);

        // A large font wider than the small one, and script 1 (the four texts) with two passes.
        Field spacing = BitmapFont.class.getDeclaredField("spacing");
        spacing.setAccessible(true);
        BitmapFont large = BitmapFont.fontSets[GameScreen.fontText];
        // Widens the large font's spacing by 3 through reflection, so the fit check in
        // closeMessages is made with a font wider than the small one.
        spacing.setByte(large, (byte) (spacing.getByte(large) + 3));
        Field passLimit = ScriptRunner.class.getDeclaredField("passLimit");
        passLimit.setAccessible(true);
        passLimit.setByte(ScriptRunner.scripts[1], (byte) 2);
        steps("key DPAD_CENTER");
        awaitCard(0, 20000);
        steps("key SOFT_LEFT");
        awaitCard(36, 40000);
        steps("key SOFT_LEFT");
        // Four messages shown in each of two passes gives 8.
        assertEquals(8, closeMessages());
    }

    // ---------------------------------------------------------------- fixture

    /** Each test starts with no saved records (the stores outlive a launch in this JVM). */
    @Before
    public void clearRecords() throws Exception {
        clearRecordStores();
    }

    /** Ends this launch's game loop, as Exit does, so it takes no keys of a later test. */
    @After
    public void endLaunch() throws Exception {
        endGameLoop();
    }

    // ---------------------------------------------------------------- helpers


    private static MenuItem item(int index) {
        return (MenuItem) form().items.elementAt(index);
    }

    /** Waits for a form of the type, then lets it settle: keys within 100 ms of some switches drop. */
    private static void awaitForm(int type, long maxMillis) {
        // The message names both the expected and the actual form type, so a failure shows where
        // the flow went.
        assertTrue("form " + type + ", not " + formType(), waitFor(() -> formType() == type, maxMillis));
        pass(300);
    }

    /** Waits for the card of the level (its name and goal, before play), then lets it settle. */
    private static void awaitCard(int levelId, long maxMillis) {
        // Both must hold: form 24 is shown and the selected level is the expected one, since cards
        // for different levels use the same form.
        assertTrue("card of level " + levelId, waitFor(() -> formType() == 24 && GameScreen.selectedLevel == levelId, maxMillis));
        pass(300);
    }

    /** Whether an item of the current form shows the text (a label's text or a value). */
    private static boolean formShows(String text) {
        for (int i = 0; i < form().items.size(); i++) {
            Object data = item(i).data;
            if (data instanceof String && ((String) data).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Moves down the current form to the item showing strings[text] and selects it. */
    private void choose(int text) throws Exception {
        // At most 12 moves down; a target item still not reached then fails the assertion below.
        // An item three below the selection takes three DPAD_DOWN steps.
        for (int i = 0; i < 12 && !item(form().selected).matchesData(text); i++) {
            steps("key DPAD_DOWN");
        }
        assertTrue(item(form().selected).matchesData(text));
        steps("key DPAD_CENTER");
    }

    /** Pixels of the colour in the shown frame within r of (x, y). */
    private int pixelsOf(int colour, int x, int y, int r) {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        CanvasSurfaceView surface = Shadow.extract(content.getChildAt(0));
        Bitmap frame = surface.copyShown();
        int count = 0;
        // Bounds are clamped to the frame and are half-open, so the scan covers a 2r by 2r square,
        // fewer pixels near an edge.
        for (int j = Math.max(0, y - r); j < Math.min(frame.getHeight(), y + r); j++) {
            for (int i = Math.max(0, x - r); i < Math.min(frame.getWidth(), x + r); i++) {
                if (frame.getPixel(i, j) == colour) {
                    count++;
                }
            }
        }
        return count;
    }

    private static DataInputStream record(String name) throws Exception {
        RecordStore store = RecordStore.open(name);
        // Any part of the 1500 bytes the record does not fill stays zero, so reads past its end
        // give zeros instead of an end-of-file error.
        byte[] buffer = new byte[1500];
        store.readRecord(buffer);
        store.close();
        return new DataInputStream(new ByteArrayInputStream(buffer));
    }

    /** Launches, answers the sound question with yes and waits for the main menu. */
    private void toMainMenu() throws Exception {
        // The empty step line only launches, and only on the first call.
        steps("");
        awaitForm(1, 20000);
        steps("key SOFT_LEFT");
        awaitForm(2, 10000);
    }

    /** From a level card: OK, then the pause menu's Quit level and yes, back at the main menu. */
    private void quitToMainMenu() throws Exception {
        steps("key SOFT_LEFT");
        // SOFT_LEFT on the card starts play (state 7) before the pause menu is brought up.
        assertTrue(waitFor(() -> GameScreen.instance.state == 7, 10000));
        steps("focus off focus on");
        awaitForm(5, 10000);
        steps("key SOFT_RIGHT key SOFT_LEFT");
        awaitForm(2, 10000);
    }

    /** New game, the intro, the first level's card, its tutorial: the crane waits for the player. */
    private void toFirstLevelSetup() throws Exception {
        toMainMenu();
        steps("key DPAD_CENTER");
        awaitCard(0, 20000);
        steps("key SOFT_LEFT");
        awaitCard(36, 40000);
        steps("key SOFT_LEFT");
        closeMessages();
    }

    /**
     * Waits for play, then closes the level's messages, each line fitting the panel in its font,
     * until setup waits for the player; returns how many there were.
     */
    private int closeMessages() throws Exception {
        assertTrue(waitFor(() -> GameScreen.instance.state == 7, 10000));
        int count = 0;
        // All messages together must close within 30 s of real time.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Level level = level();
            // Mode 7 means a message panel is shown; each of its lines is checked against the
            // panel's width before it is closed.
            if (level.mode == 7) {
                ItemMenu panel = level.panel;
                for (Object line : panel.items) {
                    MenuItem item = (MenuItem) line;
                    assertTrue((String) item.data, BitmapFont.measureWidth(item.font, (String) item.data) <= panel.width);
                }
                count++;
                steps("key DPAD_CENTER");
                // Waits for this panel to go, either by leaving mode 7 or by being replaced, so
                // the same message is not counted twice.
                assertTrue(waitFor(() -> level.mode != 7 || level.panel != panel, 10000));
            } else if (level.mode == 1 && level.nextMode == 1 && level.pendingScript == -1
                    && !ScriptRunner.anyRunning()) {
                return count;
            }
            pass(50);
        }
        throw new AssertionError("the level's messages did not end");
    }

    /**
     * Waits for the run's end message, closing the one-time note on the idle bar that the first
     * level shows in a new game.
     */
    private void runToEndMessage(Level level) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (level.mode != 9 && System.currentTimeMillis() < end) {
            if (level.mode == 7) {
                // Mode 7 here is a note shown during the run; closing it lets the run go on to its
                // end.
                steps("key DPAD_CENTER");
                assertTrue(waitFor(() -> level.mode != 7, 10000));
            }
            pass(50);
        }
        assertEquals(9, level.mode);
    }

    /**
     * A finger put down on the panel at (x, y), kept there until the condition holds (asserted
     * within 20 s), then moved to (toX, y) and lifted.
     */
    private void drag(int x, int y, int toX, BooleanSupplier until) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        // The move and lift are sent even when the wait times out, so no finger stays down for
        // later steps; the result is asserted last.
        boolean held = waitFor(until, 20000);
        touch(MotionEvent.ACTION_MOVE, toX, y, down);
        touch(MotionEvent.ACTION_UP, toX, y, down);
        pass(200);
        assertTrue("dragged", held);
    }

    private void touch(int action, int x, int y, long down) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        content.getChildAt(0).dispatchTouchEvent(event);
        event.recycle();
        // Gives the panel 20 ms to handle each event before the next one is sent.
        pass(20);
    }

    /**
     * Holds a key down through MainActivity until the condition holds, asserting it does within
     * 20 s.
     */
    private void hold(int keyCode, BooleanSupplier until) {
        MainActivity activity = controller.get();
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        boolean held = waitFor(until, 20000);
        // The key is always released before the assertion, so a failed wait does not leave it held
        // for later steps.
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        pass(200);
        assertTrue("held " + KeyEvent.keyCodeToString(keyCode), held);
    }
}
