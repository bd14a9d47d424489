/*
 * Keeps every Ticker in one static list with a text position and width per instance, and a static
 * timestamp that throttles resetTextPositions. When the throttle lets a pass run, any ticker whose
 * position has gone a full text width below zero is moved back to the given start.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public final class Ticker {
    private int textPos;
    private int textWidth;
    private static long lastTickTime;
    private static ArrayList tickers = new ArrayList();

    protected static final int getDefault() {
        return 0;
    }

    /**
     * Runs at most once per 50 ms; calls inside that window do nothing. Any textPos at or below
     * minus its textWidth is set to the given value.
     */
    protected static void resetTextPositions(int startPos) {
        long now = System.currentTimeMillis();

        if (now > lastTickTime + 50L) {
            Iterator iter = tickers.iterator();

            while (iter.hasNext()) {
                Ticker ticker = (Ticker) iter.next();

                if (ticker.textPos <= -ticker.textWidth) {
                    ticker.textPos = startPos;
                }
            }

            // Stamped only when a pass runs, so the 50 ms window counts from the last pass that
            // ran, not from the last call.
            lastTickTime = now;
        }
    }
}
