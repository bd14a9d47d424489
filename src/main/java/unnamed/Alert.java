/*
 * Abstract Screen base whose subclasses all share one static dismiss command.
 */
package unnamed;

/**
 * A screen shown over the current one until dismissed.
 */
public abstract class Alert extends Screen
{
	static final MenuCommand cmdDismiss = new MenuCommand("", 4, 0, (byte) 0);
}
