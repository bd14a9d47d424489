package unnamed;

public abstract class Midlet
{
	/**
	 * Constructs the Midlet.
	 */
	protected Midlet()
	{
		// The display exists before startApp runs.
		MidletRuntime.createDisplay();
	}

	/**
	 * Called to start the application.
	 */
	protected abstract void startApp();

	/**
	 * Called to destroy the application.
	 */
	protected abstract void destroyApp();
}
