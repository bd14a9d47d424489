/*
 * Drives MainActivity as a user would, through GameHost's steps script of keys, taps, drags,
 * trackball rolls and focus changes. It then checks the game's static state, the shown frame, and
 * the recorded notes of sound and vibration. The game thread acts on input on its own time, so
 * most checks poll formType, selected or GameScreen.instance.state with waitFor. startIntro and
 * startLevelOne must run in that order from the main menu, and endRun ends the game loop before
 * the activity is destroyed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewGroup;

import com.mellenia.android.crash_test_dummies_lp.CanvasSurfaceView;
import com.mellenia.android.crash_test_dummies_lp.MainActivity;
import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The input, display, sound, vibration and language jobs as a user reaches them through
 * MainActivity.
 */
public class InputJobsTest extends GameJobs {
    /**
     * Form types the tests wait for; CONFIRM is the exit question, and CARD is a level's card,
     * shown while state is 8.
     */
    private static final int OPENING = 1;
    private static final int MAIN_MENU = 2;
    private static final int PAUSE = 5;
    private static final int SETTINGS = 6;
    private static final int CONFIRM = -1;
    private static final int CARD = 24;

    @Test
    public void keysReachTheGameThroughKeyMap() throws Exception {
        // An empty step list only launches the activity; the opening question may take up to 20 s
        // to appear.
        steps("");
        assertTrue(waitFor(() -> formType() == OPENING, 20000));
        // AT stands in for the left soft key: OK, sound on.
        steps("key AT");
        assertTrue(waitFor(() -> formType() == MAIN_MENU, 5000));
        assertTrue(GameScreen.musicOn);

        // D-pad and keypad digits move the selection; the disabled "Free play" is skipped.
        keyTo("DPAD_DOWN", 2);
        keyTo("8", 3);
        keyTo("2", 2);
        keyTo("DPAD_UP", 0);

        // A second press of a held key is a repeat, not a new press.
        MainActivity activity = controller.get();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue(waitFor(() -> selected() == 2, 2000));
        pass(300);
        assertEquals(2, selected());

        // SEARCH and MENU are consumed; SEARCH never reaches the game. An unmapped key is left to
        // the system.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        // The form and selection are unchanged, so none of SEARCH, MENU or VOLUME_UP moved or
        // opened anything.
        pass(300);
        assertEquals(MAIN_MENU, formType());
        assertEquals(2, selected());

        // SLASH and BACK are the right soft key: the exit question; SOFT_RIGHT answers No.
        steps("key SLASH");
        assertTrue(waitFor(() -> formType() == CONFIRM, 2000));
        steps("key SOFT_RIGHT");
        assertTrue(waitFor(() -> formType() == MAIN_MENU, 2000));
        steps("key BACK");
        assertTrue(waitFor(() -> formType() == CONFIRM, 2000));
        steps("key SOFT_RIGHT");
        assertTrue(waitFor(() -> formType() == MAIN_MENU, 2000));
        assertFalse(activity.isFinishing());

        // POUND starts a code, STAR ends it: #28453* switches the cheat on.
        boolean cheat = GameScreen.cheatOn;
        steps("key POUND key 2 key 8 key 4 key 5 key 3 key STAR");
        assertEquals(!cheat, GameScreen.cheatOn);
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    public void touchIsScaledToTheLogicalScreen() throws Exception {
        // The 720 × 1280 display maps to a 480 × 853 logical screen, so every display point is
        // divided by 1.5.
        steps("");
        assertTrue(waitFor(() -> formType() == OPENING, 20000));
        // Scale 1.5: the OK button's display point (60, 1245) is logical (40, 830).
        steps("tap 60 1245");
        assertTrue(waitFor(() -> formType() == MAIN_MENU, 5000));
        assertTrue(GameScreen.musicOn);

        // A drag from "Settings" down to "Exit" moves the list, so its release selects nothing.
        steps("drag 360 642 360 822 wait 500");
        // The form is unchanged after the 180-pixel drag, so the release opened nothing.
        assertEquals(MAIN_MENU, formType());
        // Right of the screen: logical x 493 of 480 is dropped (on the screen it would be Back).
        steps("tap 740 1250 wait 500");
        assertEquals(MAIN_MENU, formType());
        // "Settings" at display y 642 is logical y 428.
        steps("tap 360 642");
        assertTrue(waitFor(() -> formType() == SETTINGS, 2000));
    }

    @Test
    public void trackballGivesSpacedDpadTapsAndCentre() throws Exception {
        toMainMenu();
        long start = System.currentTimeMillis();
        // Two rolls within 150 ms give one press, held until MainPanel's thread releases it.
        steps("ball 0 1 ball 0 1");
        // This is read right after the rolls. The bit may already be clear if 100 ms have passed,
        // so either the press is still held or enough time has gone by.
        boolean held = (GameScreen.instance.keyMask & 64) != 0;
        assertTrue(held || System.currentTimeMillis() - start >= 100);
        assertTrue(waitFor(() -> (GameScreen.instance.keyMask & 64) == 0, 2000));
        // However it was observed, the release must come no sooner than 100 ms after the rolls.
        assertTrue(System.currentTimeMillis() - start >= 100);
        assertTrue(waitFor(() -> selected() == 2, 2000));
        // 300 ms later the selection still sits at 2, so the two rolls made one step, not two.
        pass(300);
        assertEquals(2, selected());
        // Later rolls give new presses.
        steps("ball 0 1");
        assertTrue(waitFor(() -> selected() == 3, 2000));
        // The press is the centre key: it opens "Settings".
        steps("ballpress");
        assertTrue(waitFor(() -> formType() == SETTINGS, 2000));
        // Once the centre press is released, no key bit remains set.
        assertTrue(waitFor(() -> GameScreen.instance.keyMask == 0, 2000));
    }

    @Test
    public void eachDisplayWidthGetsItsScaleAndResolutionFolder() throws Exception {
        // display width and height, logical width and height, image scale, folder
        Object[][] branches = {
            {240, 320, 240, 320, 1.0f, "hi"},
            {270, 480, 240, 427, 1.0f, "hi"},
            {320, 470, 320, 470, 1.5f, "giant"},
            {400, 640, 360, 576, 1.5f, "giant"},
            {480, 800, 480, 800, 1.0f, "doubleHi"},
            {720, 1280, 480, 853, 1.0f, "doubleHi"},
        };
        List<Thread> games = new ArrayList<>();
        // Each row relaunches at a new display size. The first launch has no controller yet, so it
        // uses an empty step list; later rows end the old game without waiting and step a
        // relaunch.
        for (Object[] b : branches) {
            RuntimeEnvironment.setQualifiers("w" + b[0] + "dp-h" + b[1] + "dp");
            if (controller != null) {
                // The old loops are joined only after all rows, so the next launch does not wait
                // on them.
                games.add(endGame(false));
            }
            steps(controller == null ? "" : "relaunch");
            String at = "display " + b[0] + " wide";
            assertEquals(at, b[2], MainPanel.getScreenWidth());
            assertEquals(at, b[3], MainPanel.getScreenHeight());
            assertEquals(at, (float) b[4], MainPanel.getImageScale(), 0f);
            assertEquals(at, b[5], GameScreen.giant ? "giant" : GameScreen.doubleHi ? "doubleHi" : "hi");
            // The splash's white covers the whole display, stretched when the scale is not 1.
            assertTrue(at, waitFor(() -> GameScreen.instance != null && GameScreen.instance.state == 0, 10000));
            pass(200);
            Bitmap frame = frame();
            assertEquals(at, (int) b[0], frame.getWidth());
            assertEquals(at, (int) b[1], frame.getHeight());
            // The bottom-right pixel at full display size must be white, so the splash reaches the
            // corner even when the logical screen is smaller.
            assertEquals(at, 0xFFFFFFFF, frame.getPixel(frame.getWidth() - 1, frame.getHeight() - 1));
        }
        // Each old game gets up to 20 s to end; a join that times out does not fail the test.
        for (Thread game : games) {
            game.join(20000);
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h640dp")
    public void rotationSwapsTheLogicalAxes() throws Exception {
        toMainMenu();
        // At 400 × 640 the logical screen is 360 × 576. Turning to landscape swaps it to 576 ×
        // 360, while the frame becomes 640 × 400.
        assertEquals(360, GameScreen.instance.getWidth());
        turn("+land");
        assertTrue(MainPanel.isLandscape());
        assertEquals(576, MainPanel.getScreenWidth());
        assertEquals(360, MainPanel.getScreenHeight());
        assertEquals(576, GameScreen.instance.getWidth());
        assertTrue(waitFor(() -> frame().getWidth() == 640, 2000));
        shot("input-landscape");
        assertEquals(400, frame().getHeight());
        turn("+port");
        assertFalse(MainPanel.isLandscape());
        assertEquals(360, MainPanel.getScreenWidth());
        assertEquals(576, MainPanel.getScreenHeight());
        assertEquals(360, GameScreen.instance.getWidth());
        assertTrue(waitFor(() -> frame().getWidth() == 400, 2000));
        // Back in portrait, the frame's left and right edge pixels on row 320 must match.
        assertEquals(frame().getPixel(0, 320), frame().getPixel(399, 320));
    }

    @Test
    @Config(qualifiers = "w640dp-h400dp-land")
    public void aLaunchInReverseLandscapeSwapsTheLogicalAxes() throws Exception {
        // The rotation is set before launch, so the game must take the swapped axes from the
        // display's reverse-landscape rotation at start.
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        toMainMenu();
        assertTrue(MainPanel.isLandscape());
        assertEquals(576, MainPanel.getScreenWidth());
        assertEquals(360, MainPanel.getScreenHeight());
        assertEquals(576, GameScreen.instance.getWidth());
    }

    @Test
    public void focusLossPausesTheLevelOrStopsTheMenuMusic() throws Exception {
        toMainMenu();
        // currentMidi 0 is the menu track and -1 is no track; mark keeps notes recorded before the
        // focus change out of the check.
        assertEquals(0, SoundManager.currentMidi);
        int mark = recorded.size();
        steps("focus off");
        assertEquals(-1, SoundManager.currentMidi);
        assertTrue(recordedSince(mark).contains("stop"));
        mark = recorded.size();
        steps("focus on");
        assertEquals(0, SoundManager.currentMidi);
        assertTrue(recordedSince(mark).contains("start"));

        // New game, then OK on the intro's card: the intro level runs by itself.
        startIntro();
        steps("focus off");
        assertTrue(waitFor(() -> formType() == PAUSE, 2000));
        // In a level, focus loss opens the pause form with state 6 and stops the music; regained
        // focus leaves the pause form up until the user resumes.
        assertEquals(6, GameScreen.instance.state);
        assertEquals(-1, SoundManager.currentMidi);
        steps("focus on wait 300");
        assertEquals(PAUSE, formType());
        // Resume restarts the level and its music.
        steps("key SOFT_LEFT");
        assertTrue(waitFor(() -> GameScreen.instance.state == 7, 2000));
        assertEquals(1, SoundManager.currentMidi);
    }

    @Test
    public void musicPlaysTrack0InMenusAndTrack1InLevelsAndEffectsThroughSoundPool() throws Exception {
        steps("");
        // Tracks a third of a second long, so a track that did not loop would end while we wait.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        assertTrue(waitFor(() -> formType() == OPENING, 20000));
        steps("key SOFT_LEFT");
        assertTrue(waitFor(() -> formType() == MAIN_MENU, 5000));
        assertEquals(0, SoundManager.currentMidi);
        assertLooping();

        startIntro();
        assertEquals(1, SoundManager.currentMidi);
        assertLooping();

        // Level 1: fire turns the tutorial texts; then left and right move the crane with its sound.
        startLevelOne();
        int mark = recorded.size();
        steps("key DPAD_LEFT key DPAD_RIGHT");
        // The note for sfx.2.wav with loop 0 must be among the new notes; the message argument
        // prints them all when it fails.
        assertTrue(recordedSince(mark), recordedSince(mark).contains("sound effect me.media.sfx.2.wav (loop 0)"));
        assertEquals(1, SoundManager.currentMidi);
    }

    @Test
    public void aTrackPlaysAtTheStoredVolumeForItsLoopCountAndNotOnceClosed() throws Exception {
        toMainMenu();
        // A track a third of a second long, played twice.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Player track = PlayerManager.createPlayer(new ByteArrayInputStream(SoundManager.midiData[0]), "audio/midi");
        track.setLoopCount(2);
        track.start();
        // The track's MediaPlayer is the one AndroidPlayer holds, so the shadow's volume and
        // playing state can be read from it.
        MediaPlayer player = mediaPlayer(track);
        assertEquals(0.5f, ((ShadowMediaPlayer) Shadow.extract(player)).getLeftVolume(), 0f);
        // Two plays of 300 ms last 600 ms: at 450 ms the second play is running, and at 1050 ms
        // both are over.
        pass(450);
        assertTrue(player.isPlaying());
        pass(600);
        assertFalse(player.isPlaying());

        track.close();
        try {
            track.start();
            fail("a closed player starts");
        } catch (IllegalStateException expected) {
            assertEquals("Player is closed.", expected.getMessage());
        }
    }

    @Test
    public void soundOffStopsTheMusicAndKeepsEverythingSilent() throws Exception {
        toMainMenu();
        assertEquals(0, SoundManager.currentMidi);
        // Settings, then fire on "Sound": off.
        openSettings();
        int mark = recorded.size();
        // openSettings leaves the selection on Sound, the first item, so fire here turns it off.
        steps("key DPAD_CENTER");
        assertTrue(waitFor(() -> !GameScreen.musicOn, 2000));
        assertEquals(-1, SoundManager.currentMidi);
        assertTrue(recordedSince(mark).contains("stop"));
        steps("key SOFT_RIGHT");
        assertTrue(waitFor(() -> formType() == MAIN_MENU, 2000));
        // The main menu keeps Settings (3) selected; two ups go to 2, then skip the disabled 1 to
        // reach New game at 0.
        keyTo("DPAD_UP", 2);
        keyTo("DPAD_UP", 0);

        mark = recorded.size();
        startIntro();
        startLevelOne();
        steps("key DPAD_LEFT key DPAD_RIGHT");
        // With sound off, neither a music player nor a sound effect may be noted during the intro
        // or level 1.
        assertFalse(recordedSince(mark), recordedSince(mark).contains("music player"));
        assertFalse(recordedSince(mark), recordedSince(mark).contains("sound effect"));
        assertEquals(-1, SoundManager.currentMidi);
    }

    @Test
    public void hitsVibrateWithVibrationOn() throws Exception {
        toMainMenu();
        assertTrue(GameScreen.vibrationOn);
        String intro = recordedThroughIntro();
        assertTrue(intro, intro.contains("vibrate 50 ms"));
    }

    @Test
    public void hitsDoNotVibrateWithVibrationOff() throws Exception {
        toMainMenu();
        openSettings();
        steps("key DPAD_DOWN key DPAD_CENTER");
        assertTrue(waitFor(() -> !GameScreen.vibrationOn, 2000));
        // Turning vibration off is recorded as a cancel; this is checked over all notes so far.
        assertTrue(recorded.contains("vibration cancelled"));
        steps("key SOFT_RIGHT");
        assertTrue(waitFor(() -> formType() == MAIN_MENU, 2000));
        keyTo("DPAD_UP", 2);
        keyTo("DPAD_UP", 0);
        String intro = recordedThroughIntro();
        // No vibration note at all may come through the intro, whose hits do vibrate when
        // vibration is on.
        assertFalse(intro, intro.contains("vibrate"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void aLocaleWithoutItsLanguageFallsBackToLanguage0() throws Exception {
        toMainMenu();
        // The qualifier sets the default locale to French, which the game has no language for, so
        // language 0's strings are used.
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals(0, GameScreen.language);
        assertEquals("New game", GameScreen.strings[1]);
    }

    @After
    public void endRun() throws Exception {
        // Tests that never launched have no controller and nothing to end.
        if (controller != null) {
            // The game loop ends and is joined first; then the activity goes through pause, stop
            // and destroy.
            endGame(true);
            controller.pause().stop().destroy();
        }
    }

    // Ends the game thread as the menu's Exit does; returns it, joined if asked.
    private static Thread endGame(boolean join) throws Exception {
        Thread thread = GameScreen.gameThread;
        Field exiting = GameScreen.class.getDeclaredField("exiting");
        exiting.setAccessible(true);
        // exiting is a GameScreen field, so the display's current screen must be a GameScreen
        // here. The thread is read first, so the caller gets the loop that was running.
        exiting.setBoolean(MidletRuntime.getDisplay().getCurrentScreen(), true);
        if (join) {
            thread.join(20000);
        }
        return thread;
    }

    private static MediaPlayer mediaPlayer(Player track) throws Exception {
        // AndroidPlayer keeps its MediaPlayer in a private field, so only Players of that class
        // can be read this way.
        Field field = AndroidPlayer.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(track);
    }

    private static void assertLooping() throws Exception {
        // With 300 ms tracks, a track still playing after 1000 ms must be looping rather than
        // playing once.
        MediaPlayer player = mediaPlayer(SoundManager.player);
        assertTrue(player.isLooping());
        pass(1000);
        assertTrue(player.isPlaying());
    }

    // From the main menu: plays the intro to level 1's card; returns what the host recorded.
    private String recordedThroughIntro() throws Exception {
        int mark = recorded.size();
        startIntro();
        // The intro ends at level 1's card.
        assertTrue(waitFor(() -> GameScreen.instance.state == 8, 20000));
        steps("wait 0");
        return recordedSince(mark);
    }

    // From the main menu: New game, then OK on the intro's card.
    private void startIntro() throws Exception {
        steps("key SOFT_LEFT");
        // The first SOFT_LEFT is New game from selection 0. The intro's card is state 8 with the
        // CARD form, and OK starts it as level 0 in state 7.
        assertTrue(waitFor(() -> GameScreen.instance.state == 8 && formType() == CARD, 5000));
        steps("key SOFT_LEFT");
        assertTrue(waitFor(() -> GameScreen.instance.state == 7, 5000));
        assertEquals(0, GameScreen.selectedLevel);
    }

    // From the intro: its end shows level 1's card; OK, then fire through the tutorial texts.
    private void startLevelOne() throws Exception {
        assertTrue(waitFor(() -> GameScreen.instance.state == 8 && formType() == CARD, 20000));
        steps("key SOFT_LEFT");
        assertTrue(waitFor(() -> GameScreen.instance.state == 7, 5000));
        // Up to ten fire presses, 300 ms apart, turn the tutorial texts until the level's mode is
        // 1; more texts than that fail the assert below.
        for (int i = 0; i < 10 && level().mode != 1; i++) {
            steps("key DPAD_CENTER wait 300");
        }
        assertEquals(1, level().mode);
    }

    private void openSettings() throws Exception {
        // From New game at 0, two downs reach Settings at 3, skipping the disabled item 1.
        steps("key DPAD_DOWN key DPAD_DOWN key DPAD_CENTER");
        assertTrue(waitFor(() -> formType() == SETTINGS, 2000));
    }

    // Launch, then OK (sound on) on the opening question.
    private void toMainMenu() throws Exception {
        steps("");
        assertTrue(waitFor(() -> formType() == OPENING, 20000));
        steps("key SOFT_LEFT");
        assertTrue(waitFor(() -> formType() == MAIN_MENU, 5000));
    }

    private void keyTo(String key, int expected) throws Exception {
        steps("key " + key);
        // The key names the failure, and the new selection must appear within 2 s.
        assertTrue(key, waitFor(() -> selected() == expected, 2000));
    }

    private String recordedSince(int mark) {
        // Notes are joined with newlines so callers can search them with contains.
        return String.join("\n", recorded.subList(mark, recorded.size()));
    }

    private void turn(String orientation) {
        // The configuration change goes to the running activity, as a device turning would send
        // it.
        RuntimeEnvironment.setQualifiers(orientation);
        controller.configurationChange();
        pass(0);
    }

    private static int selected() {
        return GameScreen.instance.currentForm.selected;
    }

    private Bitmap frame() {
        // The game's view is the first child of the content frame; its shadow gives a copy of what
        // was last shown.
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        CanvasSurfaceView surface = Shadow.extract(content.getChildAt(0));
        return surface.copyShown();
    }
}
