/*
 * Lifecycle contract: realize, prefetch, start, stop and close, plus loop count and listeners.
 */
package unnamed;

public interface Player {
    void realize() throws PlayerException;

    void setLoopCount(int count);

    void addListener(PlayerEventListener listener);

    void prefetch() throws PlayerException;

    void start() throws PlayerException;

    void stop();

    void close();
}
