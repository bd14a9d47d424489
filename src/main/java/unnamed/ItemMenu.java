package unnamed;

import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.util.Vector;

/**
 * ItemMenu — A menu or alert dialog with selectable items.
 */
public final class ItemMenu
{
    /**
     * Pending key repeat direction.
     */
	private int pendingMove = 0;
	/**
	 * Inclusive index range of the items currently drawn. paint() walks firstVisible..lastVisible,
	 * and both ends must stay inside items.
	 */
	private int firstVisible = 0, lastVisible = 0;

    /**
     * Items in this menu.
     */
	Vector items  = new Vector();

    /**
     * Currently selected item index.
     */
	public int selected      = -1;

    /**
     * X position of the menu.
     */
	public int x;

    /**
     * Y position of the menu.
     */
	public int y;

    /**
     * Width of the menu.
     */
	public int width;

    /**
     * Height of the menu.
     */
	public int height;

    /**
     * Text anchor (HCENTER | TOP).
     */
	public int anchor        = 17;

    /**
     * Index of heading image (-1 for none).
     */
	private int imgIndex = -1;

    /**
     * Menu type (TYPE_DRAW, TYPE_RESULTS, TYPE_LEVEL_LIST, etc.).
     */
	public byte type         = -1;

    /**
     * Space reserved for the side buttons (largest button height).
     */
	private byte softKeyHeight = 0;

    /**
     * Whether to wrap around at top/bottom.
     */
	public boolean wrap      = true;

    /**
     * Extra offset for horizontal centering.
     */
	public  int extraOffset  = 0;

    /**
     * Menu rendering mode (LIST_MODE, ALERT_MODE, SCROLL_MODE).
     */
	public byte mode         = LIST_MODE;
	/**
	 * Whether a drag operation moved selection.
	 */
	private boolean dragMoved    = false;

    /**
     * Current scroll offset in pixels.
     */
	public int scrollOffset  = 0;

    /**
     * Total content height for scrolling.
     */
	public int contentHeight = 0;

	/**
	 * Touch-down Y, plus the firstVisible (list mode) or scrollOffset (scroll mode) at touch-down.
	 * scrollBy() measures each drag against these.
	 */
	private int pressY, pressStart;
	/**
	 * Set when a press lands in an arrow zone, so the matching release does not also select an
	 * item.
	 */
	private boolean touchOnArrow;
	/**
	 * Whether currently in drag mode.
	 */
	public boolean dragging      = false;

	/**
	 * Soft-key items drawn in the bottom corners. Their heights reserve softKeyHeight at the bottom
	 * of the menu.
	 */
	public MenuItem leftItem, rightItem;

    /**
     * Receives key events and commands from this menu.
     */
	public  GameScreen listener;

    // ---- Menu Types ----
    private static final byte TYPE_DRAW       = 0;
    private static final byte TYPE_RESULTS    = 11;
    private static final byte TYPE_LEVEL_LIST = 13;
    private static final byte TYPE_TITLE      = 17;
    private static final byte TYPE_MESSAGE    = 22;
    private static final byte TYPE_LOADING    = 23;
    private static final byte TYPE_LEVEL_CARD = 24;

    // ---- Modes ----
    private static final byte LIST_MODE       = 0;
    private static final byte ALERT_MODE      = 1;
    private static final byte SCROLL_MODE     = 2;

    // ---- Layout Constants ----
    public static int topInset, headingGap, itemGap, sideInset, bottomInset, scrollAdjust;

    static
    {
    	// Registers the class with MainPanel, then sets the layout values once now.
    	MainPanel.addClassToInit(ItemMenu.class);
    	_initStatic();
    }
	public final static void _initStatic()
    {
        // Every value is reset before the density scaling, so repeated calls never compound it.
        // For example, high density always gives headingGap 6, itemGap 4, sideInset 4,
        // bottomInset 4 and scrollAdjust -2.
        topInset = 0; headingGap = 3; itemGap = 2; sideInset = 2; bottomInset = 2;
        scrollAdjust = -1;

        // doubleHi is tested first, so the giant values apply only when it is false.
        if (GameScreen.doubleHi)    { topInset=6; headingGap*=2; itemGap*=2; sideInset*=2; bottomInset*=2; scrollAdjust*=2; }
        else if (GameScreen.giant)  { topInset=4; headingGap=5; itemGap=3; sideInset=3; bottomInset=3; scrollAdjust=-2; }
    }

    //============================================================
    // Constructor
    //============================================================

    /**
     * Create a new ItemMenu.
     *
     * @param x     X position
     * @param y     Y position
     * @param w     Width
     * @param h     Height
     * @param img   Heading image index (-1 for none)
     */
    public ItemMenu(int x, int y, int w, int h, int img)
    {
        // anchor already holds its initial 17 here (HCENTER | TOP), so only the HCENTER test below
        // passes. For example, w = 200 gives extraOffset 100.
        this.width  = w;
        this.height = h;
        this.x      = x;
        this.y      = y;

        // HCENTER
        if ((anchor & 1) != 0)
            this.extraOffset = w >> 1;
        // LEFT
        if ((anchor & 4) != 0)
            this.extraOffset = 0;

        this.imgIndex = img;
    }

    //============================================================
    // Item Management
    //============================================================

    /**
     * Remove all items from this menu.
     */
    public final void removeAllItems()
    {
        items.removeAllElements();
    }

    /**
     * Add a pre-constructed MenuItem to this menu.
     *
     * @param item  MenuItem to add
     */
    public final void addItem(MenuItem item)
    {
        items.addElement(item);
    }

    /**
     * Add a typed item with data to this menu.
     *
     * @param type      MenuItem kind
     * @param data      Item data (String, BitmapImage, or String[])
     */
    public final void addTyped(byte type, Object data)
    {
        // Multi-line text becomes an alert with one item per line
        if (type == 2)
        {
            // Multi-line data must be a String[]. Each line becomes its own kind 1 item, so alert
            // paging moves line by line.
            this.mode = ALERT_MODE;
            for (int i = 0; i < ((String[])data).length; i++)
            {
                this.addItem(new MenuItem((byte)1, ((String[])data)[i]));
            }
        }
        else
        {
            this.addItem(new MenuItem(type, data));
        }
    }

    //============================================================
    // Layout (called after all items added)
    //============================================================

    /**
     * Layout the menu — compute positions of all items.
     */
    public final void layout()
    {
    	int i;
    	
    	// Both values are rebuilt from scratch on every layout, so layout() can be re-run after
    	// items change.
    	firstVisible = 0;
    	contentHeight = 0;
    	
    	// Find first visible item
        if (mode != SCROLL_MODE)
        {
	        if (!items.isEmpty())
	        {
	            // This scan has no upper bound, so a non-empty list needs at least one visible
	            // item.
	            while (!((MenuItem)items.elementAt(firstVisible)).isVisible())
	                firstVisible++;
	            // The selection starts on the first visible item even if it is not selectable.
	            selected = firstVisible;
	            lastVisible = firstVisible;
	            
	            for (i = 0; i < items.size(); i++)
	            {
	                MenuItem item = (MenuItem)items.elementAt(i);
	                if (item.isVisible())
	                    contentHeight += item.height;
	            }
	        }
	        else
	        {
	            // An empty list leaves selected at -1, and handleKey then skips all navigation and
	            // value keys.
	            selected = -1;
	        }
        }
        else if(!items.isEmpty())
        {
            // Scroll mode spans every item. lastVisible is provisional until updateWindow(false)
            // below trims it by scrollOffset.
            selected = firstVisible;
        	lastVisible = items.size() - 1;
	        contentHeight = 0;
	        
	        for (i = 0; i < items.size(); i++)
	        {
	        	contentHeight += ((MenuItem)items.elementAt(i)).height;
	        }
	        // Five extra pixels let the last item scroll fully clear of the bottom edge.
	        contentHeight += 5;
        }
        
        // Compute softKeyHeight from button heights
        if (leftItem != null && leftItem.height > softKeyHeight)
            softKeyHeight = (byte)leftItem.height;
        // softKeyHeight only ever grows across layouts; it is a byte, so heights above 127 do not
        // survive the cast. For example, button heights 20 and 24 give 24.
        if (rightItem != null && rightItem.height > softKeyHeight)
            softKeyHeight = (byte)rightItem.height;
        // The loading form always reserves the OK button's height, overriding the larger of the
        // side items.
        if (type == TYPE_LOADING)
            softKeyHeight = (byte)GameScreen.okButton.height;
        
        // Must run after softKeyHeight is final, because updateWindow subtracts it from the usable
        // height.
        updateWindow(false);
        
        // Vertical centering if content small enough
        int availableHeight = height - softKeyHeight - bottomInset;
        // Example: height 200, softKeyHeight 24 and bottomInset 2 leave 174; a 30-pixel heading
        // with headingGap 3 leaves 141. contentHeight 100 then centres with scrollOffset
        // (141 - 100) >> 1 = 20.
        if (imgIndex >= 0)
            availableHeight -= GameScreen.images[imgIndex].getHeight() + headingGap;
        
        if (!items.isEmpty())
        {
            if (contentHeight < availableHeight)
            {
                scrollOffset = (availableHeight - contentHeight) >> 1;
            }
            else if (mode == LIST_MODE)
            {
            	// An overflowing list centres only the window that fits. Alert and scroll modes
            	// that overflow keep their previous scrollOffset.
            	int totalHeight = 0;
                for (i = firstVisible; i <= lastVisible; i++)
                {
                	totalHeight += ((MenuItem)items.elementAt(i)).height;
                }
                scrollOffset = (availableHeight - totalHeight) >> 1;
            }
        }
    }

    //============================================================
    // Selection
    //============================================================

    /**
     * Move selection up (true) or down (false).
     */
    private void moveSelection(boolean up)
    {
    	int oldSelected;
        int size = items.size();

        if (up)
        {
            // At the top in list or alert mode: with wrap the selection jumps to the last item and
            // the window is rebuilt upward from it; without wrap nothing changes.
            if (selected <= 0 && mode != SCROLL_MODE)
            {
                if (wrap)
                {
                    selected = size - 1;
                    lastVisible = size - 1;
                    updateWindow(up);
                }
            }
            else
            {
                // Alert mode pages by whole windows. The new page ends just above the old one, and
                // updateWindow(true) finds its first line.
                if (mode == ALERT_MODE)
                {
                    if (firstVisible - 1 >= 0)
                    {
                        lastVisible = firstVisible - 1;
                        selected = lastVisible;
                        updateWindow(up);
                    }
                }
                else 
                {	
                	if (mode != SCROLL_MODE)
                	{
	                    // Skips non-selectable items upward. If none remains above, the old
	                    // selection is restored. Each step above the window shrinks lastVisible by
	                    // one and recomputes firstVisible.
	                    oldSelected = selected;
	                    selected--;
	                    
	                    while (!((MenuItem)items.elementAt(selected)).isSelectable())
	                    {
	                        selected--;
	                        if (selected < 0)
	                        {
	                            selected = oldSelected;
	                            break;
	                        }
	                        if (selected < firstVisible)
	                        {
	                            lastVisible--;
	                            updateWindow(up);
	                        }
	                    }
	                    
	                    if (selected < firstVisible)
	                    {
	                        lastVisible--;
	                        updateWindow(up);
	                    }
	                }
	                else if (canScrollUp())
	                {
	                	// Scroll mode moves the content 8 pixels per step. A less negative
	                	// scrollOffset shows earlier content.
	                	scrollOffset += 8;
	                	updateWindow(true);
	                }
                }
            }
        }
        else
        {
            // At the bottom: with wrap the selection and window return to the first item.
            if (selected >= size - 1 && mode != SCROLL_MODE)
            {
                if (wrap)
                {
                    selected = 0;
                    firstVisible = 0;
                    lastVisible = 0;
                    updateWindow(up);
                }
            }
            else
            {
                if (mode == ALERT_MODE)
                {   
                    // Forward paging: the next page starts right after the current lastVisible.
                    if (lastVisible + 1 < size)
                    {
                        firstVisible = lastVisible + 1;
                        selected = firstVisible;
                        updateWindow(up);
                    }
                }
                else 
                {
                	if (mode != SCROLL_MODE)
                	{	                        
	                    // Mirror of the upward search. Running past the end restores the old
	                    // selection, and each step below the window advances firstVisible by one.
	                    oldSelected = selected;
	                    selected++;
	                    
	                    while (!((MenuItem)items.elementAt(selected)).isSelectable())
	                    {
	                        selected++;
	                        if (selected >= items.size())
	                        {
	                            selected = oldSelected;
	                            break;
	                        }
	                        if (selected > lastVisible)
	                        {
	                            firstVisible++;
	                            updateWindow(up);
	                        }
	                    }
	                    
	                    if (selected > lastVisible)
	                    {
	                        firstVisible++;
	                        updateWindow(up);
	                    }
                	}
                	else if (canScrollDown())
                	{
                		scrollOffset -= 8;
                		updateWindow(false);
                	}
                }
            }
        }
    }

    /**
     * Recalculate which items are visible within the display window.
     */
    private void updateWindow(boolean upward)
    {
        int size = items.size();
        // The usable height excludes the heading image plus itemGap, and the soft-key strip
        // (softKeyHeight + bottomInset) when one exists.
        int available = height;
        MenuItem item;
        
        if (imgIndex >= 0)
            available -= GameScreen.images[imgIndex].getHeight() + itemGap;
        if (softKeyHeight > 0)
            available -= softKeyHeight + bottomInset;
        
        if (mode != SCROLL_MODE)
        {
	        // Upward adjust keeps lastVisible fixed and pulls firstVisible back while items fit.
	        // Example: available 100, items of 30, lastVisible 5 gives firstVisible 3 (items 3 to
	        // 5 use 90 pixels).
	        if (upward)
	        {
	            // Adjusting upward — find first visible, walking up from the last
	            for (int i = lastVisible + 1; --i >= 0;)
	            {
	                item = (MenuItem)items.elementAt(i);
	                if (available - item.height < 0)
	                    return;
	                firstVisible = i;
	                available -= item.height;
	            }
	        }
	        else
	        {
	            // Adjusting downward — find last visible, walking down from the first
	            for (int i = firstVisible; i < size; i++)
	            {
	                item = (MenuItem)items.elementAt(i);
	                if (available - item.height < 0)
	                    return;
	                lastVisible = i;
	                available -= item.height;
	            }
	        }
        }
        else
        {
	        // Scroll mode
	        int offset = -(this.scrollOffset);
	        // offset is the number of pixels scrolled past the top. Example: scrollOffset -50 with
	        // 20-pixel items consumes items 0 to 2, and the step back below sets firstVisible to
	        // 2. That item spans 40..60, so it is partly visible and still drawn.
	        firstVisible = 0;
	        while(offset > 0)
	        {
	        	offset -= ((MenuItem)items.elementAt(firstVisible)).height;
	        	firstVisible++;
	        }
	        if (firstVisible > 0)
	        	firstVisible--;
	        
	        if (firstVisible > items.size() - 1)
	        {
	        	firstVisible = items.size() - 1;
	        }
	        lastVisible = firstVisible;
	        
	        // The current item's height is subtracted before advancing, so a partly visible bottom
	        // item is included. lastVisible never passes the last index.
	        while (available > 0)
	        {
	        	if (!(lastVisible < (items.size() - 1)))
	        		break;
	        	
	        	available -= ((MenuItem)items.elementAt(lastVisible)).height;
	        	lastVisible++;
	        }
        }
    }

    /**
     * Whether there are items above the visible area.
     */
    private boolean canScrollUp()
    {
        if (firstVisible > 0 && ((MenuItem)items.elementAt(firstVisible - 1)).isVisible())
            return true;
        // In scroll mode any negative offset means content sits above the clip.
        if (mode == SCROLL_MODE && scrollOffset < 0)
            return true;
        return false;
    }

    /**
     * Whether there are items below the visible area.
     */
    private boolean canScrollDown()
    {
        if (lastVisible < items.size() - 1 && ((MenuItem)items.elementAt(lastVisible + 1)).isVisible())
            return true;
        // Scroll mode allows scrolling down while the scrolled distance is at most contentHeight
        // minus the visible height.
        if (mode == SCROLL_MODE)
        {
        	return (-scrollOffset) <= (contentHeight - visibleHeight());
        }
        return (-scrollOffset) < (contentHeight - height + softKeyHeight);
    }

    /**
     * Total visible height of the menu.
     */
    private int visibleHeight()
    {
        // With no heading, height 200, softKeyHeight 24 and bottomInset 2 give 200 - 26 - 2 = 172.
        // The message type keeps its full height minus 2.
        int topY = 0, h = this.height;
        
        if (imgIndex >= 0)
            topY = GameScreen.images[imgIndex].getHeight() + itemGap + headingGap;
        if (type != TYPE_MESSAGE)
            h -= topY + softKeyHeight + bottomInset;
        
        return h - 2;
    }

    //============================================================
    // Navigation & Actions
    //============================================================
    
    public final void releaseItems()
    {
        for (int i = 0; i < items.size(); i++)
        {
            ((MenuItem)items.elementAt(i)).clearData();
            // The side items are dropped inside the loop, so they are cleared only when the list
            // has at least one item.
            this.leftItem = this.rightItem = null;
        }
    }
    
    public final void scrollBy(int dragY)
    {
        if (this.dragging)
        {
            if (this.mode == LIST_MODE)
            {
            	// All rows are treated as item 0's height, so this needs a non-empty list whose
            	// first item has a non-zero height. Example: itemHeight 20, pressStart 2, pressY
            	// 300, dragY 255 gives 45 / 20 = 2, so newFirst 4.
            	int itemHeight = ((MenuItem)items.elementAt(0)).height;
            	int newFirst = (pressStart + (pressY - dragY) / itemHeight );

                if (newFirst != firstVisible)
                    dragMoved = true;

                // Clamp
                int size = items.size();
                // The shift keeps the window size fixed and is clamped so both ends stay within
                // 0..size-1. The selection is then pulled back inside the window.
                int delta = newFirst - firstVisible;
                if (lastVisible + delta >= size)          
                    delta = size - lastVisible - 1;
                if (firstVisible + delta < 0)
                    delta = -firstVisible;
                firstVisible += delta;
                lastVisible  += delta;

                // Update selection to stay visible
                if (selected < firstVisible)
                    selected = firstVisible;
                else if (selected > lastVisible)
                    selected = lastVisible;
            }
            else if (this.mode == SCROLL_MODE)
            {
            	// A positive start offset means layout() centred short content, so dragging does
            	// not move it.
            	if (this.pressStart <= 0)
            	{
	            	int offset = pressY - dragY;
	            	// Dragging up makes scrollOffset more negative. It is clamped between 0 and
	            	// visibleHeight - contentHeight - 1; for example, 172 and 400 give a floor of
	            	// -229.
	            	scrollOffset = pressStart - offset;
	            	
	            	if (scrollOffset > 0)
	            		scrollOffset = 0;
	            	
	            	if (scrollOffset < (visibleHeight() - contentHeight - 1))
	            		scrollOffset = visibleHeight() - contentHeight - 1;
	            	
	                updateWindow(false);
            	}
            }
        }
    }
    
    /**
     * Handle press events (this is for touch besides just left and right)
     */
    public final void handlePress(int x, int y)
    {
    	touchOnArrow = false;
    	// Presses in the soft-key corners (twice the item's width and height) are left to
    	// handleRelease and never start a drag. Example: a 30x20 left item covers x < 60 and y >
    	// screenHeight - 40.
    	if (this.leftItem != null && x < (leftItem.width << 1) && y > GameScreen.viewHeight - (leftItem.height << 1))
    	{
    		return;
    	}
        if (this.rightItem != null && x > (GameScreen.viewWidth - (rightItem.width << 1)) && y > GameScreen.viewHeight - (rightItem.height << 1))
        {
        	return;
        }
        
    	BitmapImage arrows;
        // Non-message arrows sit at the bottom of the screen. Any touch at or below the arrow top
        // counts as an arrow touch, even outside the arrow's width, and blocks dragging.
        if (type != TYPE_MESSAGE)
        {
        	arrows = GameScreen.images[10];
       	
	        if (arrows != null)
	        {
		        int arrowWidth = arrows.getWidth();
		        int halfArrowHeight = arrows.getHeight() >> 1;
	            int arrowTop = GameScreen.viewHeight - (halfArrowHeight << 1) + scrollAdjust;
	            // The image's upper half is the up arrow and its lower half the down arrow.
	            if (y >= arrowTop - 1)
            	{
        			touchOnArrow = true;

			        if (x >= this.x + (width >> 1) - (arrowWidth >> 1) &&
		                x <= (arrowWidth >> 1) + (this.x + (width >> 1)))
			        {
			        	// Scroll up
		    	        if (canScrollUp() && y < arrowTop + halfArrowHeight)
		                {
		                    listener.keyPressed(50);
		                }
				        // Scroll down
				        if (canScrollDown() && y >= arrowTop + halfArrowHeight)
			            {
			                listener.keyPressed(56);
			            }
			        }
			        return;
            	}
	        }
        }
        else
        {
        	// Message arrows sit just above and below the menu box, with a hit zone twice the arrow
        	// width. A miss falls through to the drag check.
        	arrows = GameScreen.images[11];
	       	
	        int arrowWidth = arrows.getWidth();
		    int halfArrowHeight = arrows.getHeight() >> 1;
            int upArrowY = this.y - halfArrowHeight - 1;
            int downArrowY = this.y + this.height + 1;
            
	        if (x >= this.x + (width >> 1) - arrowWidth &&
                x <= arrowWidth + (this.x + (width >> 1)))
	        {
    	        if (canScrollUp() && (y >= upArrowY - halfArrowHeight && y <= upArrowY + halfArrowHeight))
                {
        			touchOnArrow = true;
    	        	listener.keyPressed(50);
                    return;
                }

		        // Scroll down
		        else if (canScrollDown() && (y >= downArrowY && y <= downArrowY + (halfArrowHeight << 1)))
	            {
        			touchOnArrow = true;
	                listener.keyPressed(56);
	                return;
	            }
	        }
        }
    	// A drag starts only within the menu's vertical span; other touches leave dragging
    	// unchanged.
    	if (y >= this.y && y <= this.y + this.height)
    	{
    		this.dragging = true;
    		
    		this.dragMoved = false;
    		pressY = y;
    		
        	if (this.mode == LIST_MODE)
        	{
        		pressStart = firstVisible;
        	}
        	else if (this.mode == SCROLL_MODE)
        	{
        		pressStart = scrollOffset;
        	}
    	}
    }
    
    /**
     * Handle when finger is lifted from the screen.
     */
    public final void handleRelease(int x, int y)
    {
    	// Lifting the finger stops any scroll-mode key repeat.
    	pendingMove = 0;
        // The draw-type menu treats a 40x40 bottom-left corner as the left command, whether or not
        // a left item exists.
        if (type == TYPE_DRAW && 
        	x < 40 && y > GameScreen.viewHeight - 40)
        {
        	listener.keyPressed(-6);
        	return;
       	}
        // Soft keys fire only when no drag was started by the press.
        if (this.leftItem != null && !dragging && (x < (leftItem.width << 1) && y > GameScreen.viewHeight - (leftItem.height << 1)))
        {
        	listener.keyPressed(-6);
        	return;
        }
        if (this.rightItem != null && !dragging && (x > (GameScreen.viewWidth - (rightItem.width << 1)) && y > GameScreen.viewHeight - (rightItem.height << 1)))
        {
        	listener.keyPressed(-7);
        	return;
        }
    	// A drag that moved the list consumes the release, so it does not also select an item.
    	this.dragging = false;
    	if (this.dragMoved)
    	{
    		this.dragMoved = false;
    		return;
    	}
    	else if (touchOnArrow)
    	{
    		return;
    	}
    	else if (this.mode == LIST_MODE && listener != null)
    	{
    		// Turns the release Y into an item index. The heading (image + itemGap + headingGap) and
    		// scrollOffset are removed, and rows are assumed to be item 0's height. Example:
    		// this.y 40, scrollOffset 20, rows of 30 and y 130 give (110 - 40) / 30 = 2.
    		int startY = y;
    		int finalY;
    		if (imgIndex >= 0)
    		{
    			startY -= GameScreen.images[imgIndex].getHeight() + itemGap + headingGap;
    		}
    		finalY = startY - scrollOffset;
    		
    		int itemHeight = ((MenuItem)items.elementAt(0)).height;
    		int yDelta = ((finalY - this.y) / itemHeight);
    		MenuItem item = null;
    		int item_index = (firstVisible + yDelta);
    		
    		// An index before or past the list throws and is caught here, leaving item null so
    		// nothing is selected.
    		try
    		{
    			item = ((MenuItem)items.elementAt(item_index));
    			// The hit band is the item width + 10, at least 2/5 of the menu width, plus 5 on
    			// each side. The centre is width / 2, without adding x. Example: width 200 and an
    			// item of 50 give 80, so x must lie strictly between 55 and 145.
    			int hitWidth = item.width + 10;
    			int center = width / 2;
    			if (hitWidth < (width * 2 / 5))
    			{
    				hitWidth = (width * 2 / 5);
    			}
    			if (!(x > (center - (hitWidth / 2) - 5) && x < (center + (hitWidth / 2) + 5)))
    			{
    				item = null;
    			}
    		}
    		catch (Exception e)
    		{
    			
    		}
    		
    		if (item != null && item.isSelectable())
    		{    			
    			selected = (item_index);
           		listener.keyPressed(-5);
    		}
    	}
    }
    
    public final void ensureSelectedVisible()
    {
        // This only shifts the window down; a selection above firstVisible is left as is.
        while (selected > lastVisible)
        {
        	firstVisible++;
        	lastVisible++;
        }
    }

    //============================================================
    // Key Handling
    //============================================================

    /**
     * Handle a key press for menu navigation.
     *
     * @param keyCode    Raw key code
     * @param gameAction Mapped game action
     */
    public final void handleKey(int keyCode, int gameAction)
    {
        // Left command priority: the left item's submenu, then the selected item's submenu, then
        // the selected item as a command (except title, results, level card and level list menus),
        // then the left item as a command.
        if (keyCode == 1 || keyCode == 13 || gameAction == 3)
        {
            // Left command
            if (this.leftItem != null)
            {
                if (leftItem.isVisible() && leftItem.menu != null)
                {
                    // A submenu of type 2 is refreshed before it becomes the current form. Here
                    // currentForm changes before handleCommand runs; the right-command branch
                    // calls handleCommand first.
                    if (leftItem.menu.type == 2)
                        GameScreen.updateContinueItem(leftItem.menu);
                    this.listener.currentForm = leftItem.menu;
                    this.listener.handleCommand(this, this.leftItem);
                }
                else if (this.selected >= 0 && 
                         ((MenuItem)items.elementAt(this.selected)).menu != null)
                {
                    MenuItem selItem = (MenuItem)this.items.elementAt(this.selected);
                    if (selItem.menu.type == 2)
                        GameScreen.updateContinueItem(selItem.menu);
                    this.listener.currentForm = selItem.menu;
                }
                else if (this.selected >= 0 && type != TYPE_TITLE && type != TYPE_RESULTS &&
                         type != TYPE_LEVEL_CARD && type != TYPE_LEVEL_LIST)
                {
                    this.listener.handleCommand(this, (MenuItem)this.items.elementAt(this.selected));
                }
                else if (leftItem.isVisible())
                {
                    this.listener.handleCommand(this, this.leftItem);
                }
            }
        }
        else if (keyCode == 2)
        {
            // Right command
            MenuItem right = this.rightItem;
            if (right != null && right.isVisible())
            {
                this.listener.handleCommand(this, right);
                if (right.menu != null)
                {
                    if (right.menu.type == 2)
                        GameScreen.updateContinueItem(right.menu);
                    this.listener.currentForm = right.menu;
                }
            }
        }
        else
        {
            // With no selection (-1), arrow keys do nothing. moveSelection never sets -1, so the
            // selected != -1 test ends the loop after one pass.
            while (this.selected != -1)
            {
                if (keyCode == 16 || gameAction == 5)
                {
                    // Down
                    if (mode == SCROLL_MODE)
                    {
                        // Scroll mode only records the direction; repeatMove() performs the
                        // 8-pixel steps.
                        pendingMove = 1;
                    }
                    else
                    {
                        moveSelection(false);
                    }
                }
                else if (keyCode == 10 || gameAction == 4)
                {
                    // Up
                    if (mode == SCROLL_MODE)
                    {
                        pendingMove = -1;
                    }
                    else
                    {
                        moveSelection(true);
                    }
                }

                if (items.size() == 0 || this.selected != -1 ||
                    (((MenuItem)items.elementAt(this.selected)).isVisible() &&
                     ((MenuItem)items.elementAt(this.selected)).isSelectable()))
                {
                    break;
                }
            }

            // Value keys cycle the selected item forward (14 or action 7) or backward (12 or
            // action 6), and the listener receives the new index.
            if (keyCode == 14 || gameAction == 7)
            {
                if (this.selected != -1 && this.items.size() > 0)
                {
                    MenuItem item = (MenuItem)this.items.elementAt(this.selected);
                    item.cycleValue(14);
                    this.listener.handleItemChange(item, item.valueIndex);
                }
            }
            else if ((keyCode == 12 || gameAction == 6) &&
                     this.selected != -1 && this.items.size() > 0)
            {
                MenuItem item = (MenuItem)this.items.elementAt(this.selected);
                item.cycleValue(12);
                this.listener.handleItemChange(item, item.valueIndex);
            }
        }
    }

    /**
     * Process a pending key repeat move.
     */
    public final void repeatMove()
    {
		// Each call scrolls one 8-pixel step until clearPendingMove() or a release resets
		// pendingMove.
		if (mode == SCROLL_MODE)
		{
			if (pendingMove == 1)
			{
				moveSelection(false);
			}
			else if (pendingMove == -1)
			{
				moveSelection(true);
			}
		}
    }
    
    /**
     * Clear the pending key repeat direction.
     */
    public final void clearPendingMove()
    {
        pendingMove = 0;
    }

    //============================================================
    // Rendering
    //============================================================

    /**
     * Paint this menu to the graphics context.
     *
     * @param g  Graphics object
     */
    public final void paint(GraphicsContext g)
    {
        int itemX = this.x, itemY = this.y;

        // Draw heading image
        if (this.imgIndex >= 0)
        {
        	int needleY;
        	int needleX;
        	needleY = headingGap + (GameScreen.getImage(3).getHeight() >> 1);
        	// The shift halves the whole sum, because >> binds looser than +. Example: widths 10,
        	// 20, 30 in a 200-wide menu give 100 - 30 = 70, then + 10 = 80.
        	needleX = (width >> 1) - (GameScreen.getImage(1).getWidth() + GameScreen.getImage(2).getWidth() + GameScreen.getImage(3).getWidth() >> 1);
        	needleX += GameScreen.getImage(1).getWidth();
            
            // Anchors: 10 = RIGHT | VCENTER, 6 = LEFT | VCENTER
            g.drawImage(GameScreen.getImage(1), needleX, needleY + 3, 10);
            // Image 2 starts one image-3 width right of image 1's right edge, leaving room for the
            // animated frame.
            g.drawImage(GameScreen.getImage(2), needleX + GameScreen.getImage(3).getWidth(), needleY + 3, 6);
            // frameCount / 2 % 3 cycles images 3, 4, 5, changing every two frames.
            g.drawImage(GameScreen.getImage(3 + ((GameScreen.frameCount / 2) % 3)), needleX, needleY, 6);
            
            // Items start below the heading plus itemGap and headingGap. handleRelease subtracts
            // the same amount when it hit-tests.
            itemY += GameScreen.images[imgIndex].getHeight() + itemGap + headingGap;
        }

        // Draw left/right side items (LEFT | BOTTOM, RIGHT | BOTTOM)
        if (this.leftItem != null && this.leftItem.isVisible())
        {
            // Anchors 36 = LEFT | BOTTOM and 40 = RIGHT | BOTTOM, inset from the menu's bottom
            // corners.
            leftItem.drawAt(g, this.x + sideInset, this.y + this.height - bottomInset,
                       36);
        }
        if (this.rightItem != null && this.rightItem.isVisible())
        {
            rightItem.drawAt(g, this.x + this.width - sideInset, this.y + this.height - bottomInset,
                       40);
        }

        // Draw scroll arrows (HCENTER | TOP)
        boolean up = canScrollUp(), down = canScrollDown();
        if (up || down)
        {
	        BitmapImage arrows;
	        int halfArrowHeight;
	        if (type != TYPE_MESSAGE)
	        {
	        	arrows = GameScreen.images[10];
            	
	            halfArrowHeight = arrows.getHeight() >> 1;
	            
	            int arrowTop = GameScreen.viewHeight - (halfArrowHeight << 1) + scrollAdjust;
	            if (up)
	            {
		    	    // The clip shows only the top half of the arrow image. The down branch clips
		    	    // the lower half while drawing from the same origin.
		    	    g.setClip(this.x, arrowTop - 1, this.width, halfArrowHeight);
		            g.drawImage(arrows, this.x + (this.width >> 1), arrowTop - 1,
		                       17);
		            // The clip is reset to the full screen after each half, so later drawing is
		            // not cut off.
		            g.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
	            }
	            if (down)
	            {
		    	    g.setClip(this.x, arrowTop + halfArrowHeight, this.width, halfArrowHeight);
		            g.drawImage(arrows, this.x + (this.width >> 1), arrowTop,
		                       17);
		            g.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
	            }
	        }
	        else
	        {
	        	arrows = GameScreen.images[11];
	        	
	            halfArrowHeight = arrows.getHeight() >> 1;
	            if (up)
	            {
		    	    g.setClip(this.x, this.y - 1 - halfArrowHeight, this.width, halfArrowHeight);
		            g.drawImage(arrows, this.x + (this.width >> 1), this.y - 1 - halfArrowHeight,
		                       17);
		            g.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
	            }
	            if (down)
	            {
		    	    g.setClip(this.x, this.y + this.height + 1, this.width, halfArrowHeight);
		            // Drawing halfArrowHeight higher puts the image's lower half inside the clip
		            // under the box.
		            g.drawImage(arrows, this.x + (this.width >> 1), this.y + this.height + 1 - halfArrowHeight,
		                       17);
		            g.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
	            }
	        }
        }
        
        if (this.mode == SCROLL_MODE)
        {
	    	int left, right, top, bottom;
        	if (type != TYPE_MESSAGE)
        	{
	    		left = this.x;	right = this.x + this.width;
	    		top = itemY;	bottom = this.y + this.height - softKeyHeight - bottomInset;
        	}
        	else
        	{
	    		left = this.x;	right = this.x + this.width;
	    		top = this.y;	bottom = this.y + this.height;
        	}
            // Clips scrolling items to the area between the heading and the soft-key strip (the
            // whole box for the message type).
            g.setClip(left, top, right - left, bottom - top);
        }

        // Draw list items
        itemX += this.extraOffset;
        itemY += scrollOffset;

        if(mode == SCROLL_MODE)
        {
        	// In scroll mode scrollOffset is measured from item 0, so skipped items still advance
        	// itemY.
        	for (int i = 0; i < firstVisible; i++)
        		itemY += ((MenuItem)items.elementAt(i)).height;
        }
        
        if (!this.items.isEmpty())
        {
            for (int i = firstVisible; i <= lastVisible; i++)
            {
            	MenuItem item = (MenuItem)this.items.elementAt(i);
            	// Plain text and value items
                if (item.kind == 0 || item.kind == 4)
                {
                	// Kinds 0 and 4 draw a highlight (image 9, raised by topInset) behind the
                	// selected entry. Kind 0 is drawn a quarter line lower; each translate is
                	// paired with its inverse, using the same font so the two cancel.
                	if (selected == i)
                	{
                		if (item.kind == 0)
                			g.translate(0, BitmapFont.getLineHeight(item.font)/4);
                        g.drawImage(GameScreen.getImage(9), itemX, itemY - topInset,
                                   17);
                                   
                        // fontLabel is swapped in only for this draw, so the item's own font is
                        // unchanged afterwards.
                        int tempFont = item.font;
                        item.font = GameScreen.fontLabel;
                        item.drawContent(g, itemX, itemY, this.anchor);
                        item.font = tempFont;
                		if (item.kind == 0)
                			g.translate(0, -BitmapFont.getLineHeight(item.font)/4);
                	}
                	else
                	{
                		if (item.kind == 0)
                			g.translate(0, BitmapFont.getLineHeight(item.font)/4);
	                        
                		item.drawContent(g, itemX, itemY, this.anchor);
                		if (item.kind == 0)
                			g.translate(0, -BitmapFont.getLineHeight(item.font)/4);
                    
                	}
                }
                else
                {
                	item.drawContent(g, itemX, itemY, this.anchor);
                }
                // itemY advances by every drawn item's height, so heights must match what the item
                // renders.
                itemY += item.height;
            }
        }
        
        if (this.mode == SCROLL_MODE)
	        g.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
    }
}
