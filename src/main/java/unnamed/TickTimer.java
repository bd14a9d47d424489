package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public final class TickTimer {
    private int timer;
    private int period;
    private static long lastTickTime;
    private static ArrayList tickers = new ArrayList();

    protected static final int getDefault() {
        return 0;
    }

    /**
     * Runs at most once per 50 ms; calls inside that window do nothing. Any timer at or below
     * minus its period is set to the given value.
     */
    protected static void resetTimers(int timer) {
        long now = System.currentTimeMillis();

        if (now > lastTickTime + 50L) {
            Iterator iter = tickers.iterator();

            while (iter.hasNext()) {
                TickTimer ticker = (TickTimer) iter.next();

                if (ticker.timer <= -ticker.period) {
                    ticker.timer = timer;
                }
            }

            lastTickTime = now;
        }
    }
}
