package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.mellenia.android.crash_test_dummies_lp.KeyMap;

/**
 * Draws onto an Android Canvas, adding the current offset to every coordinate. Anchor bit flags
 * pick which edge or center of an image or text box lands on the given point.
 */
public final class GraphicsContext
{
	private int color;
	private Bitmap bitmap;
	private Canvas canvas;
	private int originX;
	private int originY;
	private TextFont fontInfo;
	private int width;
	private int height;
	private Rect clipRect;
	private Paint paint;
	private int offsetX;
	private int offsetY;
	private int stateFlag;

	private static final PathEffect dashEffect =
		new DashPathEffect(new float[] { 2, 4 }, 4);

	/**
	 * Calculates the X coordinate to draw the image at, based on
	 * the passed anchor.
	 *
	 * @param x The X position of the anchor
	 * @param w The width of the image
	 * @param anchor Which anchor to use
	 * @return X coordinate to draw at
	 */
	private static final int anchorX(int x, int w, int anchor)
	{
		// An anchor of 0 leaves x unchanged
		if (anchor != 0)
		{
			// anchor bits: 4 = left, 1 = horizontal center, 8 = right
			boolean l = (anchor & 4) != 0;
			boolean hc = (anchor & 1) != 0;
			boolean r = (anchor & 8) != 0;

			// At most one horizontal flag may be set. For example, anchor 5 (left plus center)
			// throws.
			if ((l && r) || (l && hc) || (hc && r))
				throw new IllegalArgumentException("Invalid anchor.");

			// With x = 100 and w = 31, center gives 100 - 15 = 85 and right gives 69. Integer
			// division drops the odd pixel.
			x = r ? (x - w) : hc ? (x - (w / 2)) : x;
		}

		return x;
	}

	/**
	 * Calculates the Y coordinate to draw the image at, based on
	 * the passed anchor.
	 *
	 * @param y The Y position of the anchor
	 * @param h The height of the image
	 * @param baseline The baseline offset, used by the baseline anchor
	 * @param anchor Which anchor to use
	 * @return Y coordinate to draw at
	 */
	private static final int anchorY(int y, int h, int baseline, int anchor)
	{
		// anchor bits: 16 = top, 2 = vertical center, 32 = bottom, 64 = baseline
		boolean t = (anchor & 16) != 0;
		boolean vc = (anchor & 2) != 0;
		boolean b = (anchor & 32) != 0;
		boolean bl = (anchor & 64) != 0;

		// Baseline needs a positive baseline value. Bottom is tested first, then vertical center,
		// then baseline; top or no flag keeps y.
		if ((t && b) || (t && vc) || (vc && b) || (bl && baseline <= 0))
			throw new IllegalArgumentException("Invalid anchor.");

		// With y = 50 and h = 20, bottom gives 30 and vertical center gives 40.
		return b ? (y - h) : vc ? (y - (h / 2)) : bl ? (y - baseline) : y;
	}

	/**
	 * Creates a graphics context of the given size.
	 *
	 * @param width The width of the drawing area
	 * @param height The height of the drawing area
	 */
	public GraphicsContext(int width, int height)
	{
		this.canvas = null;
		this.clipRect = new Rect();
		this.paint = new Paint(0);
		this.width = width;
		this.height = height;
	}

	/**
	 * Resets the graphics object to the default settings
	 */
	protected final void reset()
	{
		// setColor adds full alpha, so 0 becomes opaque black. The translate by the negated
		// offsets brings both offsets back to 0 before the clip is set in canvas coordinates.
		this.setColor(0);
		this.translate(-this.offsetX, -this.offsetY);
		this.setClip(0, 0, this.width, this.height);
		this.setFontInfo(KeyMap.defaultFont);

		this.stateFlag = 0;
		this.paint.setPathEffect(null);
	}

	/**
	 * Translates the render state vertically by y units.
	 *
	 * @param y Vertical distance
	 */
	protected final void translateY(int y)
	{
		// Unlike translate, this also records an origin, which getOffsetX and getOffsetY subtract.
		this.originX = 0;
		this.originY = y;
		this.offsetX += 0;
		this.offsetY += y;
	}

	/**
	 * Translates the render state by x and y units respectively.
	 *
	 * @param x Horizontal distance
	 * @param y Vertical distance
	 */
	public final void translate(int x, int y)
	{
		this.offsetX += x;
		this.offsetY += y;
	}

	/**
	 * Draws the outline of a rectangle with the current color.
	 * The rectangle starts one unit right of the horizontal offset.
	 *
	 * @param y The Y position of the rectangle
	 * @param w The width
	 * @param h The height
	 */
	public final void drawRectOutline(int y, int w, int h)
	{
		// Only the offset decides x here; there is no x parameter.
		int x = this.offsetX + 1;
		y += this.offsetY;

		Paint paint = this.paint;
		paint.setStyle(Paint.Style.STROKE);
		this.canvas.drawRect(x, y, x + w, y + h, paint);
	}

	/**
	 * Sets the clip area.
	 *
	 * @param x The X coordinate of the clip area.
	 * @param y The Y coordinate of the clip area.
	 * @param w The width of the clip area.
	 * @param h The height of the clip area.
	 */
	public final void setClip(int x, int y, int w, int h)
	{
		// The clip is given in translated coordinates and stored in canvas coordinates. REPLACE
		// discards the previous canvas clip instead of intersecting with it.
		x += this.offsetX;
		y += this.offsetY;

		this.clipRect.set(x, y, x + w, y + h);

		// Clamped to the drawing area. With width 240, a clip from -10 to 50 becomes 0 to 40. No
		// overlap leaves an empty clip.
		if (!this.clipRect.intersect(new Rect(0, 0, this.width, this.height)))
			this.clipRect.setEmpty();

		this.canvas.clipRect(this.clipRect, Region.Op.REPLACE);
	}

	/**
	 * Fills an arc with the current color.
	 *
	 * @param x The X position of the arc.
	 * @param y The Y position of the arc.
	 * @param w The width of the arc.
	 * @param h The height of the arc.
	 * @param start The start angle.
	 * @param arcAngle The arc angle.
	 */
	public final void fillArc(int x, int y, int w, int h, int start, int arcAngle)
	{
		x += this.offsetX;
		y += this.offsetY;

		Paint paint = this.paint;
		paint.setStyle(Paint.Style.FILL);

		// With useCenter false, the fill covers the region between the arc and its chord, not a
		// wedge to the center.
		this.canvas.drawArc(new RectF(x, y, x + w, y + h), start, arcAngle, false, paint);
	}

	/**
	 * Sets this graphics object to use the specified font.
	 *
	 * @param font The font to apply, or null for default.
	 */
	public final void setFontInfo(TextFont font)
	{
		// A null font falls back to KeyMap.defaultFont, so fontInfo is never null after this call.
		this.fontInfo = font == null ? KeyMap.defaultFont : font;
	}

	/**
	 * Draws the specified image at a given position. The origin
	 * is translated by the origin of this graphics object.
	 *
	 * @param image The image to draw, or null for no-op.
	 * @param x The X position to place the image relative to.
	 * @param y The Y position to place the image relative to.
	 * @param anchor The anchor to use relative to the image coordinates.
	 */
	public final void drawImage(BitmapImage image, int x, int y, int anchor)
	{
		// A null image draws nothing.
		if (image != null)
		{
			int w = image.getWidth();
			int h = image.getHeight();

			x += this.offsetX;
			y += this.offsetY;
			x = anchorX(x, w, anchor);
			// The baseline passed is 0, so the baseline anchor (64) always throws here.
			y = anchorY(y, h, 0, anchor);

			this.canvas.drawBitmap(image.getBitmap(), x, y, null);
		}
	}

	/**
	 * Draws the specified image region at a given position. The origin
	 * is translated by the origin of this graphics object.
	 *
	 * @param image The image to draw the region from.
	 * @param xSrc The X coordinate of the region to crop.
	 * @param ySrc The Y coordinate of the region to crop.
	 * @param w The width of the region to crop.
	 * @param h The height of the region to crop.
	 * @param transform Transform to apply, 0 to 7.
	 * @param xDst The X position to place the image relative to.
	 * @param yDst The Y position to place the image relative to.
	 * @param anchor The anchor to use relative to the image coordinates.
	 */
	public final void drawImageRegion(BitmapImage image,
		int xSrc, int ySrc, int w, int h, int transform, int xDst, int yDst, int anchor)
	{
		xDst += this.offsetX;
		yDst += this.offsetY;

		Rect rSrc = new Rect(xSrc, ySrc, xSrc + w, ySrc + h);

		// Calculate the position before transform.
		if (transform == 0 ||
			transform == 3 ||
			transform == 2 ||
			transform == 1)
		{
			xDst = anchorX(xDst, w, anchor);
			yDst = anchorY(yDst, h, 0, anchor);
		}
		else // transforms that swap width and height
		{
			xDst = anchorX(xDst, h, anchor);
			yDst = anchorY(yDst, w, 0, anchor);
		}

		android.graphics.Canvas canvas = this.canvas;
		// Saving here keeps the rotate and scale below to this one bitmap.
		canvas.save();

		// Each case moves the pivot so that the unrotated w by h rectangle lands in the anchored
		// box. For case 3 with w = 10 and h = 20 at (0,0), the pivot is (10,20), and the 180
		// degree turn maps (10,20)-(20,40) back onto (0,0)-(10,20).
		switch (transform)
		{
		case 0:
			break;
		case 6:
			yDst += w;
			canvas.rotate(270, xDst, yDst);
			break;
		case 3:
			xDst += w;
			yDst += h;
			canvas.rotate(180, xDst, yDst);
			break;
		case 5:
			xDst += h;
			canvas.rotate(90, xDst, yDst);
			break;
		case 2:
			xDst += w;
			canvas.scale(-1, 1, xDst, yDst);
			break;
		case 4:
			canvas.rotate(270, xDst, yDst);
			canvas.scale(-1, 1, xDst, yDst);
			break;
		case 1:
			yDst += h;
			canvas.rotate(180, xDst, yDst);
			canvas.scale(-1, 1, xDst, yDst);
			break;
		case 7:
			xDst += h;
			yDst += w;
			canvas.rotate(90, xDst, yDst);
			canvas.scale(-1, 1, xDst, yDst);
			break;
		default:
			throw new IllegalArgumentException("Illegal image transform.");
		}

		// The destination is always w by h; the canvas transform turns it into its final shape.
		Rect rDst = new Rect(xDst, yDst, xDst + w, yDst + h);

		this.canvas.drawBitmap(image.getBitmap(), rSrc, rDst, null);
		canvas.restore();
	}

	public final void setCanvas(android.graphics.Canvas canvas, int width, int height)
	{
		if (this.bitmap != null)
			throw new IllegalStateException("Android emulation - setCanvas.");

		this.canvas = canvas;
		this.width = width;
		this.height = height;

		this.reset();
	}

	/**
	 * Unlike setClip, the bounds are taken as canvas coordinates, with no offset and no clamping.
	 */
	public final void setClipBounds(Rect bounds)
	{
		this.clipRect.set(bounds);
		this.canvas.clipRect(this.clipRect, Region.Op.REPLACE);
	}

	/**
	 * Text uses the font's own Paint, so the color is copied onto it. Anchor 20 is top plus left,
	 * which keeps y. Adding the ascent then moves from the text's top to its baseline. Null data
	 * throws.
	 */
	public final void drawString(String data, int x, int y)
	{
		int length = data.length();

		x += this.offsetX;
		y += this.offsetY;

		TextFont info = this.fontInfo;
		Paint paint = info.getPaint();
		paint.setColor(this.color);
		int baseline = info.getAscent();

		paint.setTextAlign(Paint.Align.LEFT);
		// anchored at top | left
		y = anchorY(y, info.getHeight(), baseline, 20);
		this.canvas.drawText(data, 0, length, x, y + baseline, paint);
	}

	public final void resetColor()
	{
		this.color = 0xFF08080C;
		this.paint.setColor(this.color);
	}

	public final void setColor(int c)
	{
		// Alpha is always forced to 0xFF, so 0x00FF0000 becomes 0xFFFF0000.
		this.color = 0xFF << 24 | c;
		this.paint.setColor(this.color);
	}

	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		x1 += this.offsetX;
		y1 += this.offsetY;
		x2 += this.offsetX;
		y2 += this.offsetY;

		this.canvas.drawLine(x1, y1, x2, y2, this.paint);
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		Path path = new Path();

		path.moveTo(x1 + this.offsetX, y1 + this.offsetY);
		path.lineTo(x2 + this.offsetX, y2 + this.offsetY);
		path.lineTo(x3 + this.offsetX, y3 + this.offsetY);
		path.close();

		Paint paint = this.paint;
		paint.setStyle(Paint.Style.FILL);
		this.canvas.drawPath(path, paint);
	}

	public final int getOffsetX()
	{
		// Reported relative to the origin set by translateY.
		return this.offsetX - this.originX;
	}

	public final void fillRect(int x, int y, int w, int h)
	{
		x += this.offsetX;
		y += this.offsetY;

		Paint paint = this.paint;
		paint.setStyle(Paint.Style.FILL);
		// One extra pixel in each direction, so fillRect(0, 0, 10, 10) covers 11 by 11 pixels.
		this.canvas.drawRect(x, y, x + w + 1, y + h + 1, paint);
	}

	public final int getOffsetY()
	{
		return this.offsetY - this.originY;
	}

	public final int getClipX()
	{
		// Converts the stored canvas coordinate back into translated coordinates.
		return this.clipRect.left - this.offsetX;
	}

	public final int getClipY()
	{
		return this.clipRect.top - this.offsetY;
	}

	public final int getClipWidth()
	{
		return this.clipRect.width();
	}

	public final int getClipHeight()
	{
		return this.clipRect.height();
	}

	public final Rect getClipBounds()
	{
		// Returns a copy, so callers cannot change the stored clip.
		return new Rect(this.clipRect);
	}

	public final Canvas getCanvas()
	{
		return this.canvas;
	}
}
