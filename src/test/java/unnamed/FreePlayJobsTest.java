/*
 * Drives the game through simulated keys and taps (steps) and polling waits (waitFor), checking
 * the game's static state at each stage. It checks that free play opens only after the campaign
 * clears slot 2, that a free-play run leaves campaign progress unchanged, and that the edit modes
 * add, move, remove and remember pieces. Each private helper takes the UI from one known form or
 * mode to the next and asserts that it arrived, so the tests chain them in a fixed order: start,
 * campaignToFreePlay, then quitLevel, choose or playFree.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The free-play jobs as a user plays them: unlocking free play and its level list, playing a
 * level in free play, and editing a level's pieces (Level modes 3 to 6).
 */
public class FreePlayJobsTest extends GameJobs {

    /**
     * Each test starts as a fresh install: the tests of this class share one process, whose
     * record stores and seen kinds would otherwise carry over from the test before.
     */
    @Before
    public void freshInstall() throws Exception {
        clearRecordStores();
        Arrays.fill(LevelEntity.seenTypes, false);
    }

    /** Ends the game loop of the test's last launch, so it does not run on into the next test. */
    @After
    public void endLaunch() throws Exception {
        assertTrue(endGameLoop());
    }

    /** The level's own mode, once the level is being played (state 7) and no switch is pending. */
    private static int mode() {
        // -100 matches no mode any wait asks for, so a wait for a mode holds off until state 7 is
        // reached and the pending switch has settled.
        Level level = GameScreen.instance.state == 7 ? level() : null;
        return level == null || level.nextMode != level.mode ? -100 : level.mode;
    }

    private static int indexOf(ItemMenu form, int data) {
        for (int i = 0; i < form.items.size(); i++) {
            if (((MenuItem) form.items.elementAt(i)).matchesData(data)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean selectable(ItemMenu form, int data) {
        // Precondition: the id must be on the form, since an index of -1 is passed straight to
        // elementAt.
        return ((MenuItem) form.items.elementAt(indexOf(form, data))).isSelectable();
    }

    /** Moves the cursor of the current form down to the item of that text id and chooses it. */
    private void choose(int data) throws Exception {
        // Keys queued while a form is being switched in may be dropped; a short wait first.
        steps("wait 300");
        ItemMenu form = form();
        int index = indexOf(form, data);
        assertTrue(index >= 0);
        // Each press must move the cursor within 3 s before the next is sent; the loop stops after
        // as many presses as the form has items.
        for (int i = 0; i < form.items.size() && form.selected != index; i++) {
            int before = form.selected;
            steps("key DPAD_DOWN");
            assertTrue(waitFor(() -> form.selected != before, 3000));
        }
        steps("key DPAD_CENTER");
    }

    /** Opening question No, then the main menu. */
    private ItemMenu start() throws Exception {
        steps("");
        assertTrue(waitFor(() -> formType() == 1, 20000));
        steps("key SOFT_RIGHT");
        assertTrue(waitFor(() -> formType() == 2, 5000));
        return form();
    }

    /** #865625* on Help, then back to the main menu. */
    private void unlockCode(ItemMenu main) throws Exception {
        choose(4);
        assertTrue(waitFor(() -> formType() == 3, 3000));
        // The code goes one key per step; the 200 ms wait separates its last key from BACK, which
        // must leave Help and restore the same main menu object.
        steps("key POUND key 8 key 6 key 5 key 6 key 2 key 5 key STAR wait 200 key BACK");
        assertTrue(waitFor(() -> form() == main, 3000));
    }

    /** New game: the intro (level 0) is ended by the right soft key; then slot 0's card. */
    private void newGame() throws Exception {
        choose(1);
        // The card after the intro has selectedLevel 36 while the slot is 0, so level ids and slot
        // numbers differ.
        assertTrue(waitFor(() -> formType() == 24 && GameScreen.selectedLevel == 0, 10000));
        steps("key SOFT_LEFT");
        assertTrue(waitFor(() -> mode() == 2, 10000));
        steps("key SOFT_RIGHT");
        assertTrue(waitFor(() -> formType() == 24 && GameScreen.selectedLevel == 36, 10000));
    }

    /** The level card's OK; the tutorial's messages (slot 0) are skipped with the right soft key. */
    private void setup() throws Exception {
        steps("key SOFT_LEFT");
        // Either mode is accepted because mode 7 (the tutorial text) appears only in slot 0;
        // SOFT_RIGHT then moves on to mode 1.
        assertTrue(waitFor(() -> mode() == 1 || mode() == 7, 10000));
        if (mode() == 7) {
            steps("key SOFT_RIGHT");
            assertTrue(waitFor(() -> mode() == 1, 5000));
        }
    }

    /** The end message's OK, then the results' OK. */
    private void results() throws Exception {
        // Mode 9 is the end message; 30 s leaves the run time to end by itself.
        assertTrue(waitFor(() -> mode() == 9 || mode() == 7, 30000));
        if (mode() == 7) {
            // Slot 0's tutorial shows one more text during its first run; fire closes it.
            steps("key DPAD_CENTER");
            assertTrue(waitFor(() -> mode() == 9, 30000));
        }
        steps("key DPAD_CENTER");
        assertTrue(waitFor(() -> formType() == 11, 5000));
        steps("key SOFT_LEFT");
    }

    /**
     * The campaign from a new game: slots 0, 1 and 2 won with the "946" code; clearing slot 2
     * first plays its closing script, then opens free play. Returns at slot 2's dialog.
     */
    private void campaignToFreePlay() throws Exception {
        newGame();
        for (int slot = 0; slot < 3; slot++) {
            setup();
            // Sent at mode 1, before any run; slot 2 then stops at mode 7 for its closing script,
            // which fire dismisses before the results.
            steps("key POUND key 9 key 4 key 6 key STAR");
            if (slot == 2) {
                assertTrue(waitFor(() -> mode() == 7, 5000));
                steps("key DPAD_CENTER");
            }
            results();
            assertTrue(waitFor(() -> formType() == 16, 5000));
            // Slots 0 and 1 must leave free play shut; item 49 then leads to the next slot's card,
            // and the loop ends with slot 2's dialog open.
            if (slot < 2) {
                assertFalse(GameScreen.freePlay);
                choose(49);
                int next = slot + 1;
                assertTrue(waitFor(() -> formType() == 24 && GameScreen.instance.selectedSlot == next, 10000));
            }
        }
        assertTrue(GameScreen.freePlay);
    }

    /** The dialog's "Quit level", confirmed; returns the main menu. */
    private ItemMenu quitLevel() throws Exception {
        choose(28);
        // Form type -1 is the confirmation, and SOFT_LEFT accepts it, returning to the main menu.
        assertTrue(waitFor(() -> formType() == -1, 3000));
        steps("key SOFT_LEFT");
        assertTrue(waitFor(() -> formType() == 2, 5000));
        return form();
    }

    /**
     * Job 1: the unlock code on Help unlocks every level but leaves free play shut; free play
     * opens once the campaign clears slot 2, its list then holding every level.
     */
    @Test
    public void freePlayOpensByCampaignNotByCodeAndListsLevels() throws Exception {
        ItemMenu main = start();
        assertFalse(GameScreen.freePlay);
        unlockCode(main);
        // The code marks the last of the 36 slots, index 35, yet free play stays shut and item 45
        // cannot be selected.
        assertEquals(1, GameScreen.slotStars[35]);
        assertFalse(GameScreen.freePlay);
        assertFalse(selectable(main, 45));

        campaignToFreePlay();
        ItemMenu menu = quitLevel();
        assertTrue(selectable(menu, 45));
        choose(45);
        assertTrue(waitFor(() -> formType() == 13, 3000));
        // With the code's unlocks, the list holds all 36 levels; without the code, the next test
        // finds only 4.
        assertEquals(36, form().items.size());
    }

    /** Opens the free-play list and chooses the level of that slot; returns at its setup. */
    private void playFree(int slot) throws Exception {
        choose(45);
        assertTrue(waitFor(() -> formType() == 13, 3000));
        ItemMenu list = form();
        steps("wait 300");
        // The same cursor walk as choose, capped at 36 presses, the largest list size.
        for (int i = 0; i < 36 && list.selected != slot; i++) {
            int before = list.selected;
            steps("key DPAD_DOWN");
            assertTrue(waitFor(() -> list.selected != before, 3000));
        }
        steps("key DPAD_CENTER");
        assertTrue(waitFor(() -> formType() == 24 && GameScreen.instance.selectedSlot == slot, 10000));
        // This is the game instance's mode at the card, not the Level mode read by mode().
        assertEquals(2, GameScreen.instance.mode);
        setup();
    }

    /** Job 2: a level played in free play; a new best opens the high scores, else the dialog. */
    @Test
    public void freePlayLevelPlaysWithoutTouchingTheCampaign() throws Exception {
        start();
        campaignToFreePlay();
        ItemMenu menu = quitLevel();
        // Copies are taken before any free-play run, so the assertArrayEquals calls below catch
        // any write to campaign progress.
        byte[] flags = GameScreen.slotFlags.clone();
        int[] best = GameScreen.slotBest.clone();

        // The list: the three cleared (unlocked) levels and the next locked one.
        choose(45);
        assertTrue(waitFor(() -> formType() == 13, 3000));
        assertEquals(4, form().items.size());
        // The locked fourth entry, slot index 3, is labelled with strings[60] followed by " 4".
        assertEquals(GameScreen.strings[60] + " 4", ((MenuItem) form().items.elementAt(3)).data);
        steps("key SOFT_RIGHT");
        assertTrue(waitFor(() -> form() == menu, 3000));

        playFree(1);
        // From mode 1, fire starts the run (mode 2), and results then waits for it to end with no
        // further input.
        steps("key DPAD_CENTER");
        assertTrue(waitFor(() -> mode() == 2, 5000));
        results();
        int score = level().actors[0].score();
        assertTrue(score > 0);
        // A new best: the high-score list, on this level's line, with the score.
        assertTrue(waitFor(() -> formType() == 18, 5000));
        // Item 1 is this level's line, and slotScores[1] now holds the first run's score as the
        // best.
        assertEquals(1, form().selected);
        assertEquals(score, GameScreen.slotScores[1]);
        assertTrue(((String) ((MenuItem) form().items.elementAt(1)).data).endsWith(" " + score));
        // The campaign's progress is untouched: nothing more cleared, no campaign score.
        assertArrayEquals(flags, GameScreen.slotFlags);
        assertArrayEquals(best, GameScreen.slotBest);
        steps("wait 300 key SOFT_RIGHT");
        assertTrue(waitFor(() -> formType() == 2, 3000));

        // The same level again, won at once by a tap in the top-right corner and so scoring 0: no
        // new best, so the after-level dialog, without "Next level".
        playFree(1);
        // A score of 0 does not beat the stored best, so slotScores[1] keeps the first score; item
        // 49 being absent shows that no next level is offered in free play.
        steps("tap 315 5");
        results();
        assertTrue(waitFor(() -> formType() == 16, 5000));
        assertEquals(-1, indexOf(form(), 49));
        assertEquals(score, GameScreen.slotScores[1]);
        assertArrayEquals(flags, GameScreen.slotFlags);
    }

    /** Moves the bar's cursor (left) to the slot of that item code, then fires. */
    private void pick(int code) throws Exception {
        Level level = level();
        // Column 0 of the menuIndex row holds the item code; the loop makes at most 10 left
        // presses, each waiting for menuIndex to change.
        for (int i = 0; i < 10 && Level.menuItems[level.menuIndex][0] != code; i++) {
            int before = level.menuIndex;
            steps("key DPAD_LEFT");
            assertTrue(waitFor(() -> level.menuIndex != before, 3000));
        }
        steps("key DPAD_CENTER");
    }

    /** Moves the held piece with that key until it touches nothing (phase 3 cannot be placed). */
    private void moveClear(String key, LevelEntity piece) throws Exception {
        steps("key " + key + " key " + key);
        // After the first two presses, each further press gets 300 ms for the phase to leave 3,
        // with up to 20 more presses before the assertion fails.
        for (int i = 0; i < 20 && !waitFor(() -> piece.getPhase() != 3, 300); i++) {
            steps("key " + key);
        }
        assertNotEquals(3, piece.getPhase());
    }

    private static int pieces() {
        Level level = level();
        int count = 0;
        for (int i = 0; i < level.entityCount; i++) {
            // Counts kind-1 entities, the box kind offered by spawnList row {1, 3, 0}.
            if (level.entities[i].getKind() == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Job 3: the item bar, adding, moving, selecting and removing pieces, panning, a run with the
     * placed piece, and the kinds met remembered across a relaunch.
     */
    @Test
    public void editingPlacesPiecesAndSeenKindsSurviveARelaunch() throws Exception {
        start();
        assertFalse(LevelEntity.seenTypes[1]);
        campaignToFreePlay();
        choose(49);
        assertTrue(waitFor(() -> formType() == 24 && GameScreen.instance.selectedSlot == 3, 10000));
        setup();
        Level level = level();
        // the level's own box is there before any is placed
        int own = pieces();

        // The right soft key opens the item bar: the spawn list's 3 boxes (kind 1), a separator,
        // select (enabled: the level's own box can be selected), free look and back.
        steps("key SOFT_RIGHT");
        assertTrue(waitFor(() -> mode() == 3, 3000));
        assertEquals(1, level.spawnListSize);
        assertArrayEquals(new int[] {1, 3, 0}, level.spawnList[0]);
        // Code -2 is the box entry, later chosen with pick(-2).
        assertEquals(-2, Level.menuItems[0][0]);
        assertEquals(0, Level.menuItems[2][2]);

        // Add a box: it appears at the view's centre, selected, to be moved (mode 4).
        pick(-2);
        assertTrue(waitFor(() -> mode() == 4, 3000));
        assertEquals(own + 1, pieces());
        assertEquals(2, level.spawnList[0][1]);
        LevelEntity first = level.entities[level.selectedIndex];
        int x = first.getPosition().x;
        moveClear("DPAD_LEFT", first);
        assertTrue(first.getPosition().x < x);
        // Fire places it: the edit bar (mode 5) of move, next, remove and back.
        steps("key DPAD_CENTER");
        assertTrue(waitFor(() -> mode() == 5, 3000));

        // A second box, moved right and placed; "next" selects the first again, "remove" returns
        // it to the bar.
        pick(4);
        assertTrue(waitFor(() -> mode() == 3, 3000));
        pick(-2);
        assertTrue(waitFor(() -> mode() == 4 && pieces() == own + 2, 3000));
        LevelEntity second = level.entities[level.selectedIndex];
        moveClear("DPAD_RIGHT", second);
        steps("key DPAD_CENTER");
        assertTrue(waitFor(() -> mode() == 5, 3000));
        pick(1);
        // The first "next" may land on the level's own box, so a second one is sent.
        if (!waitFor(() -> level.entities[level.selectedIndex] == first, 3000)) {
            // the level's own box may come between the two
            pick(1);
        }
        assertTrue(waitFor(() -> level.entities[level.selectedIndex] == first, 3000));
        pick(0);
        assertTrue(waitFor(() -> pieces() == own + 1, 3000));
        assertEquals(2, level.spawnList[0][1]);
        // Removing the first box leaves the second one selected.
        assertTrue(level.entities[level.selectedIndex] == second);

        // Free look (mode 6) pans the camera; fire returns to the bar, "back" to the setup.
        pick(4);
        assertTrue(waitFor(() -> mode() == 3, 3000));
        pick(6);
        assertTrue(waitFor(() -> mode() == 6, 3000));
        int cameraX = level.cameraX;
        steps("key DPAD_LEFT key DPAD_LEFT");
        assertTrue(waitFor(() -> level.cameraX < cameraX, 3000));
        steps("key DPAD_CENTER");
        assertTrue(waitFor(() -> mode() == 3, 3000));
        pick(5);
        assertTrue(waitFor(() -> mode() == 1, 3000));

        // The run plays with the placed box, which falls.
        int y = second.getPosition().y;
        steps("key DPAD_CENTER");
        assertTrue(waitFor(() -> mode() == 2, 5000));
        // The box must fall more than 10240 units below its placed y within 5 s, and the count
        // check shows no box was lost.
        assertTrue(waitFor(() -> second.getPosition().y > y + 10240, 5000));
        assertEquals(own + 1, pieces());
        results();
        assertTrue(waitFor(() -> formType() == 16, 5000));

        // The box's kind, met in the campaign, is remembered in CTD_SLOT_FREEPLAY_ITEMS.
        assertTrue(LevelEntity.seenTypes[1]);
        // One byte per entity kind, matching the 41 kinds, and byte 1 holds the box kind's flag.
        byte[] record = new byte[41];
        RecordStore store = RecordStore.open("CTD_SLOT_FREEPLAY_ITEMS");
        store.readRecord(record);
        store.close();
        assertEquals(1, record[1]);

        // Quit, exit, start again: in free play the bar now offers the seen kind's 9 boxes.
        quitLevel();
        steps("wait 300 key BACK wait 300 key SOFT_LEFT");
        // BACK leaves the dialog and SOFT_LEFT exits; the wait confirms that the game thread has
        // ended before the relaunch.
        assertTrue(waitFor(() -> !GameScreen.gameThread.isAlive(), 5000));
        // On a device the exit ends the process; here the seen kinds are cleared by hand, so
        // only the saved record can bring them back.
        Arrays.fill(LevelEntity.seenTypes, false);
        steps("relaunch");
        assertTrue(waitFor(() -> formType() == 1, 20000));
        // Read before the menu appears, so the relaunch itself must have restored the flag from
        // the saved record.
        assertTrue(LevelEntity.seenTypes[1]);
        steps("key SOFT_RIGHT");
        assertTrue(waitFor(() -> formType() == 2, 5000));
        playFree(3);
        steps("key SOFT_RIGHT");
        assertTrue(waitFor(() -> mode() == 3, 3000));
        // With the kind seen, the bar now offers 9 boxes instead of the 3 a fresh install gets.
        assertArrayEquals(new int[] {1, 9, 0}, level().spawnList[0]);
    }
}
