/*
 * Pins down the binary formats and small rules that the loaders and the input code depend on, by
 * feeding hand-built bytes to the real methods. Private static methods of GameScreen are reached
 * through call, which looks each one up by name and parameter types and invokes it with no
 * instance. TileMap.load is reached the same way. Every input is written in memory with
 * DataOutputStream, so each byte layout here is one the reader must accept. Robolectric's native
 * graphics mode lets real Bitmaps decode and draw, so the image-entry and tile-map tests can check
 * results pixel by pixel.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;

import com.mellenia.android.crash_test_dummies_lp.KeyMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules the loaders and the input rest on, called as the game calls them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

    /**
     * An exception thrown inside the target arrives wrapped by Method.invoke. A wrong name or type
     * list fails at lookup.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Layout: s16 count, the UTF strings, then the s16 checksum. The count is written exactly as
     * given, so it may disagree with the strings actually written.
     */
    private static DataInputStream table(int count, int checksum, String... texts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(count);
        for (String t : texts) {
            out.writeUTF(t);
        }
        out.writeShort(checksum);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private static String[] readTable(DataInputStream in) throws Exception {
        return (String[]) call("readStringTable", new Class<?>[] {DataInputStream.class}, in);
    }

    @Test
    public void stringTableChecksumSumsFirstCharsOfNonEmptyStrings() throws Exception {
        // 'A' + 'C' = 65 + 67 = 132, and the empty middle string adds nothing. A sum off by one
        // reads as null, and so does a count of -1.
        assertArrayEquals(new String[] {"Ab", "", "Cd"}, readTable(table(3, 'A' + 'C', "Ab", "", "Cd")));
        assertNull(readTable(table(2, 'A' + 'C' + 1, "Ab", "Cd")));
        assertNull(readTable(table(-1, 0)));
    }

    /**
     * A PNG chunk: u32 data length, four-letter type, data, then the CRC-32 of type and data
     * together. That is why the type bytes are fed to the CRC first.
     */
    private static byte[] chunk(String type, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    /** A 1x1 indexed PNG whose one palette entry is rgb, and the PLTE body plus CRC for rgb2. */
    private static byte[][] indexedPng(int rgb, int rgb2) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The fixed eight-byte PNG signature.
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // IHDR data: width 1, height 1, bit depth 8, colour type 3 (palette), then the default
        // compression, filter and interlace bytes.
        png.write(chunk("IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0}));
        png.write(chunk("PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb}));
        Deflater deflater = new Deflater();
        // The image data is one scanline, filter byte 0 then palette index 0, zlib-compressed. A
        // 64-byte buffer is ample for that.
        deflater.setInput(new byte[] {0, 0});
        deflater.finish();
        byte[] z = new byte[64];
        int n = deflater.deflate(z);
        byte[] idat = new byte[n];
        System.arraycopy(z, 0, idat, 0, n);
        png.write(chunk("IDAT", idat));
        png.write(chunk("IEND", new byte[0]));
        byte[] plte2 = chunk("PLTE", new byte[] {(byte) (rgb2 >> 16), (byte) (rgb2 >> 8), (byte) rgb2});
        byte[] variant = new byte[7];
        // Bytes 8 to 14 of the second PLTE chunk skip its length and type. They keep the three
        // colour bytes plus the four CRC bytes, seven in all.
        System.arraycopy(plte2, 8, variant, 0, 7);
        return new byte[][] {png.toByteArray(), variant};
    }

    private static BitmapImage readEntry(DataInputStream in, int variant, boolean preferFirst) throws Exception {
        return (BitmapImage) call("readImageEntry",
                new Class<?>[] {DataInputStream.class, int.class, boolean.class}, in, variant, preferFirst);
    }

    @Test
    public void imageEntryFlagsAndVariants() throws Exception {
        byte[][] png = indexedPng(0xFF0000, 0x0000FF);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int entry = 0; entry < 3; entry++) {
            // entry 0: flag 1 (skipped unless preferFirst), 1 and 2: plain, each with two variants
            out.writeByte(entry == 0 ? 3 : 2);
            // Each entry holds two variants, the full PNG then the seven palette-and-CRC bytes. A
            // u16 3 with three zero bytes follows them.
            out.writeByte(2);
            out.writeShort(png[0].length);
            out.write(png[0]);
            out.writeShort(png[1].length);
            out.write(png[1]);
            out.writeShort(3);
            out.write(new byte[3]);
        }
        // A lone 0x80 flag byte comes last. The reader must consume only that byte, leaving 0x42
        // to be read next.
        out.writeByte(0x80);
        out.writeByte(0x42);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

        // Entry 0 is skipped when preferFirst is false, yet fully consumed, since the next call
        // reads entry 1 intact. Variant 0 keeps the red palette; variant 1 of entry 2 substitutes
        // the blue palette bytes.
        assertNull(readEntry(in, 0, false));
        assertEquals(0xFFFF0000, readEntry(in, 0, false).getBitmap().getPixel(0, 0));
        assertEquals(0xFF0000FF, readEntry(in, 1, true).getBitmap().getPixel(0, 0));
        assertNull(readEntry(in, 0, false));
        assertEquals(0x42, in.readByte());
    }

    @Test
    public void keysMapToGameKeysAndActions() throws Exception {
        // Platform key codes map to negative game codes, or to 0 when a key has no mapping, as for
        // volume up.
        assertEquals(-6, KeyMap.keyCodeToGameKey(KeyEvent.KEYCODE_AT));
        assertEquals(-7, KeyMap.keyCodeToGameKey(KeyEvent.KEYCODE_SLASH));
        assertEquals(-1001, KeyMap.keyCodeToGameKey(KeyEvent.KEYCODE_BACK));
        assertEquals(0, KeyMap.keyCodeToGameKey(KeyEvent.KEYCODE_VOLUME_UP));
        Class<?>[] intArg = {int.class};
        // keypad digits and the d-pad give the same actions: fire 3, up 4, down 5, left 6, right 7
        int[][] same = {{'5', -5}, {'2', -1}, {'8', -2}, {'4', -3}, {'6', -4}};
        for (int i = 0; i < same.length; i++) {
            assertEquals(3 + i, call("keyToAction", intArg, same[i][0]));
            assertEquals(3 + i, call("keyToAction", intArg, same[i][1]));
        }
        assertEquals(0, call("keyToAction", intArg, '1'));
        assertEquals(1, call("keyCodeToGame", intArg, -6));
        assertEquals(2, call("keyCodeToGame", intArg, -1001));
        assertEquals(18, call("keyCodeToGame", intArg, '#'));
        assertEquals(19, call("keyCodeToGame", intArg, '*'));
    }

    @Test
    public void canAdvanceNeedsEveryPositiveThreshold() throws Exception {
        // A Level is put straight into the private game field, so canAdvance reads this level
        // without any level loading.
        GameScreen screen = new GameScreen(null);
        Level level = new Level(screen);
        Field game = GameScreen.class.getDeclaredField("game");
        game.setAccessible(true);
        game.set(screen, level);
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        // allocateInstance creates a Ragdoll without running a constructor. Every field starts at
        // zero, false or null, so only the fields set below matter.
        Ragdoll actor = (Ragdoll) ((sun.misc.Unsafe) theUnsafe.get(null)).allocateInstance(Ragdoll.class);
        level.actors = new Ragdoll[] {actor};
        // codeUsed is static and outlives a single test, so it is cleared before the first check.
        GameScreen.codeUsed = false;

        assertTrue(screen.canAdvance());
        level.minImpactPoints = 500;
        level.minPickupPoints = 10000;
        level.minSpins = 1;
        // With every threshold at zero and no goal, canAdvance is true. Once thresholds are set,
        // each one must be met: 500 impact and 10000 pickup points are still not enough until
        // spinCount also reaches 1.
        assertFalse(screen.canAdvance());
        actor.impactPoints = 500;
        actor.pickupPoints = 10000;
        assertFalse(screen.canAdvance());
        actor.spinCount = 1;
        assertTrue(screen.canAdvance());
        // A goal adds one more rule: the actor must be done.
        level.hasGoal = true;
        assertFalse(screen.canAdvance());
        actor.done = true;
        assertTrue(screen.canAdvance());
        // A score limit of Integer.MAX_VALUE cannot be met, and setting codeUsed then overrides
        // every rule.
        level.minScore = Integer.MAX_VALUE;
        assertFalse(screen.canAdvance());
        GameScreen.codeUsed = true;
        assertTrue(screen.canAdvance());
    }

    @Test
    public void tileMapReadsModeThreeBitsSignedOffsetsAndDrawsAtTheFarEdge() throws Exception {
        // A 140 x 2 map in /bd's layout, mode 3: two more index bits per cell, four cells a byte.
        // Def 1 is frame 0 with an overlay of frame 1 in clip shape 8 (the top-left quarter);
        // the type of index t is t / 256 + 1.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: layer mode 3 and one layer, whose image and palette slot are both 0. A u16 count
        // of 1024 tile defs follows.
        out.write(new byte[] {3, 1, 0, 0});
        out.writeShort(1024);
        for (int t = 0; t < 1024; t++) {
            out.writeInt(t == 1 ? 0x80010000 : 0);
        }
        for (int t = 0; t < 1024; t++) {
            // One type byte per def: defs 0 to 255 get type 1, 256 to 511 type 2, and so on up to
            // type 4.
            out.writeByte(t / 256 + 1);
        }
        out.writeShort(140);
        out.writeShort(2);
        byte[] cells = new byte[280];
        // Cells 0 to 3 hold byte 0 and most others 255. Cell 139, the last of row 0, holds def 1,
        // the overlay def that the drawing check looks at.
        Arrays.fill(cells, 4, 280, (byte) 255);
        cells[139] = 1;
        out.write(cells);
        // Mode 3 packs two bits per cell, lowest pair first: 0xe4 is 11 10 01 00, read from the
        // right for cells 0 to 3. 70 bytes cover all 280 cells.
        byte[] bits = new byte[70];
        bits[0] = (byte) 0xe4;                          // cells 0 to 3 carry 0, 1, 2, 3
        out.write(bits);
        out.write(new byte[] {1, -1, -1, 0, 5, 0, 0});  // offset (-1, 5), skipped byte, no entities

        GameScreen.cellSize = 16;
        GameScreen.cellHalf = 8;
        TileMap.setScreenSize(16, 16);                  // 2 x 2 tiles, 32 x 32 px
        Level level = new Level(new GameScreen(null));
        level.physicsWorld = new PhysicsWorld();
        TileMap map = new TileMap(level, 0);
        Method load = TileMap.class.getDeclaredMethod("load", DataInputStream.class);
        load.setAccessible(true);
        load.invoke(map, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        for (int x = 0; x < 4; x++) {
            // The full index is bits * 256 plus the cell byte. Cell 3 has bits 3 and byte 0, so
            // index 768 and type 768 / 256 + 1 = 4.
            assertEquals(x + 1, map.getTileType(x, 0));
        }
        assertEquals(-1, Offset.offsets[0].dx);
        assertEquals(5, Offset.offsets[0].dy);

        // Frame 0 red, frame 1 blue; the camera is at the right edge, so tile 139 is drawn at 0.
        int[] strip = new int[32 * 16];
        for (int i = 0; i < strip.length; i++) {
            // Left half red, right half blue: two 16-pixel frames in one strip, frame 0 then frame
            // 1.
            strip[i] = i % 32 < 16 ? 0xFFFF0000 : 0xFF0000FF;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(strip, 32, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The only tile image is decoded from PNG bytes, the same way image entries are.
        TileMap.tileImages = new BitmapImage[] {BitmapImage.fromBytes(png.toByteArray(), png.size())};
        Bitmap screen = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        GraphicsContext g = new GraphicsContext(32, 32);
        g.setCanvas(new Canvas(screen), 32, 32);
        map.setWorldPosition(140 * 16 - 8, 8);
        map.draw(g);
        assertEquals(138, TileMap.startTileX);
        // (4, 4) lies inside the top-left quarter, where the overlay shows frame 1's blue. (12,
        // 12) lies outside it, where frame 0's red shows.
        assertEquals(0xFF0000FF, screen.getPixel(4, 4));
        assertEquals(0xFFFF0000, screen.getPixel(12, 12));
    }
}
