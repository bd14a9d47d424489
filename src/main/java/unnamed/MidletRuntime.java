package unnamed;

import android.content.res.AssetManager;
import android.util.Log;

import com.mellenia.android.crash_test_dummies_lp.MainActivity;
import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Static holder for the panel, the midlet and the display. The instance is used only to reach its
 * class loader.
 */
public final class MidletRuntime
{
	private static Midlet midlet;
	private static Properties appProperties;
	private static MidletRuntime instance;
	private static boolean destroyed;
	private static MainPanel panel;
	private static DisplayThread gameDisplay;

	/**
	 * Sets the main panel. This will also start the main thread.
	 *
	 * @param panel The panel to set
	 */
	private MidletRuntime(MainPanel panel)
	{
		// Sets the static panel and starts it.
		this.panel = panel;
		this.panel.start();
	}

	public static MainPanel getPanel()
	{
		return panel;
	}

	/**
	 * Gets the specified application property.
	 *
	 * @param key The key to look up
	 * @return The key value, or null if it doesn't exist
	 */
	public static String getAppProperty(String key)
	{
		// Loaded once, on first use. An IOException leaves the set empty; it is never reloaded,
		// and lookups return null.
		if (appProperties == null)
		{
			// Load properties file on first use
			appProperties = new Properties();

			try
			{
					InputStream in = MainActivity.getGameAssets().open("app.properties");
					appProperties.load(in);
					in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return appProperties.getProperty(key);
	}

	public static void initialize(MainPanel panel)
	{
		// The panel is set and started before the system properties are set.
		instance = new MidletRuntime(panel);

		System.setProperty("microedition.platform", "Lifeweb J2ME Emulator");
		System.setProperty("microedition.encoding", "ISO8859_1");
		System.setProperty("microedition.configuration", "CLDC-1.1");
		System.setProperty("microedition.profiles", "MIDP-2.0");
	}

	/**
	 * Loads a resource and returns the input stream to it.
	 *
	 * @param resource The resource to open
	 * @return The opened resource, or null if it wasn't found
	 */
	public static InputStream openResource(String resource) {
        // Asset paths are relative, so "/a.png" becomes "a.png". Returns null when the asset is
        // missing.
        if (resource.startsWith("/")) {
            resource = resource.substring(1);
        }

        AssetManager assetsManager = MainActivity.getGameAssets();
        InputStream inputStream = null;

        try {
            // ACCESS_STREAMING - 2
            inputStream = assetsManager.open(resource, 2);
        } catch (IOException error) {
            Log.d("J2ME_LAYER", "COULD NOT FIND RESOURCE: " + resource);
        }

        return inputStream;
    }

	public static void loadMidlet()
	{
		try {
			// Records are restored before the midlet is constructed. A failure is logged and
			// loading continues.
			RecordStoreManager.loadBackup(panel.getContext());
		} catch (IOException e) {
			e.printStackTrace();
		}

		ClassLoader loader = instance.getClass().getClassLoader();


		try
		{
			// Loads the midlet class unnamed.Main and creates it; the Midlet
			// constructor creates the display. On failure midlet stays null, and startMidlet then
			// throws.
			Class clazz = Class.forName("unnamed.Main", true, loader);
			midlet = (Midlet) clazz.newInstance();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void startMidlet()
	{
		if (midlet == null)
			throw new IllegalStateException("MIDlet is not loaded.");

		try
		{
			// Exceptions from startApp are only logged.
			midlet.startApp();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void destroyMidlet()
	{
		System.out.println("DESTROYING MIDLET");
		// Does nothing if no midlet is loaded or it was already destroyed. The app is destroyed
		// first, then the display is stopped, players are closed, and records are saved.
		if (midlet != null)
		{
			try
			{
				midlet.destroyApp();
			}
			catch (MidletException e)
			{
				e.printStackTrace();
			}

			midlet = null;

			if (gameDisplay != null)
			{
				gameDisplay.stop();
				gameDisplay = null;
				panel.setDisplay(null);
			}

			PlayerManager.closeAll();

			try {
				RecordStoreManager.saveBackup(panel.getContext());
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (!destroyed)
			{
				destroyed = true;
			}
		}
	}

	/**
	 * Creates the (only) display instance.
	 *
	 * @return The created display instance
	 */
	public static DisplayThread createDisplay()
	{
		// Replaces any previous display. Called from the Midlet constructor.
		gameDisplay = new DisplayThread(panel);
		return gameDisplay;
	}

	public static DisplayThread getDisplay()
	{
		return gameDisplay;
	}
}
