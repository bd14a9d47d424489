/*
 * Plays the menus end to end through GameHost's steps, checking each job against forms, static
 * game state, recorded notes and the saved stores. The methods run in name order, so the menu walk
 * that ends in Exit and writes the backup file comes before the relaunch test. Each step waits on
 * the game thread with waitFor. The helpers turn a form into text, match notes as whole strings,
 * and read one record of a named store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.annotation.Config;

/**
 * The menu jobs as a user plays them: the opening question, the main menu, Help, About, high
 * scores, settings, exit, and what a relaunch brings back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends GameJobs {

    /**
     * Each item's data is followed by a space, so callers collapse whitespace and trim before
     * comparing.
     */
    private static String text(ItemMenu form) {
        StringBuilder text = new StringBuilder();
        for (Object item : form.items) {
            text.append(((MenuItem) item).data).append(' ');
        }
        return text.toString();
    }

    private boolean noted(String pattern) {
        // String.matches needs the whole note to match, hence the '.*' tails in the callers'
        // patterns.
        return recorded.stream().anyMatch(note -> note.matches(pattern));
    }

    private static byte[] record(String store) throws Exception {
        // The record is read into 16 bytes, more than the callers' bytes 2 and 3 need.
        byte[] buffer = new byte[16];
        RecordStore rs = RecordStore.open(store);
        rs.readRecord(buffer);
        rs.close();
        return buffer;
    }

    /** Opening question Yes, main menu keys/taps, high scores, Help, About and its code, exit. */
    @Test
    @Config(qualifiers = "w240dp-h250dp")
    public void menusHelpAboutHighScoresAndExit() throws Exception {
        steps("");
        assertTrue(waitFor(() -> formType() == 1, 20000));
        steps("key SOFT_LEFT");
        // SOFT_LEFT answers Yes: the main menu comes up with track 0 playing.
        assertTrue(waitFor(() -> formType() == 2 && SoundManager.currentMidi == 0, 5000));
        assertTrue(GameScreen.musicOn);
        steps("wait 100");
        assertTrue(noted("music player \\d+: start .*"));
        // Losing the window's focus hides the screen and stops the music; regaining it restarts it.
        steps("focus off");
        assertTrue(waitFor(() -> SoundManager.currentMidi == -1, 3000));
        steps("focus on");
        assertTrue(waitFor(() -> SoundManager.currentMidi == 0, 3000));

        // Items: New game, Free play (locked, skipped), High scores, Settings, Help, About, Exit.
        ItemMenu main = form();
        // From 0, '8' skips the locked item 1 to 2, down goes to 3, '2' and up return through 2 to
        // 0, and up from 0 wraps to Exit at 6.
        assertEquals(0, main.selected);
        steps("key 8");
        assertTrue(waitFor(() -> main.selected == 2, 3000));
        steps("key DPAD_DOWN");
        assertTrue(waitFor(() -> main.selected == 3, 3000));
        steps("key 2 key DPAD_UP");
        assertTrue(waitFor(() -> main.selected == 0, 3000));
        steps("key DPAD_UP");
        assertTrue(waitFor(() -> main.selected == 6, 3000));

        // A tap on "High scores" opens the list of 36 levels; a drag scrolls it; Back returns.
        steps("tap 120 106");
        assertTrue(waitFor(() -> formType() == 18, 3000));
        assertEquals(36, form().items.size());
        // The first row ends with the first slot's score.
        assertTrue(((String) ((MenuItem) form().items.elementAt(0)).data)
                .endsWith(" " + GameScreen.slotScores[0]));
        steps("drag 120 200 120 60");
        assertTrue(waitFor(() -> form().selected > 0, 3000));
        steps("key BACK");
        assertTrue(waitFor(() -> form() == main, 3000));

        // Help by keys ('5' selects); the text is taller than this screen and a drag scrolls it.
        steps("key DPAD_DOWN key DPAD_DOWN key 5");
        assertTrue(waitFor(() -> formType() == 3, 3000));
        // '|' marks in helpText and all whitespace are collapsed, so the check ignores how the
        // text is split into items.
        assertEquals(GameScreen.helpText.replaceAll("[|\\s]+", " ").trim(),
                text(form()).replaceAll("\\s+", " ").trim());
        steps("drag 120 200 120 60");
        // A negative scrollOffset shows the drag moved the text up.
        assertTrue(waitFor(() -> form().scrollOffset < 0, 3000));
        steps("key BACK");
        assertTrue(waitFor(() -> form() == main, 3000));

        // About shows the version from app.properties; #28453* adds the build signature.
        steps("tap 120 183");
        assertTrue(waitFor(() -> formType() == 4, 3000));
        assertTrue(text(form()).contains(MidletRuntime.getAppProperty("MIDlet-Version")));
        int lines = form().items.size();
        steps("key POUND key 2 key 8 key 4 key 5 key 3 key STAR");
        assertTrue(waitFor(() -> GameScreen.cheatOn, 3000));
        // The signature only shows once About is built again, so it is left and reopened.
        steps("key SOFT_RIGHT");
        assertTrue(waitFor(() -> form() == main, 3000));
        steps("key DPAD_CENTER");
        assertTrue(waitFor(() -> formType() == 4, 3000));
        assertTrue(form().items.size() > lines);
        steps("key BACK");
        assertTrue(waitFor(() -> form() == main, 3000));

        // Back or the right soft key asks to exit; No returns; Yes ends the activity, and its
        // destruction saves the stores to the backup file.
        steps("key BACK");
        assertTrue(waitFor(() -> formType() == -1, 3000));
        steps("key SOFT_RIGHT");
        assertTrue(waitFor(() -> form() == main, 3000));
        // The second ask gets Yes after a 300 ms wait; the loop then ends and the activity
        // finishes.
        steps("key SOFT_RIGHT wait 300 key SOFT_LEFT");
        assertTrue(waitFor(() -> !GameScreen.gameThread.isAlive(), 5000));
        assertTrue(controller.get().isFinishing());
        steps("wait 100");
        assertTrue(noted("music player \\d+: stop .*"));
        // The backup file is written on destroy, so the lifecycle must run before the file is
        // read.
        controller.pause().stop().destroy();
        File backup = new File(controller.get().getFilesDir(), "pixalon.emulator.rms");
        try (DataInputStream in = new DataInputStream(new FileInputStream(backup))) {
            // After the fixed leading int, one int and one long are skipped; the next int must be
            // 3.
            assertEquals(0xA30949CA, in.readInt());
            in.readInt();
            in.readLong();
            assertEquals(3, in.readInt());
        }
    }

    /** Opening question No, settings toggles saved on Back, and all of it back after a relaunch. */
    @Test
    public void settingsAndProgressSurviveARelaunch() throws Exception {
        steps("");
        assertTrue(waitFor(() -> formType() == 1, 20000));
        steps("key SOFT_RIGHT");
        assertTrue(waitFor(() -> formType() == 2, 5000));
        // No on the opening question leaves sound off, and no music player starts.
        assertFalse(GameScreen.musicOn);
        assertFalse(noted("music player \\d+: start .*"));

        // Settings: Sound (music) first, then Vibration, on by default.
        steps("tap 160 238");
        assertTrue(waitFor(() -> formType() == 6, 3000));
        ItemMenu settings = form();
        steps("key DPAD_CENTER");
        // Sound is item 0: fire turns it on, starting track 0, and fire again turns it off.
        assertTrue(waitFor(() -> SoundManager.currentMidi == 0, 3000));
        assertTrue(GameScreen.musicOn);
        steps("key DPAD_CENTER");
        assertTrue(waitFor(() -> SoundManager.currentMidi == -1, 3000));
        assertFalse(GameScreen.musicOn);
        steps("wait 100");
        assertTrue(noted("music player \\d+: start .*"));
        assertTrue(noted("music player \\d+: stop .*"));

        // Clearing the notes puts the next vibration notes at fixed indexes 0, 1 and 2.
        recorded.clear();
        steps("key DPAD_DOWN key DPAD_RIGHT");
        assertTrue(waitFor(() -> !GameScreen.vibrationOn, 3000));
        steps("wait 100");
        assertEquals(Arrays.asList("vibration cancelled"), recorded);
        // '6' turns vibration on with a 70 ms buzz and '5' turns it off, so valueIndex 0 is off.
        steps("key 6");
        assertTrue(waitFor(() -> GameScreen.vibrationOn, 3000));
        steps("wait 100");
        assertEquals("vibrate 70 ms", recorded.get(1));
        steps("key 5");
        assertTrue(waitFor(() -> !GameScreen.vibrationOn, 3000));
        steps("wait 100");
        assertEquals("vibration cancelled", recorded.get(2));
        assertEquals(0, ((MenuItem) settings.items.elementAt(1)).valueIndex);

        // Back leaves the settings and saves them in CTD_COMMON: language, 0, mode, vibration.
        steps("key BACK");
        assertTrue(waitFor(() -> formType() == 2, 3000));
        byte[] common = record("CTD_COMMON");
        assertEquals(SoundManager.mode, common[2]);
        assertEquals(0, common[3]);

        // Progress the user can reach from the menus: #865625* on Help unlocks every level.
        steps("tap 160 266");
        assertTrue(waitFor(() -> formType() == 3, 3000));
        steps("key POUND key 8 key 6 key 5 key 6 key 2 key 5 key STAR wait 200 key BACK");
        assertTrue(waitFor(() -> formType() == 2, 3000));
        // slotStars[35] belongs to the last of the 36 levels, so one star there shows the code
        // reached them all.
        assertEquals(1, GameScreen.slotStars[35]);

        // Exit, then start the app again: the settings and the unlocked levels come back.
        steps("key BACK wait 300 key SOFT_LEFT");
        // The relaunch is stepped only once the old loop has ended.
        assertTrue(waitFor(() -> !GameScreen.gameThread.isAlive(), 5000));
        steps("relaunch");
        // The relaunch finds the backup file written at the exit.
        assertTrue(new File(controller.get().getFilesDir(), "pixalon.emulator.rms").exists());
        assertTrue(waitFor(() -> formType() == 1, 20000));
        assertFalse(GameScreen.vibrationOn);
        for (byte stars : GameScreen.slotStars) {
            assertEquals(1, stars);
        }
        // Answering No again and opening Settings shows Vibration still at valueIndex 0.
        steps("key SOFT_RIGHT wait 300 tap 160 238");
        assertTrue(waitFor(() -> formType() == 6, 3000));
        assertEquals(0, ((MenuItem) form().items.elementAt(1)).valueIndex);
    }
}
