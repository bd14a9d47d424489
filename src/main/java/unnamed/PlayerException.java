/*
 * Checked exception carrying only a message, so callers must handle it.
 */
package unnamed;

/**
 * Thrown when a player cannot move to the requested state.
 */
public class PlayerException extends Exception {
    public PlayerException(String message) {
        super(message);
    }
}
