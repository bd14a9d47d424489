/*
 * Runs a background loop that installs the screen queued by setCurrent, keeps at most one Alert
 * layered over the current Displayable, and drains pending tasks each pass before sleeping 10 ms.
 * The constructor registers with the panel and starts the thread at once. Input, size and show
 * events go to the alert when one is set, else to the current screen; paint draws the screen, then
 * the alert on top. setCurrent only records the request, and the loop thread performs the switch.
 */
package unnamed;

import android.content.Context;
import android.os.Vibrator;

import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.util.LinkedList;

public final class DisplayThread implements Runnable
{

  private Displayable current, next, previous;

  private Alert alert;

  private boolean running;

  /**
   * Milliseconds of the last update; 0 marks a fresh switch and makes the next pass stamp the
   * current time.
   */
  private long lastUpdate;

  private LinkedList pendingTasks;

  private MainPanel panel;

  private Thread thread;

  public DisplayThread(MainPanel panel)
  {
    this.running = true;
    this.pendingTasks = new LinkedList();
    this.panel = panel;
    panel.setDisplay(this);
    this.thread = new Thread(this);
    this.thread.start();
  }

  public final Displayable getCurrentScreen()
  {
    return this.current;
  }

  public final void pointerPressed(int x, int y)
  {
    Displayable displayable = this.alert;
    if(displayable == null)
    {
      displayable = this.current;
    }
    if(displayable != null)
    {
      displayable.pointerPressed(x, y);
    }
  }

  public final void setCurrent(Displayable displayable)
  {
    synchronized(this)
    {

        {
          // An alert request records the screen beneath it in previous; the check throws if
          // current is itself an Alert.
          if(displayable instanceof Alert)
          {
            Alert alert = (Alert) displayable;
            Displayable currentScreen = this.current;
            Alert currentAlert = currentScreen instanceof Alert ? (Alert) currentScreen : null;
            if(currentAlert != null)
            {
              throw new IllegalArgumentException("Alert next cannot be another alert.");
            }
            synchronized(this)
            {
              this.next = alert;
              this.previous = currentScreen;
            }
          }
          else
          {
            // Requests are not queued: two setCurrent calls before the loop's next pass leave only
            // the last one in next.
            this.previous = null;
            this.next = displayable;
          }
        }
    }
  }

  public final void paint(GraphicsContext graphics)
  {
    Displayable displayable = this.current;
    Alert alert = this.alert;
    if(displayable == null && alert == null)
    {
      graphics.setColor(-1);
      graphics.fillRect(0, 0, MainPanel.getScreenWidth(), MainPanel.getScreenHeight());
      return;
    }
    if(displayable != null)
    {
      graphics.reset();
      displayable.paint(graphics);
      graphics.reset();
    }
    // The alert is painted over the current screen.
    if(alert != null)
    {
      graphics.reset();
      alert.paint(graphics);
      graphics.reset();
    }
  }

  public final void setShown(boolean shown)
  {
    Displayable displayable = this.alert;
    if(displayable == null)
    {
      displayable = this.current;
    }
    if(displayable != null)
    {
      displayable.setShown(this, shown);
    }
  }

  public final boolean vibrate(int duration)
  {
      Vibrator v = (Vibrator) panel.getContext().getSystemService(Context.VIBRATOR_SERVICE);
      
    try
    {
      // A duration of 0 cancels vibration; any other value is passed to Vibrator.vibrate in
      // milliseconds, and false is returned only on SecurityException.
      if (duration == 0)
      {
        v.cancel();
      }
      else
      {
        v.vibrate(duration);
      }
    }
    catch(SecurityException e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public final void notifySizeChanged()
  {
    Displayable displayable = this.alert;
    if(displayable == null)
    {
      displayable = this.current;
    }
    if(displayable != null)
    {
      displayable.onSizeChanged();
    }
  }

  public final void keyPressed(int keyCode)
  {
    Displayable displayable = this.alert;
    if(displayable == null)
    {
      displayable = this.current;
    }
    if(displayable != null)
    {
      displayable.keyPressed(keyCode);
    }
  }

  public final void pointerReleased(int x, int y)
  {
    Displayable displayable = this.alert;
    if(displayable == null)
    {
      displayable = this.current;
    }
    if(displayable != null)
    {
      displayable.pointerReleased(x, y);
    }
  }

  public final void stop()
  {
    // The loop checks running once per pass, so it ends after finishing the current pass and its
    // sleep.
    this.running = false;
  }

  public final void keyRepeated(int keyCode)
  {
    Displayable displayable = this.alert;
    if(displayable == null)
    {
      displayable = this.current;
    }
    if(displayable != null)
    {
      displayable.keyRepeated(keyCode);
    }
  }

  public final void pointerDragged(int x, int y)
  {
    Displayable displayable = this.alert;
    if(displayable == null)
    {
      displayable = this.current;
    }
    if(displayable != null)
    {
      displayable.pointerDragged(x, y);
    }
  }

  public final void repaint()
  {
    this.panel.repaintScreen();
  }

  public final void keyReleased(int keyCode)
  {
    Displayable displayable = this.alert;
    if(displayable == null)
    {
      displayable = this.current;
    }
    if(displayable != null)
    {
      displayable.keyReleased(keyCode);
    }
  }

  @Override
  public final void run()
  {
    int i;
    Displayable active; // Displayable or alert
    long now;
    while(this.running)
    {
        synchronized(this)
        {
          if(this.next != null)
          {
            // If there is an alert, hide that.
            if(this.alert != null)
            {
              // Example: A is current and alert X is requested, so A is hidden and X is shown over
              // it; then B is requested, so X is hidden and cleared, A is not hidden twice, and B
              // becomes current and is shown.
              this.alert.setShown(this, false);
              this.alert = null;
            }
            // else, hide the current displayable if there is one.
            else if (this.current != null)
            {
              this.current.setShown(this, false);
            }

            // If next is an alert, set the alert.
            if(this.next instanceof Alert)
            {
              // current stays unchanged, so the old screen is still painted beneath the alert.
              this.alert = (Alert) this.next;
            }
            // Else set the current Displayable.
            else
            {
              this.current = this.next;
            }

            // Reset time since last update.
            this.lastUpdate = 0L;

            // Show the next Displayable.
            this.next.setShown(this, true);

            // Reset the 'next'.
            this.next = null;
          }
        }
      // active points to the alert if there is one. Else it points to the current Displayable.
      active = this.alert;
      if(active == null)
      {
        active = this.current;
      }

      if(active != null)
      {
        // Get the current time
        now = System.currentTimeMillis();


        // A layer that can accept input, or a fresh switch, stamps now; otherwise lastUpdate only
        // moves forward, to the layer's lastShownTime if later, or to now when a ticker is set and
        // 50 ms have passed. Example: lastUpdate 1000 and now 1060 gives 1060, while now 1030
        // keeps 1000.
        if(active.canAcceptInput() || this.lastUpdate == 0L)
        {  // If the Displayable/alert can take input (repaintReady) or if no update has been done yet
           // set last update to current time.
          lastUpdate = now;
        }
        else
        {
          // Get the time at which this Displayable/Alert was last hidden.
          long lastShowTime = active.getLastShownTime();

          if(this.panel != null)
          {
            if(lastShowTime > lastUpdate)
            {
              lastUpdate = lastShowTime;
            }
            else if(active.getTicker() != null && now >= lastUpdate + 50L)
            {
              lastUpdate = now;
            }
          }
        }
      }

      // Run the queued tasks.
      Ticker.resetTextPositions(MainPanel.getScreenWidth());
      // The count is read once, so tasks added while these run wait for the next pass.
      for(i = pendingTasks.size() - 1; i >= 0; i--)
      {
        ((Runnable) this.pendingTasks.poll()).run();
      }
      try
      {
        // The 10 ms sleep caps the loop near 100 passes a second; an interrupt only ends the sleep
        // early.
        Thread.sleep(10);
        Thread.yield();
      }
      catch(InterruptedException e)
      {
      }
    }
  }
}
