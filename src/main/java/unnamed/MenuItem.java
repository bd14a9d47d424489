package unnamed;

import com.mellenia.android.crash_test_dummies_lp.MainPanel;

/**
 * MenuItem — An individual item in a menu or alert list.
 *
 * Each item has a type that determines how it's rendered and
 * what kind of input it accepts.
 */
public final class MenuItem
{
    /**
     * Tally mark strings.
     */
    public static String[] tallyMarks = null;

    public int commandId;

    /**
     * Item kind: 0 text, 1 medium text, 2 multi-line text, 3 image,
     * 4 value, 5 image with caption, 6 line.
     */
    public byte kind;

    /**
     * Item-specific data (String, BitmapImage, or String[]).
     */
    public Object data;

    /**
     * Secondary data (e.g., caption text for an image item).
     */
    private Object secondaryData;


    /**
     * Computed width of this item in pixels.
     */
    public int width;

    /**
     * Computed height of this item in pixels.
     */
    public int height;

    /**
     * Font index for rendering this item's text.
     */
    public int font;

    /**
     * Currently selected value index for value items.
     */
    public byte valueIndex;

    /**
     * Whether this item is selectable.
     */
    private boolean selectable;
    /**
     * Whether this item is visible.
     */
    private boolean visible      = true;

    /**
     * Associated sub-menu for navigation.
     */
    public ItemMenu menu;

    static
    {
    	MainPanel.addClassToInit(MenuItem.class);
    	_initStatic();
    }
	public final static void _initStatic()
    {

        // Entry i holds 2 * i bars; for example, index 3 has six.
        tallyMarks = new String[]{"", "II", "IIII", "IIIIII", "IIIIIIII"};

    }

	/**
     * Create a MenuItem with auto-computed size and font.
     *
     * @param type  Item kind
     * @param data  Item data
     */
    public MenuItem(byte type, Object data)
    {
        this.selectable = true;
        this.valueIndex = 0;
        this.kind = type;
        this.data = data;
        // The font must be picked before width and height, because both are measured in it.
        this.font = pickFont();
        this.width = computeWidth();
        this.height = computeHeight();
    }


    /**
     * Create a simple text item from a string resource index.
     * Auto-computes size and font.
     *
     * @param strIndex  String table index (into strings[])
     */
    public MenuItem(int strIndex)
    {
        this.selectable = true;
        this.valueIndex = 0;
        // A negative index leaves data null. The item then has width 0 and half a line spacing of
        // height, e.g. 8 for a spacing of 16.
        if (strIndex >= 0)
        {
            this.data = GameScreen.strings[strIndex];
        }
        this.kind = 0;
        this.font = pickFont();
        this.width = computeWidth();
        this.height = computeHeight();
    }

    /**
     * Select an appropriate font based on item type.
     */
    private int pickFont()
    {
        int f;
        // Only text (0) and value (4) items use the default font; all other kinds use the small
        // font.
        switch (kind)
        {
            case 0: case 4:
                f = GameScreen.fontText;
                break;
            case 1:
            case 2:
                f = GameScreen.fontWrap;
                break;
            default:
                f = GameScreen.fontWrap;
        }
        return f;
    }

    /**
     * Compute the height of this item in pixels.
     */
    private int computeHeight()
    {
        int h = 0, tempH = 0;
        
        if (!this.visible)
        	return 0;
        
        // A caption above a non-kind-5 item adds one title-font line. drawContent advances by the
        // same amount.
        if (this.kind != 5 && this.secondaryData != null)
        {
            tempH += BitmapFont.getLineHeight(GameScreen.fontLabel);
        }

        switch (this.kind)
        {
            case 0: // text
            if (this.data instanceof String)
            {
                tempH += BitmapFont.getLineSpacing(this.font);
            }
            else if (this.data instanceof String[])
            {
                tempH += BitmapFont.getLineSpacing(this.font) * ((String[])this.data).length;
            }
            // Text gets half a line of padding. Example: spacing 16 gives 24 for one String and 56
            // for three lines.
            h = tempH + BitmapFont.getLineSpacing(this.font) / 2;
            break;

            case 1: // medium text
                h = tempH + BitmapFont.getLineSpacing(this.font);
                break;

            case 2: // multi-line text
                // Kind 2 data must be a String[].
                h = tempH + BitmapFont.getLineSpacing(this.font) * ((String[])this.data).length;
                break;

            case 3: // image
            {
            	BitmapImage img = (BitmapImage)this.data;
                if (img != null)
                    h = img.getHeight() + tempH;
                break;
            }

           case 4: // value
            h = tempH + BitmapFont.getLineSpacing(this.font);
            break;

            case 5: // image with caption
            {
                if (this.data != null && this.secondaryData != null)
                {
                	BitmapImage img = (BitmapImage)this.data;
                    // Example: a 30-pixel image gives max(32, 16) = 32.
                    h = Math.max(img.getHeight() + 2, BitmapFont.getLineSpacing(this.font));
                }
                break;
            }

            case 6: // line
                // Line thickness depends on density: 4 low, 6 high, else 3.
                h = GameScreen.giant ? 4 : (GameScreen.doubleHi ? 6 : 3);
                break;
        }

        return h;
    }

    /**
     * Compute the width of this item in pixels.
     */
    private int computeWidth()
    {
        if (!this.visible)
        	return 0;  
        
        switch (this.kind)
        {
            case 0:
            case 4:
            {
                String text;
                if (this.data instanceof String)
                {
                	text = (String)this.data;
                }
                else
                {
                	// Value items holding an array measure 0 wide. The menu's tap test still
                	// widens this to at least 2/5 of the menu width.
                	return 0;
                }
                
                return BitmapFont.measureWidth(this.font, text);
            }

            case 1:
            {
                return BitmapFont.measureWidth(this.font, (String)this.data);
            }

            case 3:
            {
            	BitmapImage img = (BitmapImage)this.data;
                if (img != null)
                {
                	return img.getWidth();
                }

                break;
            }

            case 5:
            {
                String text;
                if (this.data != null && this.secondaryData != null)
                {
                	BitmapImage img = (BitmapImage)this.data;
                    text = (String)this.secondaryData;
                    return img.getWidth() + BitmapFont.measureWidth(this.font, text);
                }
                break;
            }

            case 6:
                // A line returns the field's existing width, which is still 0 while the
                // constructor runs.
                return this.width;
        }
        return 0;
    }

    public final boolean isVisible()
    {
        return this.visible;
    }
	
    /**
     * Set the secondary data (caption text for image items).
     *
     * @param data  Secondary data object (usually String)
     */
    public final void setSecondaryData(Object data)
    {
        this.secondaryData = data;
        // An image item's width includes its caption, so both are recomputed.
        this.width = computeWidth();
        this.height = computeHeight(); 
    }
    /**
     * Draw this item at the specified position.
     */
    public final void drawAt(GraphicsContext g, int x, int y, int anchor)
    {
        drawContent(g, x, y, anchor);
    }

    /**
     * Set the selectable state.
     */
    public final void setSelectable(boolean sel)
    {
        // This overrides the kind-based font and does not recompute width or height.
        this.selectable = sel;
        if (sel)
            this.font = GameScreen.fontText;
        else
            this.font = GameScreen.fontDisabled;
    }
    
    /**
     * Respond to keypress.
     */
    public final void cycleValue(int keyPressed)
    {
        // Only value items cycle. Example: with 3 entries, forward from 2 wraps to 0 and back from
        // 0 wraps to 2. valueIndex is a byte, so wrapping holds for up to 127 entries.
        if (this.kind == 4)
        {
        	if (keyPressed == 14)
        	{
	            if (this.data instanceof String[])
	            {
	                String[] values = (String[])this.data;
	                this.valueIndex++;
	                if (this.valueIndex > values.length - 1)
	                    this.valueIndex = 0;
	            }
	            else if (this.data instanceof int[])
	            {
	                int[] values = (int[])this.data;
	                this.valueIndex++;
	                if (this.valueIndex > values.length - 1)
	                    this.valueIndex = 0;
	            }
        	}
        	else if (keyPressed == 12)
        	{
	            if (this.data instanceof String[])
	            {
	                String[] values = (String[])this.data;
	                this.valueIndex--;
	                if (this.valueIndex < 0)
	                    this.valueIndex = (byte)(values.length - 1);
	            }
	            else if (this.data instanceof int[])
	            {
	                int[] values = (int[])this.data;
	                this.valueIndex--;
	                if (this.valueIndex < 0)
	                    this.valueIndex = (byte)(values.length - 1);
	            }
        	}
        }
    }

    /**
     * Whether this item can receive focus.
     */
    public final boolean isSelectable()
    {
        return this.selectable;
    }

    /**
     * Draw the content of this item at (x, y).
     */
    public final void drawContent(GraphicsContext g, int x, int y, int anchor)
    {
        if (!this.visible)
            return;
        
        if (this.kind != 5 && this.secondaryData != null && 
                (this.secondaryData instanceof String))
        {
            // The caption uses the item's font but advances by a title-font line, matching
            // computeHeight.
            BitmapFont.renderText(this.font, (String)this.secondaryData, x, y, anchor);
            y += BitmapFont.getLineHeight(GameScreen.fontLabel);
        }
        	
        switch (this.kind)
        {
            case 0:
                BitmapFont.renderText(this.font, (String)this.data, x, y, anchor);
                break;

            case 1:
                // Sets the small font's page set, and that setting stays in effect after this
                // item.
                BitmapFont.setPageSets(GameScreen.fontWrap, GameScreen.fontSetting);
                BitmapFont.renderText(this.font, (String)this.data, x, y, anchor);
                break;

            case 2:
            {
            	String[] lines = (String[])this.data;
            	int h = BitmapFont.getLineSpacing(this.font);
                for (int i = 0; i < lines.length; i++)
                {
                    BitmapFont.renderText(this.font, lines[i], x, y, anchor);
                    y += h;
                }
                break;
            }

            case 3:
            {
                BitmapImage img = (BitmapImage)this.data;
                if (img != null) g.drawImage(img, x, y, anchor);
                break;
            }

            case 4:
                if (this.data instanceof String[])
                {
                    BitmapFont.renderText(this.font, ((String[])this.data)[valueIndex], x, y, anchor);
                }
                else if (this.data instanceof int[])
                {
                	// int[] values are indices into GameScreen.strings.
                	BitmapFont.renderText(this.font, GameScreen.strings[((int[])this.data)[valueIndex]], x, y, anchor);
                }
                break;

            case 5:
            {
                if (this.data != null && this.secondaryData != null)
                {
                	BitmapImage img = (BitmapImage)this.data;
                	// Centres the image and caption within the item width around x. Example: width
                	// 100 and a 30-wide image draw at x - 35.
                	g.drawImage(img, x - ((this.width - img.getWidth()) >> 1), y + ((this.height - img.getHeight()) >> 1),
                               anchor);
                    int w = BitmapFont.measureWidth(this.font, (String)this.secondaryData);
                    BitmapFont.renderText(this.font, (String)this.secondaryData, x + ((this.width - w) >> 1), y, anchor);
                }
                break;
            }

            case 6:
                if (this.data != null)
                {
                    // Line data is an Integer colour, and the colour stays set on g afterwards.
                    g.setColor(((Integer)this.data).intValue());
                    g.drawLine(x - (this.width >> 1), y, x + (this.width >> 1), y);
                }
                break;
        }
    }

    /**
     * Clear the data reference.
     */
    public final void clearData()
    {
        this.data = null;
    }

    /**
     * Set the font for this item and recompute height.
     *
     * @param f  Font index
     */
    public final void setFont(int f)
    {
        this.font = f;
        this.height = computeHeight();
    }
    
    /**
     * Check if the given string matches this item's data.
     */
    public final boolean matchesData(int strIndex)
    {
        // == compares references, so only the identical String object matches; equal text in
        // another object does not.
        return GameScreen.getText(strIndex) == this.data;
    }

}
