/*
 * Shared lifecycle state machine for players. Each public method takes the lock, checks the state
 * code, steps through any missing earlier stages (start prefetches, prefetch realizes), then calls
 * the subclass hook. After realize the player is registered with PlayerManager; after close it is
 * removed. Event names are sent to every registered listener.
 */
package unnamed;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;

abstract class BasePlayer implements Player {
    /**
     * Guards state changes; subclasses lock it as well.
     */
    protected final Object lock = new Object();
    // 0 = closed, 100 = not realized, 200 = realized, 300 = prefetched, 400 = started
    protected int state;
    /**
     * A set, so adding one listener twice notifies it only once; notification order is
     * unspecified.
     */
    private HashSet listeners = new HashSet();
    /**
     * When true, subclasses keep volume values without applying them.
     */
    protected boolean volumeDisabled;
    protected InputStream stream;
    protected String contentType;

    public BasePlayer(InputStream stream, String contentType) {
        this.stream = stream;
        this.contentType = contentType;
        this.state = 100;
    }

    public final void realize() throws PlayerException {
        synchronized (this.lock) {
            if (this.state == 0) {
                throw new IllegalStateException("Player is closed.");
            } else {
                // Only an unrealized player is realized; later states return without action.
                if (this.state == 100) {
                    this.doRealize();
                    PlayerManager.addPlayer(this);
                }

            }
        }
    }

    public final void addListener(PlayerEventListener listener) {
        if (this.state == 0) {
            throw new IllegalStateException("Player is closed.");
        } else {
            // A null listener is ignored.
            if (listener != null) {
                this.listeners.add(listener);
            }

        }
    }

    /**
     * Called from inside the subclass hooks while a public method holds the lock, and from
     * MediaPlayer callbacks.
     */
    protected final void notifyListeners(String event) {
        Iterator iter = this.listeners.iterator();

        while (iter.hasNext()) {
            PlayerEventListener listener = (PlayerEventListener) iter.next();
            listener.onPlayerEvent(event);
        }

    }

    public final void prefetch() throws PlayerException {
        synchronized (this.lock) {
            if (this.state == 0) {
                throw new IllegalStateException("Player is closed.");
            } else {
                // From 100 the player realizes first; from 300 or 400 it returns at once.
                if (this.state == 100) {
                    this.realize();
                } else if (this.state != 200) {
                    return;
                }

                this.doPrefetch();
            }
        }
    }

    public final void start() throws PlayerException {
        synchronized (this.lock) {
            if (this.state == 0) {
                throw new IllegalStateException("Player is closed.");
            } else if (this.state != 100 && this.state != 200) {
                if (this.state == 400) {
                    return;
                }
            } else {
                // From 100 or 200 this runs realize and prefetch as needed; from 300 it goes
                // straight to doStart.
                this.prefetch();
            }

            this.doStart();
        }
    }

    public final void stop() {
        synchronized (this.lock) {
            if (this.state == 0) {
                throw new IllegalStateException("Player is closed.");
            } else {
                // Only a started player is stopped; other states are a no-op.
                if (this.state == 400) {
                    this.doStop();
                }

            }
        }
    }

    public final void close() {
        synchronized (this.lock) {
            if (this.state != 0) {
                // doReset runs before doClose so the MediaPlayer is stopped before it is released;
                // closing twice does nothing.
                this.doReset();
                this.doClose();
                PlayerManager.removePlayer(this);
            }
        }
    }

    protected abstract void doRealize() throws PlayerException;

    protected abstract void doPrefetch() throws PlayerException;

    protected abstract void doStart();

    protected abstract void doStop();

    protected abstract void doReset();

    protected abstract void doClose();
}
