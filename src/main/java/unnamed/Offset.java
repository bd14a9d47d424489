/*
 * Reads a table of offset pairs from a stream into the static offsets array, which other code
 * indexes. Each entry is two big-endian shorts. A set top bit in y marks a length-prefixed block
 * that is skipped.
 */
package unnamed;

import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.io.DataInputStream;

public class Offset
{
    public static Offset offsets[];

    /** Signed x offset. */
    public short dx;

    /** Signed y offset. */
    public short dy;

    static
    {
        MainPanel.addClassToInit(Offset.class);
    }
    
    private Offset(short dx, short dy)
    {
        this.dx = dx;
        this.dy = dy;
    }

    public static void readOffsets(DataInputStream dis)
    {
        // Read failures are swallowed. If the count itself fails, the previous table stays;
        // otherwise, entries after the last one read remain null.
        try
        {
            int offsetCount = dis.readUnsignedByte();

            // The count is one unsigned byte, so there are at most 255 entries.
            offsets = new Offset[offsetCount];

            for (int i = 0; i < offsetCount; i++)
            {
                // readShort gives the signed x offset as it is; 0xffff is -1.
                short ox = dis.readShort();

                short oy = dis.readShort();

                boolean hasExtraBlock = false;

                // The compound subtraction wraps within short, clearing the flag bit, so raw
                // 0x8005 gives 5 and a flagged y is never negative.
                if ((oy & 0x8000) != 0) { oy -= 32768; hasExtraBlock = true; }

                Offset off;

                if (hasExtraBlock)
                {
                    // Skip the extra data block that follows
                    int remaining = dis.readUnsignedByte();
                    dis.readFully(new byte[remaining]);
                    off = new Offset(ox, oy);
                }
                else
                {
                    off = new Offset(ox, oy);
                }

                offsets[i] = off;
            }
        }

        catch (Exception e)
        {
            // ignore
        }
    }
}
