/*
 * Callback interface with one method that receives a player event as a string.
 */
package unnamed;

/**
 * Receives a player's events, such as end of media.
 */
public interface PlayerEventListener {
    void onPlayerEvent(String eventType);
}
