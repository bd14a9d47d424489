package unnamed;

import com.mellenia.android.crash_test_dummies_lp.MainActivity;
import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.io.InputStream;

public class Main extends Midlet
{
  private DisplayThread display;
  private GameScreen gameScreen;
  public static long lastVibrateTime;
  public static Main instance;

  static
  {
    MainPanel.addClassToInit(Main.class);
  }

  // Looks the resource up as given first, then in the folder matching the screen resolution.
  public static InputStream loadResource(String name)
  {
    instance.getClass();
    InputStream is = MidletRuntime.openResource(name);
    if(is == null)
    {
      // If the plain name is missing, one resolution folder is tried: giant wins over
      // doubleHi, and "/hi" is the fallback. For example, "/a.png" becomes "/giant/a.png". The
      // result may still be null.
      String path = GameScreen.giant ? "/giant" + name : GameScreen.doubleHi ? "/doubleHi" + name : "/hi" + name;
      instance.getClass();
      is = MidletRuntime.openResource(path);
    }
    return is;
  }

  public static void vibrate(int ms)
  {
    // Only positive durations are dropped when vibration is off, so a zero or negative call still
    // reaches the cancel path.
    if(!GameScreen.vibrationOn && ms > 0)
    {
      return;
    }
    long currentTime = System.currentTimeMillis();
    // Calls that arrive within ms milliseconds of the last accepted call are ignored.
    if(currentTime - lastVibrateTime <= ms)
    {
      return;
    }
    lastVibrateTime = currentTime;
    try
    {
      if(ms > 0)
        instance.display.vibrate(ms);
      else
        instance.display.vibrate(0);
    }
    catch(Exception e)
    {
    }
  }

  @Override
  public final void startApp()
  {
    // Only the first call creates the screen and the game thread. Later calls only re-run onShow,
    // and only if the game screen is still current.
    if(this.gameScreen == null)
    {      
      this.display = MidletRuntime.getDisplay();
      this.gameScreen = new GameScreen(this);
      this.display.setCurrent(this.gameScreen);
      GameScreen.gameThread = new Thread(this.gameScreen);
      GameScreen.gameThread.start();
    }
    else
    {
      if(this.display.getCurrentScreen().equals(this.gameScreen))
        this.gameScreen.onShow();
    }
  }

  @Override
  protected final void destroyApp()
  {
    System.gc();
    MainActivity.finishApp();
  }
}
