package unnamed;

/**
 * Marks what a player calls back; it declares no members.
 */
public interface PlayerCallback {
}
