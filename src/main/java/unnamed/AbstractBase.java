package unnamed;

/**
 * Abstract base class for displayable items.
 *
 */
public abstract class AbstractBase extends Displayable
{
	/**
	 * Creates a new abstract base.
	 */
	public AbstractBase()
	{
		// Every subclass passes the same fixed byte, 0, to Displayable.
		super((byte) 0);
	}
}
