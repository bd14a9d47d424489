/*
 * Gives the job tests reflective access to the running game: the form on screen, the level held in
 * GameScreen's private game field, and the record stores and game loop left over from an earlier
 * launch in the same JVM. The game thread changes these while tests read them, so each read is a
 * snapshot that callers poll with waitFor.
 */
package unnamed;

import com.mellenia.android.crash_test_dummies_lp.GameHost;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * What the job tests share: the current form, the level being played, and the clean-up between
 * tests that share one process.
 */
public abstract class GameJobs extends GameHost {

    static ItemMenu form() {
        return GameScreen.instance == null ? null : GameScreen.instance.currentForm;
    }

    /**
     * -100 marks no screen or no form; no form type the tests wait for takes that value.
     */
    static int formType() {
        ItemMenu form = form();
        return form == null ? -100 : form.type;
    }

    static Level level() {
        try {
            Field game = GameScreen.class.getDeclaredField("game");
            game.setAccessible(true);
            return (Level) game.get(GameScreen.instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Empties the record stores, which outlive a launch in this process. */
    static void clearRecordStores() throws Exception {
        Field stores = RecordStoreManager.class.getDeclaredField("stores");
        stores.setAccessible(true);
        ((Map<?, ?>) stores.get(null)).clear();
    }

    /**
     * Ends the game loop of the last launch as the menu's Exit does, so it takes no keys of a
     * later test; returns whether it ended within 5 s.
     */
    static boolean endGameLoop() throws Exception {
        GameScreen screen = GameScreen.instance;
        Thread loop = GameScreen.gameThread;
        // With nothing launched or no loop thread there is nothing to end, so this counts as
        // ended.
        if (screen == null || loop == null) {
            return true;
        }
        Field exiting = GameScreen.class.getDeclaredField("exiting");
        exiting.setAccessible(true);
        exiting.setBoolean(screen, true);
        loop.join(5000);
        return !loop.isAlive();
    }
}
