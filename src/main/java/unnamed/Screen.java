package unnamed;

/**
 * Abstract base class for displayable items.
 *
 */
public abstract class Screen extends Displayable
{
	/**
	 * Creates a new screen.
	 */
	public Screen()
	{
		// Every subclass passes the same fixed byte, 0, to Displayable.
		super((byte) 0);
	}
}
