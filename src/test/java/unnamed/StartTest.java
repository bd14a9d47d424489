/*
 * Boots the whole game through GameHost, then exercises DisplayThread painting on its own. The
 * first part waits, up to 15 seconds each time, until the game screen is the display's current
 * screen and shows a form of type 1. The second part builds a separate DisplayThread with no
 * screen, then gives it a select-mode screen and an alert, sampling pixels after each paint.
 * paints erases the bitmap first, so any colour it finds must come from that paint.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.mellenia.android.crash_test_dummies_lp.GameHost;
import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import org.junit.Test;

public class StartTest extends GameHost {

    @Test
    public void startsMainAndReachesTheOpeningQuestion() throws Exception {
        steps("");
        DisplayThread display = MidletRuntime.getDisplay();
        assertNotNull(display);
        assertTrue(waitFor(() -> GameScreen.instance != null
                && GameScreen.instance == display.getCurrentScreen(), 15000));
        // The game thread must still be running once its screen is current.
        assertTrue(GameScreen.gameThread.isAlive());
        assertTrue(waitFor(() -> GameScreen.instance.currentForm != null
                && GameScreen.instance.currentForm.type == 1, 15000));

        // A display with no screen paints white.
        DisplayThread empty = new DisplayThread(MidletRuntime.getPanel());
        Bitmap bitmap = Bitmap.createBitmap(MainPanel.getScreenWidth(), MainPanel.getScreenHeight(),
                Bitmap.Config.ARGB_8888);
        GraphicsContext g = new GraphicsContext(bitmap.getWidth(), bitmap.getHeight());
        // Left translated by earlier drawing, the context still clips to the whole area once set.
        g.translate(20, 20);
        g.setCanvas(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
        empty.paint(g);
        // A fresh bitmap is transparent, so white here means the empty display painted this
        // corner.
        assertEquals(0xFFFFFFFF, bitmap.getPixel(5, bitmap.getHeight() - 5));

        // A screen in select mode paints its (empty) command popup above the soft-key bar.
        ScreenView screen = new ScreenView() {
            protected void render(GraphicsContext graphics) {
                graphics.setColor(0x0000FF);
                graphics.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        screen.selectMode = true;
        empty.setCurrent(screen);
        // The test polls because it does not rely on setCurrent taking effect at once.
        assertTrue(waitFor(() -> empty.getCurrentScreen() == screen, 2000));
        assertTrue(paints(empty, g, bitmap, 3, screen.getHeight() - Displayable.getSoftKeyHeight() - 4, 0xFFFFFFFF));

        // An alert is painted over the screen.
        Alert alert = new Alert() {
            protected void paint(GraphicsContext graphics) {
                graphics.setColor(0xFF0000);
                graphics.fillRect(0, 0, 10, 10);
            }

            protected boolean canAcceptInput() {
                return true;
            }
        };
        empty.setCurrent(alert);
        // The alert's red square covers (5, 5) while the screen's blue still shows at (50, 100).
        // The alert is therefore drawn over the screen, not instead of it.
        assertTrue(waitFor(() -> paints(empty, g, bitmap, 5, 5, 0xFFFF0000), 2000));
        assertEquals(0xFF0000FF, bitmap.getPixel(50, 100));
        // Stops this extra display once its checks are done.
        empty.stop();
    }

    private static boolean paints(DisplayThread display, GraphicsContext g, Bitmap bitmap, int x, int y, int color) {
        bitmap.eraseColor(0);
        display.paint(g);
        return bitmap.getPixel(x, y) == color;
    }
}
