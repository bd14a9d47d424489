package unnamed;

import android.graphics.Rect;

import com.mellenia.android.crash_test_dummies_lp.KeyMap;
import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Base for everything the display can show. It keeps commands, title and ticker, and draws the
 * title bar, the soft-key bar and the command popup.
 */
public abstract class Displayable
{

  /**
   * These shared slots supply the fixed Menu, Select and Cancel soft-key labels.
   */
  static final CommandSlot cmdMenu = new CommandSlot(new MenuCommand("Menu", 4, 1, (byte) 0));

  static final CommandSlot cmdSelect = new CommandSlot(new MenuCommand("Select", 4, 1, (byte) 0));;

  static final CommandSlot cmdCancel = new CommandSlot(new MenuCommand("Cancel", 3, 1, (byte) 0));;

  static final CommandSlot[] EMPTY_COMMANDS = new CommandSlot[0];

  private final HashSet commandSet;

  private final ArrayList commandList;

  private Ticker ticker;

  private CommandSlot[] visibleCommands;

  private int selectedIndex;

  private int firstIndex;

  protected int pressedIndex;

  private boolean shown;

  protected boolean selectMode;

  private String title;

  protected DisplayThread owner;

  private CommandSlot defaultCommand;

  private long lastShownTime;

  private Displayable()
  {
    this.commandSet = new HashSet();
    this.commandList = new ArrayList();
    this.visibleCommands = EMPTY_COMMANDS;
    this.title = null;
  }

  protected Displayable(byte unused)
  {
    this();
  }

  /**
   * Chooses the left soft key. Select mode always shows Select. A single command with no default
   * goes on the key directly. Otherwise the key opens the Menu.
   */
  private CommandSlot getActiveCommand()
  {
    CommandSlot activeCommand;
    // The commandList lock guards selectMode, which setShown clears under the same lock.
    synchronized(this.commandList)
    {
      if(!this.selectMode)
      {
        CommandSlot[] visibleCommands = EMPTY_COMMANDS;
        CommandSlot defaultCommand = getDefaultCommand();
        CommandSlot otherCommand = null;
        if(defaultCommand == null)
        {
          otherCommand = this.defaultCommand;
        }
        if((this.commandList.isEmpty()))
        {
          if(visibleCommands.length == 0)
          {
            // If there are no visible commands and the default is there or not, make it null (None) to avoid conflict with the default command.
            activeCommand = otherCommand;
          }
          else if(visibleCommands.length == 1 && otherCommand == null)
          {
            // If there is only one regular (= not default or None) command, make that the active command.
            activeCommand = visibleCommands[0];
          }
          else
          {
            // More then one command means that there must be a menu to switch between them.
            activeCommand = cmdMenu;
          }
        }
        else if(this.commandList.size() == 1 && visibleCommands.length == 0 && otherCommand == null)
        {
          activeCommand = (CommandSlot) this.commandList.get(0);
        }
        else
        {
          activeCommand = cmdMenu;
        }
      }
      else
      {
        activeCommand = cmdSelect;
      }
    }
    return activeCommand;
  }

  private String getCommandLabel(CommandSlot slot, boolean useLongLabel)
  {
    String label;
    // The ListScreen select command and the Alert dismiss command always get fixed labels, whatever
    // their own label says.
    if(((this instanceof ListScreen) && (slot.command == ListScreen.selectCommand)))
    {
      label = "Select";
    }
    else if(((this instanceof Alert) && slot.command == Alert.cmdDismiss))
    {
      label = "Dismiss";
    }
    else if(useLongLabel && slot.command.getLongLabel() != null)
    {
      label = slot.command.getLabel();
    }
    else
    {
      label = slot.command.getLabel();
    }
    return label;
  }

  /**
   * Right soft key: Cancel in select mode, otherwise the default command. A null default leaves
   * the right key blank.
   */
  private CommandSlot getDefaultCommand()
  {
    CommandSlot slot;
    synchronized(this.commandList)
    {
      if(!this.selectMode)
      {
        slot = this.defaultCommand;
      }
      else
      {
        slot = cmdCancel;
      }
    }
    return slot;
  }

  protected static int getTitleHeight()
  {
    int height = KeyMap.titleFont.getHeight();
    Ticker.getDefault();
    // Room for two title lines plus 3 px. A 14 px font gives 14 * 2 + 3 = 31.
    return Math.max(height * 2, 0) + 3;
  }

  protected static final int getSoftKeyHeight()
  {
    // A 14 px font gives a 19 px soft-key bar.
    return KeyMap.softKeyFont.getHeight() + 5;
  }

  protected void setShown(DisplayThread displaythread, boolean newState)
  {
    // The owner and the shown flag change only on a real transition.
    if(this.shown == newState)
    {
      return;
    }
    this.owner = displaythread;
    this.shown = newState;
    // Hiding a screen leaves select mode. lastShownTime is recorded only when the screen was
    // hidden in select mode.
    if(!newState && this.selectMode)
    {
      synchronized(this.commandList)
      {
        this.selectMode = false;
      }
      this.lastShownTime = System.currentTimeMillis();
    }
  }

  protected boolean pointerPressed(int x, int y)
  {
    return false;
  }

  protected boolean pointerReleased(int x, int y)
  {
    return false;
  }

  protected boolean keyPressed(int keyCode)
  {
    return false;
  }

  protected boolean pointerDragged(int x, int y)
  {
    return false;
  }

  protected boolean keyRepeated(int keyCode)
  {
    return false;
  }

  protected boolean keyReleased(int keyCode)
  {
    return false;
  }

  protected abstract void paint(GraphicsContext graphics);

  protected abstract boolean canAcceptInput();

  protected void onSizeChanged()
  {
  }

  public int getWidth()
  {
    return MainPanel.getScreenWidth();
  }

  public int getHeight()
  {
    return MainPanel.getScreenHeight();
  }

  public final Ticker getTicker()
  {
    return this.ticker;
  }

  protected final long getLastShownTime()
  {
    return this.lastShownTime;
  }

  protected final void paintTitle(GraphicsContext graphics)
  {
    if(!this.shown)
    {
      return;
    }
    int titleTextHeight = KeyMap.titleFont.getHeight();
    int titleHeight = getTitleHeight();
    int barHeight = 1;
    if(this.ticker != null)
    {
      Ticker.getDefault();
    }
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, MainPanel.getScreenWidth(), titleHeight);
    graphics.setColor(0);
    graphics.drawLine(0, titleHeight - 1, MainPanel.getScreenWidth(), titleHeight - 1);

    // Calculate where the title will be drawn
    int leftX = 2;
    int rightX = 2;
    // The usable text width is the screen width less 2 px on each side.
    int clipRight = MainPanel.getScreenWidth() - leftX - rightX; // Right clip

    // SPLIT THE TITLE OVER AT MOST 2 LINES


    // Preparations
    ArrayList lines = new ArrayList(3);
    StringBuilder currentLine = new StringBuilder();
    StringBuilder currentWord = new StringBuilder();
    int currentLineWidth = 0;
    int currentWordWidth = 0;

    // The char array gets one extra character, a newline, so the last word is always flushed.
    int extraChars = 1;
    String title = this.title != null ? this.title : "Application Name";
    TextFont titleFont = KeyMap.titleFont;
    int spaceWidth = titleFont.charWidth(' ');
    char chars[] = new char[title.length() + extraChars];
    title.getChars(0, title.length(), chars, 0);

    // The appended newline forces the last pending word to be flushed into a line.
    chars[title.length()] = '\n';
    for(int i = 0; i < chars.length; i++)
    {
      char c = chars[i];  // Current character being looked at.
      int charWidth = titleFont.charWidth(c); // Width of this character.
      switch(c)
      {
        // Take away whitespace
        case ' ':
        case '\t':
          // flush the current word's characters into the line
          // if there is nothing in the line, make up a new one.
          // Else we should where possible append the word including previous whitespace.
          if(currentLine.length() == 0)
          {
            // A leading space with no word yet starts the line with a single space.
            if(currentWord.length() == 0)
            { // If there is no word
              currentLine.append(' ');
              currentLineWidth = spaceWidth;
            }
            else
            {  // Yes there is a word
              currentLine.append(currentWord);
              currentLineWidth += currentWordWidth;
            }
          }
          else if(currentWordWidth + currentLineWidth + spaceWidth <= clipRight)
          // If there is something in the line AND there is enough room
          // append the current word to the line together with the whitespace character.
          {
            currentLine.append(' ');
            currentLine.append(currentWord);
            currentLineWidth += currentWordWidth + spaceWidth;
          }
          else
          {
            // If there is something in the line but not enough room, terminate the current line
            // and put the word on the next line.
            lines.add(currentLine.toString());
            currentLine.setLength(0);
            currentLine.append(currentWord.toString());
            currentLineWidth = currentWordWidth;
          }
          currentWordWidth = 0;
          currentWord.setLength(0);
          break;
        // A newline flushes the current word and ends the line.
        case 10: // This is a newline!
          if(currentLine.length() == 0)
          {
            // With an empty line, the pending word becomes a line on its own, even when it is
            // empty.
            lines.add(currentWord.toString());
          }
          else if(currentWordWidth + currentLineWidth + spaceWidth <= clipRight)
          {
            // Append the word and flush the whole line.
            currentLine.append(' ');
            currentLine.append(currentWord);
            lines.add(currentLine.toString());

            currentLine.setLength(0);
            currentLineWidth = 0;
          }
          else
          {
            // If there is not enough room to fit
            lines.add(currentLine.toString());
            lines.add(currentWord.toString());
            currentLine.setLength(0);
            currentLineWidth = 0;
          }
          currentWord.setLength(0);
          currentWordWidth = 0;
          break;
        // Append to the current word
        default:
          // A word wider than the usable width is broken mid-word. The line and the partial word
          // are flushed, and this character starts a new word.
          if(currentWordWidth + charWidth <= clipRight)
          {
            currentWord.append(c);
            currentWordWidth += charWidth;
          }
          // Flush the current word because there is not enough room.
          else
          {
            if(currentLine.length() != 0)
            {
              lines.add(currentLine.toString());
            }
            lines.add(currentWord.toString());
            currentLine.setLength(0);
            currentWord.setLength(0);
            currentWord.append(c);
            currentLineWidth = 0;
            currentWordWidth = charWidth;
          }
          break;
      }
      // Scanning stops once two lines exist. The rest of the title is dropped, with no ellipsis.
      if(lines.size() >= 2) // Only allow 2 lines
      {
        break;
      }
    }

    // Make sure the array has no more than 2 items. Remove some from the back.
    while(lines.size() > 2)
    {
      lines.remove(lines.size() - 1);
    }

    // Back to an array
    String[] splitTitle = (String[]) lines.toArray(new String[lines.size()]);

    // Actual title Printing
    int topMargin = 2;
    int bottomMargin = 2;

    int spaceAvailable = topMargin + bottomMargin + barHeight;
    int numLines = splitTitle.length;

    // Leftover height is shared among numLines + 1 gaps. With a 31 px bar and 14 px text, one line
    // gives (31 - 5 - 14) / 2 = 6. Two lines give -2 / 3 = 0.
    int amountAvailableForWhiteSpace = (titleHeight - spaceAvailable - numLines * titleTextHeight);
    int surplusSpaces = numLines + 1;
    int space = amountAvailableForWhiteSpace / surplusSpaces;

    int titleY = 0;
    // Start actually drawing
    titleY += space; // Space at top so the text is vertically centered.
    titleY += topMargin; // Top margin.
    graphics.setFontInfo(KeyMap.titleFont);
    graphics.setColor(0);

    for(int index = 0; index < splitTitle.length; index++)
    {
      graphics.drawString(splitTitle[index], leftX, titleY);
      titleY += titleTextHeight + space;
    }

    // Only if the titlebar has a ticker.
    if(this.ticker != null)
    {
      MainPanel.getScreenWidth();
    }
  }

  protected final void paintCommands(GraphicsContext graphics)
  {
    if(!this.shown)
    {
      return;
    }
    Rect clip = graphics.getClipBounds();
    CommandSlot active = getActiveCommand();
    CommandSlot defaultSlot = getDefaultCommand();
    int height = getSoftKeyHeight();
    int y = getHeight() - height;
    graphics.setColor(0xffffff);
    graphics.fillRect(0, y, getWidth(), height);
    graphics.setColor(0);
    graphics.drawLine(0, y, getWidth() - 1, y);
    graphics.setColor(0);
    graphics.setFontInfo(KeyMap.softKeyFont);
    int textHeight = KeyMap.softKeyFont.getHeight();
    // Text is centred vertically in the bar.
    int textY = (height - textHeight) / 2 + y;
    if(active != null)
    {
      // The left label is clipped to the left half less 2 px, so a long label cannot run into the
      // right one.
      graphics.setClip(0, y, getWidth() / 2 - 2, height);
      graphics.drawString(getCommandLabel(active, false), 2, textY);
    }
    if(defaultSlot != null)
    {
      String label = getCommandLabel(defaultSlot, false);
      int stringWidth = KeyMap.softKeyFont.stringWidth(label);
      int labelX = (getWidth() - 2 - stringWidth);
      int rightStart = (getWidth() / 2) + 2;
      // The right label is right-aligned with a 2 px margin, but it never starts left of centre +
      // 2.
      if(labelX < rightStart)
      {
        labelX = rightStart;
      }
      graphics.setClip(rightStart, y, getWidth() / 2 - 4, height);
      graphics.drawString(label, labelX, textY);
    }
    // Restores the caller's clip before the popup is drawn.
    graphics.setClipBounds(clip);
    if(this.selectMode)
    {
      int rowX;
      // The popup shows at most 5 rows, and firstIndex + rows must stay within visibleCommands.
      // Height is rows * textHeight + 5.
      int visibleCount = Math.min(this.visibleCommands.length, 5);
      int menuHeight = (visibleCount * textHeight) + (2 * 2) + 1;
      int maxLabelWidth = 0;
      for(int index = this.visibleCommands.length - 1; index >= 0; index--)
      {
        int labelWidth = KeyMap.softKeyFont.stringWidth(getCommandLabel(this.visibleCommands[index], true));
        if(labelWidth > maxLabelWidth)
        {
          maxLabelWidth = labelWidth;
        }
      }
      // The popup is as wide as the widest label plus 4 px, capped at the screen width less 6 px.
      int width = Math.min(maxLabelWidth + 4, getWidth() - 6);
      // The popup sits 1 px above the soft-key bar.
      int menuY = y - menuHeight - 1;
      int clipInset = 4;
      graphics.setColor(0xffffff);
      graphics.fillRect(1, menuY, width, menuHeight);
      int diff = this.selectedIndex - this.firstIndex;
      // The highlight is drawn only when the selected entry lies inside the visible window.
      if((diff >= 0) && (diff < visibleCount))
      {
        graphics.setColor(128);
        graphics.fillRect(1, (diff * textHeight) + menuY + 2 + 1, width, textHeight);
      }
      graphics.setColor(0);
      graphics.drawRectOutline(menuY, width - 1, menuHeight - 1);
      graphics.setColor(0);
      graphics.setFontInfo(KeyMap.softKeyFont);
      menuY += 3;
      graphics.setClip(3, menuY, width - clipInset, menuHeight - clipInset - 1);
      for(int row = 0; row < visibleCount; row++)
      {
        int commandIndex = this.firstIndex + row;
        String rowLabel = getCommandLabel(this.visibleCommands[commandIndex], true);
        if(commandIndex == this.selectedIndex)
        {
          graphics.setColor(0xffffff);
          rowX = 3;
          graphics.drawString(rowLabel, rowX, menuY);
          graphics.setColor(0);
        }
        else
        {
          rowX = 3;
          graphics.drawString(rowLabel, rowX, menuY);
        }
        menuY += textHeight;
      }
      graphics.setClipBounds(clip);
    }
  }
}
