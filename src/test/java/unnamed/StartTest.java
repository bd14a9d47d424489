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
        assertTrue(GameScreen.gameThread.isAlive());
        assertTrue(waitFor(() -> GameScreen.instance.currentForm != null
                && GameScreen.instance.currentForm.type == 1, 15000));

        // A display with no screen paints white.
        DisplayThread empty = new DisplayThread(MidletRuntime.getPanel());
        Bitmap bitmap = Bitmap.createBitmap(MainPanel.getScreenWidth(), MainPanel.getScreenHeight(),
                Bitmap.Config.ARGB_8888);
        GraphicsContext g = new GraphicsContext(bitmap.getWidth(), bitmap.getHeight());
        g.setCanvas(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
        empty.paint(g);
        empty.stop();
        assertEquals(0xFFFFFFFF, bitmap.getPixel(5, bitmap.getHeight() - 5));
    }
}
