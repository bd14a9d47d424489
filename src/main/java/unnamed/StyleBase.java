package unnamed;

public abstract class StyleBase extends AbstractBase
{
	/**
	 * A single shared instance that every subclass sees.
	 */
	public static final MenuCommand selectCommand = new MenuCommand("", 1, 0, (byte) 0);
}
