package unnamed;

import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Bitmap font sets loaded together from one resource. A font id's low five bits pick the set and
 * bits 5 to 7 pick an image page. For example, id 0x43 uses set 3 with images[2 + imageBase].
 */
public final class BitmapFont
{
    /**
     * Each entry packs a glyph's image region as x, y, width and height, high byte first. Entries
     * beyond charSet.length() hold the mark glyphs drawn over substituted characters.
     */
    private int[] glyphData;
    private byte[] glyphOffsets;
    private String charSet;
    private byte lineHeight;
    private byte flags;
    private byte ascent;
    private byte spacing;
    private byte descent;
    private byte spaceWidth;
    private byte offsetTop;
    private byte offsetBottom;
    private byte imageBase;
    private byte pageCount;
    public static String charSetFirst;
    public static String charSetSecond;
    public static String charSetThird;
    public static String charSetFirstAndSecond;
    public static String charSetFirstOnly;
    public static String altCharSet;
    public static String altCharMap;
    public static byte[] substituteIndices;
    public static GraphicsContext renderer;
    public static byte fontSetCount;
    public static BitmapFont[] fontSets;
    public static BitmapImage[] images;
    public static int defaultSet;
    public static int alternateSet;
    public static int currentSet;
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

    public static int measureWidth(int n, String text)
    {
        return measureGlyphs(BitmapFont.fontSets[n & 0x1F], text);
    }

    private static int measureGlyphs(BitmapFont font, String text)
    {
        int length = text.length();
        int width = 0;
        for (int i = 0; i < length; ++i)
        {
            char char1 = text.charAt(i);
            if (char1 == '~')
            {
                continue;
            }
            else if (char1 == '\u00b0')
            {
                // the following character holds a raw horizontal advance
                width += text.charAt(++i);
            }
            else if (char1 == ' ' || char1 == '_')
            {
                width += font.spaceWidth;
            }
            else
            {
                int n2 = font.charSet.indexOf(char1);
                if (n2 < 0)
                {
                    final int index = BitmapFont.altCharSet.indexOf(char1);
                    if (index >= 0)
                    {
                        final char char2 = BitmapFont.altCharMap.charAt(index);
                        n2 = font.charSet.indexOf(char2);
                    }
                }
                if (n2 >= 0)
                {
                    // The advance comes from bits 8 to 15 of the packed entry.
                    width += (font.glyphData[n2] & 0xFF00) >> 8;
                    width += font.spacing;
                }
            }
        }
        return width;
    }

    /**
     * Ids 10 and 11 read "/f0" and "/f1"; any other id reads "/f". Read errors are swallowed,
     * leaving the static tables as far as they got.
     */
    public static void loadFont(final int n)
    {
        String string = "/f";
        if (n == 10)
        {
            string = string + "0";
        }
        else if (n == 11)
        {
            string = string + "1";
        }
        try
        {
            final DataInputStream dataInputStream = new DataInputStream(Main.loadResource(string));
            BitmapFont.fontSetCount = dataInputStream.readByte();
            BitmapFont.charSetFirst = dataInputStream.readUTF();
            BitmapFont.charSetSecond = dataInputStream.readUTF();
            BitmapFont.charSetThird = dataInputStream.readUTF();
            BitmapFont.charSetFirstAndSecond = dataInputStream.readUTF();
            BitmapFont.charSetFirstOnly = dataInputStream.readUTF();
            BitmapFont.altCharSet = dataInputStream.readUTF();
            BitmapFont.altCharMap = dataInputStream.readUTF();
            // Holds one substitute index per altCharSet character, looked up by the same position.
            BitmapFont.substituteIndices = new byte[dataInputStream.readUnsignedByte()];
            dataInputStream.readFully(BitmapFont.substituteIndices);
            BitmapFont.fontSets = new BitmapFont[BitmapFont.fontSetCount];
            int n2 = 0;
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
                // The file stores the page count minus one.
                bitmapFont.pageCount = (byte)(dataInputStream.readByte() + 1);
                // The page total across all sets sizes the images array below.
                n2 += bitmapFont.pageCount;
                // For example, ascent 10, offsetTop 2 and offsetBottom 1 give 11.
                bitmapFont.lineHeight = (byte)(bitmapFont.ascent + bitmapFont.offsetTop - bitmapFont.offsetBottom);
                final byte flags = bitmapFont.flags;
                // Subsets are appended in flag order, and a glyph's index is its position in the
                // result, so this order must match the order of the glyph entries in the file.
                bitmapFont.charSet = new String();
                if ((flags & 0x1) != 0x0)
                {
                    final BitmapFont bitmapFont2 = bitmapFont;
                    bitmapFont2.charSet = bitmapFont2.charSet + BitmapFont.charSetFirst;
                }
                if ((flags & 0x2) != 0x0)
                {
                    final BitmapFont bitmapFont3 = bitmapFont;
                    bitmapFont3.charSet = bitmapFont3.charSet + BitmapFont.charSetSecond;
                }
                if ((flags & 0x4) != 0x0)
                {
                    final BitmapFont bitmapFont4 = bitmapFont;
                    bitmapFont4.charSet = bitmapFont4.charSet + BitmapFont.charSetThird;
                }
                // Bit 3 adds a combined subset only together with bit 0.
                if ((flags & 0x8) != 0x0)
                {
                    if ((flags & 0x1) != 0x0 && (flags & 0x2) != 0x0)
                    {
                        final BitmapFont bitmapFont5 = bitmapFont;
                        bitmapFont5.charSet = bitmapFont5.charSet + BitmapFont.charSetFirstAndSecond;
                    }
                    else if ((flags & 0x1) != 0x0 && (flags & 0x2) == 0x0)
                    {
                        final BitmapFont bitmapFont6 = bitmapFont;
                        bitmapFont6.charSet = bitmapFont6.charSet + BitmapFont.charSetFirstOnly;
                    }
                }
                // The glyph count may exceed charSet.length(); the extra entries are the mark
                // glyphs.
                final int unsignedByte = dataInputStream.readUnsignedByte();
                bitmapFont.glyphData = new int[unsignedByte];
                bitmapFont.glyphOffsets = new byte[unsignedByte];
                for (int j = 0; j < bitmapFont.glyphData.length; ++j)
                {
                    bitmapFont.glyphData[j] = dataInputStream.readInt();
                }
                dataInputStream.readFully(bitmapFont.glyphOffsets);
            }
            BitmapFont.images = new BitmapImage[n2];
            for (int k = 0; k < n2; ++k)
            {
                // Bit 1 means an extra-page count follows; bit 3 means the length is an int rather
                // than an unsigned short.
                final byte byte1 = dataInputStream.readByte();
                final byte b = (byte)(((byte1 & 0x2) != 0x0) ? dataInputStream.readByte() : 0);
                final byte[] array = new byte[((byte1 & 0x8) != 0x0) ? dataInputStream.readInt() : dataInputStream.readUnsignedShort()];
                dataInputStream.readFully(array);
                BitmapFont.images[k] = BitmapImage.fromBytes(array, array.length);
                // further pages reuse the same image data with a replaced tail from offset 41
                for (int l = 0; l < b; ++l)
                {
                    final int len = dataInputStream.readUnsignedShort();
                    dataInputStream.readFully(array, 41, len);
                    // Extra pages take the following image slots, so k advances here as well; the
                    // page counts read above must include them.
                    BitmapFont.images[++k] = BitmapImage.fromBytes(array, array.length);
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Also resets the '~' toggle so the next text starts in the default set.
     */
    public static void setPageSets(final int defaultSet, final int alternateSet)
    {
        BitmapFont.defaultSet = defaultSet;
        BitmapFont.alternateSet = alternateSet;
        BitmapFont.currentSet = defaultSet;
        BitmapFont.alternateActive = false;
    }

    public static void drawText(final int n, final String s, final int n2, final int n3, final int n4)
    {
        renderText(n, s, n2, n3, n4);
    }

    /**
     * Splits text into lines no wider than n pixels in font n2, breaking at spaces or at '|'. A
     * word with no space since the line start is never split, so such a line may exceed n. '~'
     * marks are added at line ends so each line renders in the right set on its own.
     */
    public static String[] wrapText(String substring, final int n, final int n2)
    {
        if (measureWidth(n2, substring) > n)
        {
            final Vector vector = new Vector();
            int n3 = 0;
            int n4 = 0;
            int n5 = 0;
            // n8 is the line start, n7 the scan position and n6 the last space (n8 while the line
            // has none). n5 is the '~' state at n7, n4 the state at n6, and n3 whether the next
            // line must open with '~'.
            int n6 = 0;
            int n7 = 0;
            int n8 = 0;
            // '~' toggles the alternate font set, '|' forces a line break
            while (n8 <= n7)
            {
                char char1;
                if (n7 < substring.length())
                {
                    char1 = substring.charAt(n7);
                }
                else
                {
                    // End of text acts as a forced break, so the last segment is flushed.
                    char1 = '|';
                }
                if (measureWidth(n2, substring.substring(n8, n7)) > n && n8 != n6)
                {
                    if (n4 != 0 && n3 != 0)
                    {
                        vector.addElement("~" + substring.substring(n8, n6));
                        n3 = 0;
                        n5 = 0;
                    }
                    else if (n4 != 0 && n3 == 0)
                    {
                        vector.addElement(substring.substring(n8, n6) + "~");
                        n3 = 1;
                        n5 = 0;
                    }
                    else if (n4 == 0 && n3 != 0)
                    {
                        vector.addElement("~" + substring.substring(n8, n6) + "~");
                        n3 = 1;
                        n5 = 1;
                    }
                    else
                    {
                        vector.addElement(substring.substring(n8, n6));
                        n5 = n4;
                    }
                    // Resumes after the space that ended the line; the space itself is dropped.
                    n7 = (n8 = (n6 = n6 + 1));
                }
                else
                {
                    if (char1 == '|')
                    {
                        if (n5 != 0 && n3 != 0)
                        {
                            vector.addElement("~" + substring.substring(n8, n7));
                            n3 = 0;
                            n5 = 0;
                        }
                        else if (n5 != 0 && n3 == 0)
                        {
                            vector.addElement(substring.substring(n8, n7) + "~");
                            n3 = 1;
                            n5 = 0;
                        }
                        else if (n5 == 0 && n3 != 0)
                        {
                            vector.addElement("~" + substring.substring(n8, n7) + "~");
                            n3 = 1;
                            n5 = 1;
                        }
                        else
                        {
                            vector.addElement(substring.substring(n8, n7));
                        }
                        if (n7 >= substring.length())
                        {
                            break;
                        }
                        n7 = (n8 = (n6 = n7 + 1));
                    }
                    else
                    {
                        if (char1 == '~')
                        {
                            if (n5 == 0)
                            {
                                n5 = 1;
                            }
                            else
                            {
                                n5 = 0;
                            }
                            ++n7;
                            continue;
                        }
                        if (char1 == ' ')
                        {
                            n6 = n7;
                            ++n7;
                            n4 = n5;
                            continue;
                        }
                        ++n7;
                        continue;
                    }
                }
            }
            final String[] array = new String[vector.size()];
            vector.copyInto(array);
            return array;
        }
        return new String[] {substring};
    }

    public static int getLineHeight(final int n)
    {
        return BitmapFont.fontSets[n & 0x1F].lineHeight;
    }

    /**
     * n4 flags: 0x1 centres horizontally, 0x8 aligns right, 0x2 centres vertically, and 0x20 moves
     * up a full lineHeight. Alignment measures with the starting font only.
     */
    public static void renderText(final int n, final String s, int n2, int n3, final int n4)
    {
        final int length = s.length();
        BitmapFont bitmapFont = BitmapFont.fontSets[n & 0x1F];
        BitmapImage bitmapImage = BitmapFont.images[((n & 0xE0) >> 5) + bitmapFont.imageBase];
        final int n5 = 0;
        int n7 = n3 += bitmapFont.offsetTop + bitmapFont.offsetBottom;
        if ((n4 & 0x1) != 0x0)
        {
            n2 -= measureGlyphs(bitmapFont, s) >> 1;
        }
        else if ((n4 & 0x8) != 0x0)
        {
            n2 -= measureGlyphs(bitmapFont, s);
        }
        if ((n4 & 0x2) != 0x0)
        {
            n7 -= bitmapFont.lineHeight >> 1;
        }
        else if ((n4 & 0x20) != 0x0)
        {
            n7 -= bitmapFont.lineHeight;
        }
        for (int i = 0; i < length; ++i)
        {
            final char char1 = s.charAt(i);
            // alternateActive is static and is not reset per call. After an odd number of '~', the
            // next call still starts with font n, but its first '~' switches to the default set.
            if (char1 == '~')
            {
                boolean b;
                if (BitmapFont.alternateActive)
                {
                    b = false;
                }
                else
                {
                    b = true;
                }
                BitmapFont.alternateActive = b;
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
            else if (char1 == '\u00b0')
            {
                n2 += s.charAt(++i);
            }
            else if (char1 == ' ' || char1 == '_')
            {
                n2 += bitmapFont.spaceWidth;
            }
            else
            {
                // Stays 0 unless the character was found through altCharSet.
                int n8 = n5;
                int n9 = bitmapFont.charSet.indexOf(char1);
                if (n9 < 0)
                {
                    n9 = BitmapFont.altCharSet.indexOf(char1);
                    if (n9 >= 0)
                    {
                        n8 = BitmapFont.substituteIndices[n9];
                        final char char2 = BitmapFont.altCharMap.charAt(n9);
                        n9 = bitmapFont.charSet.indexOf(char2);
                    }
                }
                if (n9 >= 0)
                {
                    final int n10 = bitmapFont.glyphData[n9];
                    final int n11 = (n10 & 0xFF00) >> 8;
                    final byte b2 = bitmapFont.glyphOffsets[n9];
                    BitmapFont.renderer.drawImageRegion(bitmapImage, (n10 & 0xFF000000) >>> 24, (n10 & 0xFF0000) >> 16, n11, n10 & 0xFF, 0, n2, n7 + b2, 20);
                    // substituted characters get an extra mark glyph drawn over the base glyph
                    if (n8 > 0)
                    {
                        // Maps the substitute index to a mark glyph: 1 and 2 give mark 0, 3 gives
                        // mark 1, 4 gives mark 2. For example, index 3 draws
                        // glyphData[charSet.length() + 1].
                        int n12 = n8;
                        if (n12 >= 2)
                        {
                            --n12;
                        }
                        final int n13 = bitmapFont.charSet.length() + (--n12);
                        final int n14 = bitmapFont.glyphData[n13];
                        final int n15 = (n14 & 0xFF000000) >>> 24;
                        final int n16 = (n14 & 0xFF0000) >> 16;
                        final int n17 = (n14 & 0xFF00) >> 8;
                        final int n18 = n14 & 0xFF;
                        // Centres the mark over the base glyph; a base width of 8 and a mark width
                        // of 4 shift it 2 pixels right.
                        int n19 = n2 + ((n11 - n17) >> 1);
                        // The mark's bottom edge sits here, so it is drawn n18 pixels higher.
                        int n20 = n7 + b2 + bitmapFont.offsetBottom;
                        if (n12 == 0 || n12 == 2)
                        {
                            ++n19;
                            if (char1 == '\u00ed')
                            {
                                ++n20;
                            }
                        }
                        BitmapFont.renderer.drawImageRegion(bitmapImage, n15, n16, n17, n18, 0, n19, n20 - n18, 20);
                    }
                    n2 += n11 + bitmapFont.spacing;
                }
            }
        }
    }

    public static int getSpaceWidth(final int n)
    {
        return BitmapFont.fontSets[n & 0x1F].spaceWidth;
    }

    public static int getLineSpacing(final int n)
    {
        final BitmapFont bitmapFont = BitmapFont.fontSets[n & 0x1F];
        // Line spacing is lineHeight plus descent.
        return bitmapFont.lineHeight + bitmapFont.descent;
    }
}
