/*
 * Wraps an Android Paint whose typeface is picked from face 0, 32 or 64 and whose text size is
 * fixed at 12; any other face throws. Metrics are rounded up to whole pixels.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;

//
// Font backed by an Android Paint
//
public final class TextFont
{

  private int face, style, size;

  private Paint paint;


  private TextFont(int face, int style, int size)
  {
    Typeface typeface = null;

    this.face = face;
    // style and size are stored as 0 and the Typeface is created with style 0, so only face
    // changes the font.
    this.style = 0;
    this.size = 0;
    this.paint = new Paint();

    switch(face)
    {
      case 0:
        typeface = Typeface.DEFAULT;
        break;
      case 32:
        typeface = Typeface.MONOSPACE;
        break;
      case 64:
        typeface = Typeface.SANS_SERIF;
        break;
      default:
        throw new IllegalArgumentException("Invalid font face.");
    }
    this.paint.setTypeface(Typeface.create(typeface, 0));
    this.paint.setTextSize(12.0f);
  }

  public static TextFont create(int face)
  {
    return new TextFont(face, 0, 0);
  }

  public final int getAscent()
  {
    // Paint.ascent is negative above the baseline, so negating and rounding gives a positive pixel
    // count.
    return Math.round(-this.paint.ascent());
  }

  public final int charWidth(char c)
  {
    return (int) Math.ceil(this.paint.measureText(new char[]{c}, 0, 1));
  }

  public final int stringWidth(String string)
  {
    return (int) Math.ceil(this.paint.measureText(string));
  }

  public final int getHeight()
  {
    // Rounded up, so a spacing of 14.1 gives 15.
    return (int) Math.ceil(this.paint.getFontSpacing());
  }

  protected final Paint getPaint()
  {
    return this.paint;
  }
}
