package unnamed;

import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.io.DataInputStream;
import java.util.Vector;

public final class BitmapFont
{
    /**
     * One packed int per glyph: bits 24–31 and 16–23 go out as the source x and y, bits 8–15 are
     * the advance width and bits 0–7 the height. Entries past charSet.length() hold the mark
     * glyphs used by renderText.
     */
    private int[] glyphData;
    /**
     * Per-glyph vertical offset added to lineTop when the glyph is drawn, parallel to glyphData.
     */
    private byte[] glyphOffsets;
    /**
     * Built in loadFont from the shared strings picked by flags; a char's index in this string is
     * its index into glyphData.
     */
    private String charSet;
    private byte lineHeight;
    private byte flags;
    private byte ascent;
    private byte spacing;
    private byte descent;
    private byte spaceWidth;
    /**
     * offsetTop and offsetBottom are both added to y before drawing, and offsetBottom also places
     * the bottom of a mark glyph.
     */
    private byte offsetTop;
    private byte offsetBottom;
    /**
     * Index of this font's first page in images; the page bits of a font id are added to it.
     */
    private byte imageBase;
    /**
     * Holds the count byte from the file plus one, so a stored 0 means one page.
     */
    private byte pageCount;
    public static String charSetFirst;
    public static String charSetSecond;
    public static String charSetThird;
    public static String charSetFirstAndSecond;
    public static String charSetFirstOnly;
    public static String altCharSet;
    public static String altCharMap;
    /**
     * Parallel to altCharSet: the entry at a char's index there picks the mark glyph drawn over
     * its substitute, 0 meaning none.
     */
    public static byte[] substituteIndices;
    public static GraphicsContext renderer;
    public static byte fontSetCount;
    /**
     * Indexed by the low five bits of a font id; each entry holds one font's metrics and glyphs.
     */
    public static BitmapFont[] fontSets;
    /**
     * Pages of every font back to back, in file order, sized by the sum of all pageCount values.
     */
    public static BitmapImage[] images;
    public static int defaultSet;
    public static int alternateSet;
    public static int currentSet;
    /**
     * Whether renderText is in the alternate set; it carries over between calls until setPageSets
     * clears it.
     */
    public static boolean alternateActive;

    static
    {
        MainPanel.addClassToInit(BitmapFont.class);
        _initStatic();
    }

    public static final void _initStatic()
    {
        BitmapFont.defaultSet = 0;
        BitmapFont.alternateSet = 0;
    }

    /**
     * Only bits 0–4 of fontId count here, so ids that differ only in the page bits measure the
     * same.
     */
    public static int measureWidth(int fontId, String text)
    {
        return measureGlyphs(BitmapFont.fontSets[fontId & 0x1F], text);
    }

    /**
     * Adds each glyph's advance plus spacing, so the gap after the last glyph is counted too: two
     * glyphs of width 4 with spacing 1 give 10. '~' is skipped without switching font, so the
     * whole string is measured in one font.
     */
    private static int measureGlyphs(BitmapFont font, String text)
    {
        int length = text.length();
        int width = 0;
        for (int i = 0; i < length; ++i)
        {
            char ch = text.charAt(i);
            if (ch == '~')
            {
                continue;
            }
            else if (ch == '\u00b0')
            {
                // the following character holds a raw horizontal advance
                width += text.charAt(++i);
            }
            else if (ch == ' ' || ch == '_')
            {
                width += font.spaceWidth;
            }
            else
            {
                // A char found in neither charSet nor, through altCharMap, in a substitute adds no
                // width, as in renderText.
                int glyphIndex = font.charSet.indexOf(ch);
                if (glyphIndex < 0)
                {
                    final int index = BitmapFont.altCharSet.indexOf(ch);
                    if (index >= 0)
                    {
                        glyphIndex = font.charSet.indexOf(BitmapFont.altCharMap.charAt(index));
                    }
                }
                if (glyphIndex >= 0)
                {
                    width += (font.glyphData[glyphIndex] & 0xFF00) >> 8;
                    width += font.spacing;
                }
            }
        }
        return width;
    }

    /**
     * Only ids 10 and 11 pick the resources "/f0" and "/f1"; any other id reads "/f". Each call
     * replaces all shared strings, fontSets and images.
     */
    public static void loadFont(final int fontId)
    {
        String path = "/f";
        if (fontId == 10)
        {
            path = path + "0";
        }
        else if (fontId == 11)
        {
            path = path + "1";
        }
        // Any exception stops reading and is dropped, so fields keep whatever had been set before
        // it.
        try
        {
            final DataInputStream dataInputStream = new DataInputStream(Main.loadResource(path));
            BitmapFont.fontSetCount = dataInputStream.readByte();
            BitmapFont.charSetFirst = dataInputStream.readUTF();
            BitmapFont.charSetSecond = dataInputStream.readUTF();
            BitmapFont.charSetThird = dataInputStream.readUTF();
            BitmapFont.charSetFirstAndSecond = dataInputStream.readUTF();
            BitmapFont.charSetFirstOnly = dataInputStream.readUTF();
            BitmapFont.altCharSet = dataInputStream.readUTF();
            BitmapFont.altCharMap = dataInputStream.readUTF();
            // The substitute table length comes from one unsigned byte, so it holds at most 255
            // entries.
            BitmapFont.substituteIndices = new byte[dataInputStream.readUnsignedByte()];
            dataInputStream.readFully(BitmapFont.substituteIndices);
            BitmapFont.fontSets = new BitmapFont[BitmapFont.fontSetCount];
            int pageTotal = 0;
            for (int i = 0; i < BitmapFont.fontSetCount; ++i)
            {
                BitmapFont.fontSets[i] = new BitmapFont();
                final BitmapFont bitmapFont = BitmapFont.fontSets[i];
                bitmapFont.flags = dataInputStream.readByte();
                bitmapFont.ascent = dataInputStream.readByte();
                bitmapFont.spacing = dataInputStream.readByte();
                bitmapFont.descent = dataInputStream.readByte();
                bitmapFont.spaceWidth = dataInputStream.readByte();
                bitmapFont.offsetTop = dataInputStream.readByte();
                bitmapFont.offsetBottom = dataInputStream.readByte();
                bitmapFont.imageBase = dataInputStream.readByte();
                bitmapFont.pageCount = (byte)(dataInputStream.readByte() + 1);
                pageTotal += bitmapFont.pageCount;
                // Example: ascent 10, offsetTop 2 and offsetBottom 1 give a lineHeight of 11.
                bitmapFont.lineHeight = (byte)(bitmapFont.ascent + bitmapFont.offsetTop - bitmapFont.offsetBottom);
                final byte flags = bitmapFont.flags;
                // Flags 0x1, 0x2 and 0x4 add the first, second and third shared strings in that
                // order; 0x8 adds a combined string only when 0x1 is set. Flags 0x9, for example,
                // give charSetFirst + charSetFirstOnly.
                bitmapFont.charSet = new String();
                if ((flags & 0x1) != 0x0)
                {
                    bitmapFont.charSet = bitmapFont.charSet + BitmapFont.charSetFirst;
                }
                if ((flags & 0x2) != 0x0)
                {
                    bitmapFont.charSet = bitmapFont.charSet + BitmapFont.charSetSecond;
                }
                if ((flags & 0x4) != 0x0)
                {
                    bitmapFont.charSet = bitmapFont.charSet + BitmapFont.charSetThird;
                }
                if ((flags & 0x8) != 0x0)
                {
                    if ((flags & 0x1) != 0x0 && (flags & 0x2) != 0x0)
                    {
                        bitmapFont.charSet = bitmapFont.charSet + BitmapFont.charSetFirstAndSecond;
                    }
                    else if ((flags & 0x1) != 0x0 && (flags & 0x2) == 0x0)
                    {
                        bitmapFont.charSet = bitmapFont.charSet + BitmapFont.charSetFirstOnly;
                    }
                }
                // glyphCount can exceed charSet.length(); the extra entries are the mark glyphs.
                final int glyphCount = dataInputStream.readUnsignedByte();
                bitmapFont.glyphData = new int[glyphCount];
                bitmapFont.glyphOffsets = new byte[glyphCount];
                for (int j = 0; j < bitmapFont.glyphData.length; ++j)
                {
                    bitmapFont.glyphData[j] = dataInputStream.readInt();
                }
                dataInputStream.readFully(bitmapFont.glyphOffsets);
            }
            // Pages follow all font records in the stream, so every font's metrics must be read
            // first.
            BitmapFont.images = new BitmapImage[pageTotal];
            for (int k = 0; k < pageTotal; ++k)
            {
                final byte imageFlags = dataInputStream.readByte();
                // Flag 0x2 adds a byte giving how many extra pages follow, and flag 0x8 makes the
                // length four bytes instead of an unsigned short.
                final byte extraPages = (byte)(((imageFlags & 0x2) != 0x0) ? dataInputStream.readByte() : 0);
                final byte[] imageData = new byte[((imageFlags & 0x8) != 0x0) ? dataInputStream.readInt() : dataInputStream.readUnsignedShort()];
                dataInputStream.readFully(imageData);
                BitmapFont.images[k] = BitmapImage.fromBytes(imageData, imageData.length);
                // further pages reuse the same image data with a replaced tail from offset 41
                for (int l = 0; l < extraPages; ++l)
                {
                    final int len = dataInputStream.readUnsignedShort();
                    // The first 41 bytes of imageData stay as read for the base page; only what
                    // follows is replaced.
                    dataInputStream.readFully(imageData, 41, len);
                    // k also advances here, so extra pages fill the following slots and count
                    // against pageTotal.
                    BitmapFont.images[++k] = BitmapImage.fromBytes(imageData, imageData.length);
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Clearing alternateActive means the next '~' drawn switches to alternateSet.
     */
    public static void setPageSets(final int defaultSet, final int alternateSet)
    {
        BitmapFont.defaultSet = defaultSet;
        BitmapFont.alternateSet = alternateSet;
        BitmapFont.currentSet = defaultSet;
        BitmapFont.alternateActive = false;
    }

    public static void drawText(final int fontId, final String text, final int x, final int y, final int anchor)
    {
        renderText(fontId, text, x, y, anchor);
    }

    /**
     * Splits text into lines no wider than maxWidth pixels in font fontId, breaking at spaces or at
     * '|'. A word with no space since the line start is never split, so such a line may exceed
     * maxWidth. '~' marks are added at line ends so each line renders in the right set on its own.
     */
    public static String[] wrapText(String text, final int maxWidth, final int fontId)
    {
        // Text that already fits comes back as one unchanged element, with no '~' marks added.
        if (measureWidth(fontId, text) > maxWidth)
        {
            final Vector lines = new Vector();
            int openWithTilde = 0;
            int alternateAtSpace = 0;
            int alternate = 0;
            // lineStart is the line start, pos the scan position and lastSpace the last space
            // (lineStart while the line has none). alternate is the '~' state at pos,
            // alternateAtSpace the state at lastSpace, and openWithTilde whether the next line must
            // open with '~'.
            int lastSpace = 0;
            int pos = 0;
            int lineStart = 0;
            // '~' toggles the alternate font set, '|' forces a line break
            while (lineStart <= pos)
            {
                char ch;
                if (pos < text.length())
                {
                    ch = text.charAt(pos);
                }
                else
                {
                    ch = '|';
                }
                // The width check runs before ch is handled, so it measures lineStart up to but
                // not including pos. When lineStart equals lastSpace the line has no space yet and
                // keeps growing past maxWidth.
                if (measureWidth(fontId, text.substring(lineStart, pos)) > maxWidth && lineStart != lastSpace)
                {
                    if (alternateAtSpace != 0 && openWithTilde != 0)
                    {
                        // Each branch cuts at lastSpace and wraps the line in '~' marks according
                        // to the set at that space and whether this line must reopen the alternate
                        // set.
                        lines.addElement("~" + text.substring(lineStart, lastSpace));
                        openWithTilde = 0;
                        alternate = 0;
                    }
                    else if (alternateAtSpace != 0 && openWithTilde == 0)
                    {
                        lines.addElement(text.substring(lineStart, lastSpace) + "~");
                        openWithTilde = 1;
                        alternate = 0;
                    }
                    else if (alternateAtSpace == 0 && openWithTilde != 0)
                    {
                        lines.addElement("~" + text.substring(lineStart, lastSpace) + "~");
                        openWithTilde = 1;
                        alternate = 1;
                    }
                    else
                    {
                        lines.addElement(text.substring(lineStart, lastSpace));
                        alternate = alternateAtSpace;
                    }
                    // The next line starts just after the space, so the space at the break is
                    // dropped.
                    pos = (lineStart = (lastSpace = lastSpace + 1));
                }
                else
                {
                    // Past the end of text ch was set to '|', so the last line goes out through
                    // this branch.
                    if (ch == '|')
                    {
                        // The same four cases as a wrap at a space, but cut at pos and judged by
                        // the set at pos rather than at lastSpace.
                        if (alternate != 0 && openWithTilde != 0)
                        {
                            lines.addElement("~" + text.substring(lineStart, pos));
                            openWithTilde = 0;
                            alternate = 0;
                        }
                        else if (alternate != 0 && openWithTilde == 0)
                        {
                            lines.addElement(text.substring(lineStart, pos) + "~");
                            openWithTilde = 1;
                            alternate = 0;
                        }
                        else if (alternate == 0 && openWithTilde != 0)
                        {
                            lines.addElement("~" + text.substring(lineStart, pos) + "~");
                            openWithTilde = 1;
                            alternate = 1;
                        }
                        else
                        {
                            lines.addElement(text.substring(lineStart, pos));
                        }
                        if (pos >= text.length())
                        {
                            break;
                        }
                        // Skips the '|' itself; with a '|' as the last char, the next pass emits
                        // an empty final line before the loop ends.
                        pos = (lineStart = (lastSpace = pos + 1));
                    }
                    else
                    {
                        if (ch == '~')
                        {
                            if (alternate == 0)
                            {
                                alternate = 1;
                            }
                            else
                            {
                                alternate = 0;
                            }
                            ++pos;
                            continue;
                        }
                        if (ch == ' ')
                        {
                            lastSpace = pos;
                            ++pos;
                            // Records the set at this space so a later wrap here knows whether the
                            // line ends in the alternate set.
                            alternateAtSpace = alternate;
                            continue;
                        }
                        ++pos;
                        continue;
                    }
                }
            }
            // Vector is raw, so copyInto fills the String array with the lines in the order they
            // were added.
            final String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        }
        return new String[] {text};
    }

    public static int getLineHeight(final int fontId)
    {
        return BitmapFont.fontSets[fontId & 0x1F].lineHeight;
    }

    /**
     * anchor flags: 0x1 centres horizontally, 0x8 aligns right, 0x2 centres vertically, and 0x20
     * moves up a full lineHeight. Alignment measures with the starting font only.
     */
    public static void renderText(final int fontId, final String text, int x, int y, final int anchor)
    {
        final int length = text.length();
        // The starting font and page come from fontId; a '~' later switches to sets from
        // setPageSets instead.
        BitmapFont bitmapFont = BitmapFont.fontSets[fontId & 0x1F];
        BitmapImage bitmapImage = BitmapFont.images[((fontId & 0xE0) >> 5) + bitmapFont.imageBase];
        // Both offsets are added to y, and lineTop starts from the result before the vertical
        // anchor moves it.
        int lineTop = y += bitmapFont.offsetTop + bitmapFont.offsetBottom;
        if ((anchor & 0x1) != 0x0)
        {
            // Example: a measured width of 41 shifts x left by 20.
            x -= measureGlyphs(bitmapFont, text) >> 1;
        }
        else if ((anchor & 0x8) != 0x0)
        {
            x -= measureGlyphs(bitmapFont, text);
        }
        if ((anchor & 0x2) != 0x0)
        {
            // Centring uses half of lineHeight: 11 moves lineTop up 5.
            lineTop -= bitmapFont.lineHeight >> 1;
        }
        else if ((anchor & 0x20) != 0x0)
        {
            lineTop -= bitmapFont.lineHeight;
        }
        for (int i = 0; i < length; ++i)
        {
            final char ch = text.charAt(i);
            // alternateActive is static and is not reset per call. After an odd number of '~', the
            // next call still starts with fontId, but its first '~' switches to the default set.
            if (ch == '~')
            {
                boolean toggled;
                if (BitmapFont.alternateActive)
                {
                    toggled = false;
                }
                else
                {
                    toggled = true;
                }
                BitmapFont.alternateActive = toggled;
                int currentSet;
                if (BitmapFont.alternateActive)
                {
                    currentSet = BitmapFont.alternateSet;
                }
                else
                {
                    currentSet = BitmapFont.defaultSet;
                }
                BitmapFont.currentSet = currentSet;
                bitmapFont = BitmapFont.fontSets[BitmapFont.currentSet & 0x1F];
                bitmapImage = BitmapFont.images[((BitmapFont.currentSet & 0xE0) >> 5) + bitmapFont.imageBase];
            }
            else if (ch == '\u00b0')
            {
                x += text.charAt(++i);
            }
            else if (ch == ' ' || ch == '_')
            {
                x += bitmapFont.spaceWidth;
            }
            else
            {
                // Stays 0 unless the char is drawn as a substitute from altCharSet, so plain
                // glyphs get no mark.
                int substituteIndex = 0;
                int glyphIndex = bitmapFont.charSet.indexOf(ch);
                if (glyphIndex < 0)
                {
                    glyphIndex = BitmapFont.altCharSet.indexOf(ch);
                    if (glyphIndex >= 0)
                    {
                        substituteIndex = BitmapFont.substituteIndices[glyphIndex];
                        glyphIndex = bitmapFont.charSet.indexOf(BitmapFont.altCharMap.charAt(glyphIndex));
                    }
                }
                if (glyphIndex >= 0)
                {
                    final int glyph = bitmapFont.glyphData[glyphIndex];
                    final int glyphWidth = (glyph & 0xFF00) >> 8;
                    final byte glyphOffset = bitmapFont.glyphOffsets[glyphIndex];
                    // The four glyph bytes go out as source x, source y, width and height, drawn
                    // at x and lineTop plus the glyph's own offset.
                    BitmapFont.renderer.drawImageRegion(bitmapImage, (glyph & 0xFF000000) >>> 24, (glyph & 0xFF0000) >> 16, glyphWidth, glyph & 0xFF, 0, x, lineTop + glyphOffset, 20);
                    // substituted characters get an extra mark glyph drawn over the base glyph
                    if (substituteIndex > 0)
                    {
                        // Values 1 and 2 both end as mark 0 after the two decrements; 3 gives 1,
                        // and 4 gives 2, which picks glyph charSet.length() + 2.
                        int mark = substituteIndex;
                        if (mark >= 2)
                        {
                            --mark;
                        }
                        final int markIndex = bitmapFont.charSet.length() + (--mark);
                        final int markGlyph = bitmapFont.glyphData[markIndex];
                        final int markSrcX = (markGlyph & 0xFF000000) >>> 24;
                        final int markSrcY = (markGlyph & 0xFF0000) >> 16;
                        final int markWidth = (markGlyph & 0xFF00) >> 8;
                        final int markHeight = markGlyph & 0xFF;
                        // Centres the mark over the base glyph: glyph width 7 and mark width 3
                        // place it 2 pixels right of x.
                        int markX = x + ((glyphWidth - markWidth) >> 1);
                        // The mark's bottom edge sits here, so it is drawn markHeight pixels
                        // higher.
                        int markBottom = lineTop + glyphOffset + bitmapFont.offsetBottom;
                        // mark is the value after both decrements, so this covers substitute
                        // indices 1, 2 and 4.
                        if (mark == 0 || mark == 2)
                        {
                            ++markX;
                            // For 'í' the mark sits one pixel lower.
                            if (ch == '\u00ed')
                            {
                                ++markBottom;
                            }
                        }
                        BitmapFont.renderer.drawImageRegion(bitmapImage, markSrcX, markSrcY, markWidth, markHeight, 0, markX, markBottom - markHeight, 20);
                    }
                    // Unknown chars skip this, so they take no room, matching measureGlyphs.
                    x += glyphWidth + bitmapFont.spacing;
                }
            }
        }
    }

    public static int getSpaceWidth(final int fontId)
    {
        return BitmapFont.fontSets[fontId & 0x1F].spaceWidth;
    }

    /**
     * Line height plus descent, as opposed to getLineHeight, which leaves descent out.
     */
    public static int getLineSpacing(final int fontId)
    {
        final BitmapFont bitmapFont = BitmapFont.fontSets[fontId & 0x1F];
        return bitmapFont.lineHeight + bitmapFont.descent;
    }
}
