/*
 * Abstract Screen subclass whose only member is a static select command.
 */
package unnamed;

public abstract class ListScreen extends Screen
{
	/**
	 * A single shared instance that every subclass sees.
	 */
	public static final MenuCommand selectCommand = new MenuCommand("", 1, 0, (byte) 0);
}
