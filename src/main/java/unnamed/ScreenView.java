package unnamed;

import com.mellenia.android.crash_test_dummies_lp.KeyMap;
import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.util.LinkedList;

/**
 * Base for game screens. It sizes the drawing area around the title and soft-key bars and keeps
 * held game keys as a bitmask.
 */
public abstract class ScreenView extends Displayable
{

  // The screen width in pixels.
  protected int screenWidth;

  // The available screen height in pixels, without the title bar (if in non-fullscreen mode)
  // and the soft-key bar (unless it is hidden in fullscreen mode).
  protected int screenHeight;

  protected boolean consumeKeys;

  // Indicates whether the top line should be hidden.
  protected boolean fullscreen = false;

  // A lock that allows only 1 operation rendering / modifying game objects at a time.
  protected final Object paintLock = new Object();

  // Bit flags of the game keys currently held down.
  protected int keyMask = 0;

  private boolean initialized = false;

  protected final Object stateLock = new Object();

  protected boolean repaintReady = true;

  protected boolean repaintRequested = false;

  private final LinkedList pendingTasks = new LinkedList();

  private boolean started = false;

  // Each game key index maps to the bit 1 << index.
  private static int keyToFlag(int keyCode)
  {
    int flag;
    // Key index n maps to the bit 1 << n, so index 5 gives 32. Indices not listed here give 0, so
    // those keys are not tracked and always reach onKeyPressed.
    switch(KeyMap.gameKeyToIndex(keyCode))
    {
      case 1:
        flag = 2;
        break;
      case 2:
        flag = 4;
        break;
      case 5:
        flag = 32;
        break;
      case 6:
        flag = 64;
        break;
      case 8:
        flag = 256;
        break;
      case 9:
        flag = 512;
        break;
      case 10:
        flag = 1024;
        break;
      case 11:
        flag = 2048;
        break;
      case 12:
        flag = 4096;
        break;
      default:
        flag = 0;
        break;
    }
    return flag;
  }

  private final int computeAvailableHeight()
  {
    int height = MainPanel.getScreenHeight();
    if(fullscreen)
    {
      // In fullscreen mode we will reduce the height by the height of the
      // soft-keys when they should be displayed.
      if(pressedIndex > 0)
      {
        height -= getSoftKeyHeight();
      }
    }
    else
    {
      // Reduce the height by the title-height and the soft-key heights.
      height -= getTitleHeight() + getSoftKeyHeight();
    }
    return height;
  }

  private void setSize(int width, int height)
  {
    screenWidth = width;
    screenHeight = height;
  }

  protected ScreenView()
  {
    super((byte) 0);
    fullscreen = false;
    // Runs while fullscreen is false, so the starting height leaves out both the title bar and the
    // soft-key bar.
    setSize(MainPanel.getScreenWidth(), computeAvailableHeight());
  }

  // Called when this ScreenView is set on the Display.
  protected void onShow()
  {
  }

  // Called when the ScreenView is hidden from the Display
  // Meaning that some other ScreenView is put current.
  protected void onHide()
  {
  }

  protected void onPointerDown(int x, int y)
  {
  }

  @Override
  protected final void setShown(DisplayThread displayThread, boolean shown)
  {
    super.setShown(displayThread, shown);
    if(shown)
    {
      if(!initialized)
      {
        initialized = true;
      }
      onShow();
    }
    else
    {
      onHide();
    }
  }

  protected abstract void render(GraphicsContext graphics);

  protected void onPointerUp(int x, int y)
  {
  }

  protected void onPointerDrag(int x, int y)
  {
  }

  protected void onKeyPressed(int keyCode)
  {
  }

  protected void onKeyReleased(int keyCode)
  {
  }

  // Paints on the Graphics context. Draws the title and soft-key labels if necessary
  // and calls the render method in between, so a subclass only has to implement render.
  @Override
  public final void paint(GraphicsContext graphics)
  {
    int titleHeight = 0;

    if(!fullscreen)
    {
      paintTitle(graphics);
      titleHeight += getTitleHeight();
    }

    synchronized(this.paintLock)
    {
      // The shift lets render draw from y = 0 below the title. It is undone before paintCommands,
      // which expects unshifted coordinates.
      graphics.translateY(titleHeight);

      render(graphics);

      graphics.translateY(-titleHeight);
    }

    if(!fullscreen || pressedIndex > 0)
    {
      paintCommands(graphics);
    }
  }

  @Override
  protected final synchronized boolean pointerPressed(int x, int y)
  {
    onPointerDown(x, y);
    return true;
  }

  @Override
  protected final synchronized boolean pointerReleased(int x, int y)
  {
    onPointerUp(x, y);
    return true;
  }

  @Override
  protected final synchronized boolean keyPressed(int keyCode)
  {
    // Key handling here runs only when the superclass did not handle the key.
    if(!super.keyPressed(keyCode))
    {
      int flag = keyToFlag(keyCode);
      if(flag != 0)
      {
        this.keyMask |= flag;
        // With consumeKeys set, tracked keys only update keyMask and never reach onKeyPressed.
        if(this.consumeKeys)
        { // If this class says we should consume the keys, do so.
          return true;
        }
      }
      onKeyPressed(keyCode);
    }


    return true;
  }

  @Override
  protected final synchronized boolean pointerDragged(int x, int y)
  {
    onPointerDrag(x, y);
    return true;
  }

  @Override
  protected final synchronized boolean keyRepeated(int keyCode)
  {
    // Every non-special key is claimed, and in fullscreen every key is claimed.
    return super.keyRepeated(keyCode) || (!KeyMap.isSpecialKey(keyCode)) || fullscreen;
  }

  @Override
  protected final synchronized boolean keyReleased(int keyCode)
  {
    int flag = keyToFlag(keyCode);
    if(flag != 0)
    {
      // Clears the key's bit. Releasing a key that was never pressed leaves the mask unchanged.
      this.keyMask &= ~flag;
      if(this.consumeKeys)
      { // If this class says we should consume the keys, do so.
        return true;
      }
    }
    onKeyReleased(keyCode);
    return true;
  }

  public final void resetInput()
  {
    // Uses the same lock as canAcceptInput, so the display loop never sees the two flags
    // half-updated.
    synchronized(this.stateLock)
    {
      this.repaintRequested = false;
      this.repaintReady = true;
    }
  }

  @Override
  protected final boolean canAcceptInput()
  {
    boolean accept;
    synchronized(this.stateLock)
    {
      accept = this.repaintReady;
    }
    return accept;
  }

  public final void repaintNow()
  {
    if(this.owner != null)
     this.owner.repaint();
  }

  public final void setFullscreen()
  {
    // Only the first switch recomputes the size. There is no path back out of fullscreen.
    if(true != this.fullscreen)
    {
      this.fullscreen = true;
      int height = computeAvailableHeight();
      if(this.screenHeight != height)
      {
        setSize(MainPanel.getScreenWidth(), height);
      }
    }
  }

  @Override
  protected final void onSizeChanged()
  {
    // The height depends on fullscreen and the bar heights, so it is recomputed rather than taken
    // from the panel.
    setSize(MainPanel.getScreenWidth(), computeAvailableHeight());
  }

  @Override
  public final int getWidth()
  {
    return this.screenWidth;
  }

  @Override
  public final int getHeight()
  {
    return this.screenHeight;
  }
}
