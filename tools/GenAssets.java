// GenAssets: writes every data file the game reads under src/main/assets, in the layouts its
// readers consume (GameScreen, BitmapFont, TileMap, Level, BodyPart, DummyPiece, Monster,
// ScriptRunner, SoundManager). Plain placeholder content: one solid shape per image, boxes for
// the dummy and pieces, one crane level design shared by level ids 0 to 36.
//
// Run from the repository root:   java tools/GenAssets.java
// Needs only a JDK 17 (headless java.awt + javax.imageio) and the DejaVu fonts in
// /usr/share/fonts/truetype/dejavu (Debian package fonts-dejavu-core).
//
// Root files: app.properties, li, l0, vo, s, sc, l (resolution-free). Files that depend on the
// pixel scale (fonts, images, tile maps in pixels, tile images) go to hi/ (cell 32), giant/
// (cell 48) and doubleHi/ (cell 64), which Main.loadResource tries when the root lacks a name.

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.imageio.ImageIO;

public class GenAssets {

	/**
	 * Relative to the working directory, so src/main/assets is found only when the tool starts
	 * from the repository root.
	 */
	static final Path OUT = Paths.get("src/main/assets");
	/**
	 * The bold face is read from here by file name; if the file is absent, Font.createFont throws
	 * and the run stops.
	 */
	static final String FONTS = "/usr/share/fonts/truetype/dejavu/";
	// Every glyph the fonts carry: printable ASCII except ' ' and '_' (drawn as spaces) and the
	// control marks '|' (line break) and '~' (font-set switch).
	static final String CHARS = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^`abcdefghijklmnopqrstuvwxyz{}";
	// Map size in tiles (larger than the view at every scale), floor top row, crane tile.
	static final int MAP_W = 32, MAP_H = 24, FLOOR = 22;
	/**
	 * Crane position in tiles. The .5 puts it at the centre of tile (8, 18), and px turns it into
	 * pixels for each resolution.
	 */
	static final double CRANE_X = 8.5, CRANE_Y = 18.5;
	/**
	 * Level ids run 0 to 36: levels() writes one record per id, and maps() one map body per id.
	 */
	static final int LEVELS = 37;

	/**
	 * INK, RED and GREY colour the three font atlas pages; HALO is the outline drawn round every
	 * glyph.
	 */
	static final Color INK = new Color(0x14141c), RED = new Color(0xb01010), GREY = new Color(0x8c8c8c),
			HALO = Color.WHITE;

	/** One screen resolution: folder, scale against the 240-wide layout, cell size, font sizes. */
	static final class Res {
		/**
		 * k scales values from the 240-wide layout, and cell is the tile size in pixels. size and
		 * halo set the bold font's point size and outline width.
		 */
		final String dir; final double k; final int cell, width, size, halo, top;
		/**
		 * Filled in by main before any scaled file is built, since font, button and image 9 all
		 * read these metrics.
		 */
		Glyphs b;
		Res(String dir, double k, int cell, int width, int size, int halo, int top) {
			this.dir = dir; this.k = k; this.cell = cell; this.width = width;
			this.size = size; this.halo = halo; this.top = top;
		}
		/**
		 * s rounds and never returns less than 1, so no image gets a zero side, which
		 * BufferedImage rejects. lv truncates instead: at k = 1.5, s(29) is 44 but lv(29) is 29 *
		 * 15 / 10 = 43.
		 */
		int s(double v) { return Math.max(1, (int) Math.round(v * k)); }
		// Level's and ItemMenu's own rounding of the 240-wide values (x 15 / 10 or x 20 / 10).
		int lv(int v) { return k == 2 ? v * 20 / 10 : k == 1.5 ? v * 15 / 10 : v; }
	}

	// top: blank rows above the glyphs of sets 0, 1, 3, 4, so the HUD score, drawn in set 0 at
	// y -5 (hi) or -2, stays whole.
	static final Res[] RES = {
		new Res("hi", 1, 32, 240, 11, 1, 4),
		new Res("giant", 1.5, 48, 360, 16, 1, 1),
		new Res("doubleHi", 2, 64, 480, 22, 2, 0),
	};

	/**
	 * Writes the resolution-free files once. Then, for each Res, it builds the glyph layout and
	 * writes the four scaled files into that resolution's folder.
	 */
	public static void main(String[] args) throws Exception {
		// Headless mode is set before any AWT work, so fonts and images render without a display.
		System.setProperty("java.awt.headless", "true");
		Files.createDirectories(OUT);
		Files.write(OUT.resolve("app.properties"), "MIDlet-Version=1.0.0\n".getBytes("ISO-8859-1"));
		write("li", new byte[] {1, 0});
		write("l0", texts());
		write("vo", outlines());
		write("s", sounds());
		write("sc", scripts());
		write("l", levels());
		for (Res r : RES) {
			// Must run before font and images, which both read r.b.
			r.b = glyphs("DejaVuSans-Bold.ttf", r.size, r.halo);
			write(r.dir + "/f", font(r));
			write(r.dir + "/i", images(r));
			write(r.dir + "/bd", maps(r));
			write(r.dir + "/bi", tiles(r));
		}
	}

	static void write(String name, byte[] data) throws IOException {
		Path p = OUT.resolve(name);
		// Creates hi/, giant/ and doubleHi/ the first time a file goes into them.
		Files.createDirectories(p.getParent());
		Files.write(p, data);
		System.out.println(name + ": " + data.length + " bytes");
	}

	interface Body { void write(DataOutputStream out) throws IOException; }

	/**
	 * Runs a writer lambda against an in-memory DataOutputStream and returns the bytes. A nested
	 * block can then be measured before its length prefix is written, as levels and maps do.
	 */
	static byte[] bytes(Body body) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		body.write(out);
		out.flush();
		return buf.toByteArray();
	}

	// ---------------------------------------------------------------- l0: strings

	/** strings[0..74], each written for what its users show. */
	static String[] strings() {
		// Every slot starts as a visible placeholder, so no entry is null or empty; table needs a
		// first character from each string.
		String[] s = new String[75];
		for (int i = 0; i < s.length; i++) {
			s[i] = "Unused " + i;
		}
		s[0] = "English";                  // language name (langSelect value)
		s[1] = "New game";
		s[2] = "Continue";
		s[3] = "Settings";
		s[4] = "Help";
		s[5] = "About";
		s[6] = "Exit";
		s[7] = "Turn sound on?";           // opening question, yes -> musicOn
		s[11] = "Resume";
		s[15] = "Quit this level?";        // confirm for 28
		s[17] = "Vibration";               // caption of the vibration switch
		s[18] = "Language";                // caption of the language item
		s[20] = "On";
		s[21] = "Off";
		s[22] = "High scores";
		s[23] = "Web link";                // main-menu item shown only with WAP-LINK
		s[24] = "Sound";                   // caption of the master sound switch and sound mode
		s[25] = "Music only";              // sound mode 0
		s[26] = "Effects only";            // sound mode 1
		s[27] = "Music and effects";       // sound mode 2
		s[28] = "Quit level";
		s[29] = "Paused. Press fire to go on.";
		s[31] = "Loading...";
		s[34] = "Restart";
		s[35] = "Replay";
		s[36] = "Not passed this time, but you have passed this level before.";
		s[37] = "Restart this level?";
		s[38] = "Exit the game?";
		s[39] = "SPIN!";                   // HUD banners, one per counted event
		s[40] = "HEAD FIRST!";
		s[41] = "TUMBLE!";
		s[42] = "HIGH FLIGHT!";
		s[43] = "LONG FLIGHT!";
		s[45] = "Free play";
		s[47] = "Level goal";              // pause item and level-card label
		s[48] = "Introduction";            // level 0 card heading
		s[49] = "Next level";
		s[50] = "Try again";
		s[51] = "Spins";                   // results labels
		s[52] = "Head first";
		s[53] = "Tumbles";
		s[54] = "High flights";
		s[55] = "Long flights";
		s[56] = "Hit the target with the dummy.";
		s[57] = "Total score";
		s[58] = "Score";                   // results title and "Score|needed" on the level card
		s[59] = "Your score";
		s[60] = "Level";
		s[61] = "Level not passed. Try again!";
		s[62] = "Score limit reached!";
		s[63] = "Well done! Level passed.";
		s[65] = "All levels cleared! The campaign now starts again from the first level.";
		s[68] = "New high score!";
		s[69] = "Start a new game? Your campaign progress will be lost.";
		s[70] = "Tap during the flight to make the striker hit upwards.";
		s[71] = "Tap during the flight to make the striker swing sideways.";
		s[72] = "Hitting objects earns points.";
		s[73] = "Tap during the flight to drop the hanging object.";
		s[74] = "Bumpers bounce the dummy away.";
		return s;
	}

	/**
	 * '|' is the line-break mark, and HELP's '||' leaves an empty line between sections.
	 */
	static final String ABOUT = "A physics game: drop the dummy and score the hits.|Version";
	static final String HELP = "AIM|Move the crane with left and right. Up and down make the rope shorter or longer."
			+ " On a touch screen, tap beside the crane.||DROP|Press fire, or tap the crane, to let the dummy go."
			+ "||SCORE|Every hard hit scores points. Spins, head-first hits, high flights and long flights"
			+ " raise the score. The run ends when the dummy has lain still for a moment."
			+ "||DURING A RUN|Left soft key: menu. Right soft key: start the level again.";
	// Per-level text tables in levelTextIds order; only level 36 (script 1 and the idle hint, id 4) and
	// level 2 (script 16) show text.
	static final int[] LEVEL_TEXT_IDS = {0, 36, 1, 2, 3, 27, 5, 21, 19, 6, 8, 15, 16, 28, 13, 14, 10, 22, 18, 25, 29};

	/**
	 * Only ids 36 and 2 have text. Every other id yields an empty table, which table writes as
	 * count 0 and checksum 0.
	 */
	static String[] levelTexts(int level) {
		if (level == 36) {
			return new String[] {
				"Welcome! The dummy hangs from the crane.",
				"Move the crane with left and right. Up and down change the rope length.",
				"Press fire to let the dummy drop. Hard hits score points.",
				"Spins and long flights raise your score.",
				"The bar at the bottom empties while the dummy lies still. When it is empty, the run ends.",
			};
		}
		if (level == 2) {
			return new String[] {"Level passed! Free play is now open in the main menu."};
		}
		return new String[0];
	}

	/**
	 * Order in l0: ABOUT, HELP, the 75 general strings, the 36 level names, then one table per
	 * LEVEL_TEXT_IDS entry, 21 in all.
	 */
	static byte[] texts() throws IOException {
		return bytes(out -> {
			out.writeUTF(ABOUT);
			out.writeUTF(HELP);
			table(out, strings());
			String[] names = new String[36];
			for (int i = 0; i < names.length; i++) {
				names[i] = "Drop " + (i + 1);
			}
			table(out, names);
			for (int id : LEVEL_TEXT_IDS) {
				table(out, levelTexts(id));
			}
		});
	}

	/** s16 count, UTF strings, s16 sum of the first chars (readStringTable). */
	static void table(DataOutputStream out, String[] t) throws IOException {
		// The sum is a short, so it wraps at 16 bits like the s16 checksum it becomes. Every
		// string must be non-empty, since charAt(0) throws on an empty one.
		short sum = 0;
		out.writeShort(t.length);
		for (String s : t) {
			check(s);
			out.writeUTF(s);
			sum += s.charAt(0);
		}
		out.writeShort(sum);
	}

	/**
	 * Stops generation on any character the atlas cannot draw, so a text needing a new glyph is
	 * caught when the assets are made.
	 */
	static void check(String s) {
		for (char c : s.toCharArray()) {
			if (CHARS.indexOf(c) < 0 && " _|~".indexOf(c) < 0) {
				throw new IllegalStateException("no glyph for '" + c + "' in " + s);
			}
		}
	}

	// ---------------------------------------------------------------- f: fonts

	/** Glyph cells of one font: each cell is the advance plus a halo margin on every side. */
	static final class Glyphs {
		/**
		 * asc and desc bound every glyph above and below the baseline. x, y and w give each
		 * character's cell in the atlas, in CHARS order. cellH is one row's height, and atlasH the
		 * page height.
		 */
		Font font; int asc, desc, halo, space; int[] x, y, w; int cellH, atlasH;
	}

	static Glyphs glyphs(String file, int size, int halo) throws Exception {
		Glyphs g = new Glyphs();
		g.font = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + file)).deriveFont((float) size);
		g.halo = halo;
		Graphics2D gr = canvas(1, 1).createGraphics();
		hints(gr);
		FontMetrics fm = gr.getFontMetrics(g.font);
		FontRenderContext frc = gr.getFontRenderContext();
		// Scans every glyph's visual box, so the tallest and deepest characters set the shared
		// ascent and descent.
		double above = 0, bottom = 0;
		for (char c : CHARS.toCharArray()) {
			Rectangle2D v = g.font.createGlyphVector(frc, String.valueOf(c)).getVisualBounds();
			above = Math.min(above, v.getY());
			bottom = Math.max(bottom, v.getMaxY());
		}
		g.asc = (int) Math.ceil(-above);
		g.desc = (int) Math.ceil(bottom);
		// Example: an ascent of 11, a descent of 3 and halo 1 give cells 16 pixels tall.
		g.cellH = g.asc + g.desc + 2 * halo;
		g.space = fm.charWidth(' ');
		int n = CHARS.length();
		g.x = new int[n]; g.y = new int[n]; g.w = new int[n];
		int x = 0, y = 0;
		for (int i = 0; i < n; i++) {
			// A cell is the advance plus a halo on each side. Cells pack left to right in a
			// 256-pixel page, and a new row starts when the next cell would pass x = 256.
			int w = fm.charWidth(CHARS.charAt(i)) + 2 * halo;
			if (x + w > 256) {
				x = 0;
				y += g.cellH;
			}
			g.x[i] = x; g.y[i] = y; g.w[i] = w;
			x += w;
		}
		// font() packs x, y, w and cellH into one byte each, so both the last row's top and the
		// cell height must stay below 256.
		if (y > 255 || g.cellH > 255) {
			throw new IllegalStateException("atlas too large for " + file + " " + size);
		}
		g.atlasH = y + g.cellH;
		gr.dispose();
		return g;
	}

	/** One atlas page: every glyph in the fill colour over a white halo. */
	static byte[] atlas(Glyphs g, Color fill) throws IOException {
		// The page height runs from y 0 to the last row's top plus one cell.
		BufferedImage img = canvas(256, g.atlasH);
		Graphics2D gr = img.createGraphics();
		hints(gr);
		gr.setFont(g.font);
		for (int i = 0; i < CHARS.length(); i++) {
			// Each glyph is drawn inset by the halo, with its baseline asc pixels below the inset,
			// so outline pixels stay inside the cell.
			text(gr, String.valueOf(CHARS.charAt(i)), g.x[i] + g.halo, g.y[i] + g.halo + g.asc, fill, g.halo);
		}
		gr.dispose();
		return png(img);
	}

	static void text(Graphics2D gr, String s, int x, int baseline, Color fill, int halo) {
		gr.setColor(HALO);
		// The halo is the string drawn at every offset within halo pixels on both axes, (2 * halo
		// + 1)^2 - 1 copies: 8 at halo 1, 24 at halo 2. The fill copy goes last, so it lies on
		// top.
		for (int dx = -halo; dx <= halo; dx++) {
			for (int dy = -halo; dy <= halo; dy++) {
				if (dx != 0 || dy != 0) {
					gr.drawString(s, x + dx, baseline + dy);
				}
			}
		}
		gr.setColor(fill);
		gr.drawString(s, x, baseline);
	}

	/**
	 * Six sets (font id = set + 32 * page) over one glyph layout and three atlas pages: ink, red
	 * (highlight), grey (disabled). Normal mode uses ids 0, 32, 64, 1, 33, 2, 34; giant and
	 * doubleHi use 0, 1, 33, 2, 3 (red), 4 (grey), 5 (red). All sets have the same widths.
	 */
	static byte[] font(Res r) throws IOException {
		Glyphs g = r.b;
		// Sets 2 and 5 get no top rows. imageBase 0, 1 and 2 select the ink, red and grey pages,
		// and only set 0 spans all three pages.
		int[][] sets = { // imageBase, pages, top
			{0, 3, r.top}, {0, 0, r.top}, {0, 0, 0}, {1, 0, r.top}, {2, 0, r.top}, {1, 0, 0},
		};
		return bytes(out -> {
			// Header: the set count, the shared character list, six empty strings and a zero byte,
			// followed by the per-set records.
			out.writeByte(sets.length);
			out.writeUTF(CHARS);
			for (int i = 0; i < 6; i++) {
				out.writeUTF("");
			}
			out.writeByte(0);
			for (int[] set : sets) {
				// flags, ascent, spacing, descent, spaceWidth, offsetTop, offsetBottom, imageBase,
				// pages - 1. Line height = ascent; line spacing = ascent + descent = cell + top;
				// every glyph is drawn top rows down (its y-offset).
				out.write(new byte[] {1, (byte) (g.asc + g.halo + set[2]), (byte) -g.halo, (byte) (g.desc + g.halo),
						(byte) g.space, 0, 0, (byte) set[0], (byte) (set[1] - 1)});
				// Every set repeats the same glyph table, so all sets measure text alike; only the
				// page and the top rows differ.
				out.writeByte(CHARS.length());
				for (int i = 0; i < CHARS.length(); i++) {
					// One int per glyph, with x in the top byte, then y, w and cellH. A glyph at x
					// 20, y 15 with width 9 in a 15-pixel row writes 0x140F090F.
					out.writeInt(g.x[i] << 24 | g.y[i] << 16 | g.w[i] << 8 | g.cellH);
				}
				for (int i = 0; i < CHARS.length(); i++) {
					out.writeByte(set[2]);
				}
			}
			// The pages follow all the sets as image entries, in the order that imageBase counts
			// them.
			for (Color page : new Color[] {INK, RED, GREY}) {
				entry(out, atlas(g, page));
			}
		});
	}

	/** An image entry as readImageEntry reads it: flags 0, u16 length, PNG bytes. */
	static void entry(DataOutputStream out, byte[] png) throws IOException {
		// The length goes out as a u16, so a PNG over 65535 bytes is refused rather than written
		// with a wrapped length.
		if (png.length > 0xffff) {
			throw new IllegalStateException("image too large for a u16 length");
		}
		out.writeByte(0);
		out.writeShort(png.length);
		out.write(png);
	}

	// ---------------------------------------------------------------- i: images

	static byte[] images(Res r) throws IOException {
		// The two splash images come first, so numbered image n is the (n + 2)th entry in the
		// file.
		return bytes(out -> {
			// Splash A (shown on white), splash B (on black while loading), then images 1 to 162.
			entry(out, png(shape(r.s(160), r.s(96), 'S', 0xe86a10)));
			entry(out, png(shape(r.s(160), r.s(96), 'S', 0x10a0c0)));
			for (int n = 1; n <= 162; n++) {
				entry(out, png(image(n, r)));
			}
		});
	}

	static BufferedImage image(int n, Res r) {
		// Slot, icon and row use Level's rounding through lv. At hi that is slot 29, icon 29 * 3 /
		// 5 = 17 and row 16; at doubleHi it is 58, 34 and 32.
		int slot = r.lv(29), icon = slot * 3 / 5, row = r.lv(16);
		int c = hue(n);
		switch (n) {
		case 1: return shape(r.s(20), r.s(4), 'R', 0xe07020);             // heading / pulse flanks
		case 2: return shape(r.s(20), r.s(4), 'R', 0x20a0e0);
		case 3: return shape(r.s(12), r.s(12), 'O', 0xffd000);            // pulse frames
		case 4: return shape(r.s(12), r.s(12), 'O', 0xffa000);
		case 5: return shape(r.s(12), r.s(12), 'O', 0xff6000);
		case 6: return shape(r.s(128), r.s(64), 'M', 0x8fa8c8);           // far background
		case 7: return shape(r.s(96), r.s(32), 'H', 0x7bb661);            // near background
		// The menu background is the layout width across and 12/5 of it tall: 240 x 576 at hi.
		case 8: return shape(r.width, r.width * 12 / 5, 'R', 0xdce8f4);  // menu background
		case 9: {                                                          // selected-row bar
			// One and a half text lines: cellH + top plus half of that, in integer division.
			int h = r.b.cellH + r.top + (r.b.cellH + r.top) / 2;
			return shape(r.width - 40, h, 'S', 0xffe58a);
		}
		case 10: return shape(r.s(16), r.s(16), 'V', 0x305080);           // up/down arrows
		case 11: return shape(r.s(16), r.s(16), 'V', 0x806030);
		case 12: return button(r, "OK", 0x7cd67c);                        // soft keys
		case 13: return button(r, "No", 0xf08080);
		case 14: return button(r, "Back", 0xf0c060);
		case 15: case 16: case 87: return shape(r.s(20), r.s(20), 'S', c); // HUD menu, edit, stop
		case 17: case 18: return shape(r.s(8), r.lv(80), 'R', c);         // message panel ends
		case 19: case 21: return shape(r.s(12), r.lv(46), 'R', c);        // edit bar ends
		case 20: return shape(r.s(16), r.lv(46), 'R', c);                 // edit bar middle
		case 22: return shape(slot, slot, 'S', 0xe8e8e8);                 // slot normal
		case 23: return shape(slot, slot, 'S', 0xfff0a0);                 // slot highlighted
		case 24: return shape(slot, slot, 'S', 0x9a9a9a);                 // slot disabled
		case 25: return shape(slot, slot, 'S', 0xa0d0ff);                 // slot style 1
		case 27: case 28: return shape(slot, slot, 'F', c);               // slot cursors
		case 35: return shape(r.s(10), r.s(20), '<', c);                  // edit bar scroll
		case 36: return shape(r.s(10), r.s(20), '>', c);
		case 78: return shape(r.s(12), r.s(12), '<', c);                  // direction marks
		case 79: return shape(r.s(12), r.s(12), '^', c);
		case 80: return shape(r.s(12), r.s(12), '>', c);
		case 81: return shape(r.s(12), r.s(12), 'v', c);
		case 82: case 88: return shape(r.s(16), r.s(16), 'F', c);         // selection marks
		case 89: case 90: return shape(r.s(6), row, 'R', c);              // idle bar ends
		case 91: case 92: case 93: return shape(r.s(8), row, 'R', c);     // fill, knob, rest
		case 94: return shape(r.s(8), r.s(8), 'O', c);                    // rope end
		case 96: return shape(r.s(68), r.s(32), 'R', c);                  // monster sprites
		case 97: return shape(r.s(32), r.s(16), 'R', 0xf0c000);           // crane
		case 101: case 110: return shape(r.s(32), r.s(32), 'O', c);       // bumper
		case 102: case 103: return shape(r.s(33), r.s(29), 'R', c);       // side strikers
		case 104: return shape(r.s(8), r.s(4), 'R', c);                   // chains
		case 105: return shape(r.s(32), r.s(33), 'R', c);
		case 106: case 107: return shape(r.s(4), r.s(8), 'R', c);
		case 108: return shape(r.s(40), r.s(120), 'R', c);
		case 109: return shape(r.s(85), r.s(31), 'R', c);
		case 111: return shape(r.s(17), r.s(17) * 3, 'O', c);             // collectibles, 3 rows
		case 112: return shape(r.s(21), r.s(21) * 3, 'O', c);
		case 113: return shape(r.s(27), r.s(27) * 3, 'O', c);
		case 114: case 115: case 116: case 117: return shape(r.s(32), r.s(32), 'O', c); // target
		case 129: return shape(r.s(16), r.s(16), 'O', 0xd03030);          // stat icons
		case 130: return shape(r.s(16), r.s(16), '^', 0x30a030);
		case 131: return shape(r.s(16), r.s(16), 'D', 0x3060d0);
		case 134: case 135: case 136: case 137: case 138: return shape(r.s(120), r.s(56), 'S', c);
		case 139: return shape(r.s(24), r.s(12), 'S', c);                 // panel buttons
		case 140: return shape(r.s(20), r.s(10), 'S', c);
		case 156: case 157: case 158: case 159: return shape(r.s(24), r.s(24), 'D', c); // hit
		case 160: case 161: case 162: return shape(r.s(12), r.s(12), 'v', c); // cursor
		default:
			if (n >= 120 && n <= 128) {                                     // frame tiles
				// OR-ing 0x80c0e0 lifts red to at least 0x80, green to 0xc0 and blue to 0xe0,
				// giving pale tints; image 128 has a fixed colour.
				return shape(r.s(24), r.s(24), 'R', n == 128 ? 0xdcebf8 : hue(n) & 0x7fbfff | 0x80c0e0);
			}
			if ((n >= 29 && n <= 34) || n == 37) {                          // edit bar icons
				return shape(icon, icon, 'O', c);
			}
			// Item icons share kindColour with the matching piece outline in outlines(), so icon
			// 38 and piece kind 1 have the same colour.
			if (n >= 38 && n <= 77) {                                       // item icons (kind + 37)
				return shape(icon, icon, 'R', kindColour(n - 37));
			}
			return shape(r.s(16), r.s(16), 'S', c);
		}
	}

	/** A soft-key button: the word in the bold font over a light rounded box. */
	static BufferedImage button(Res r, String word, int colour) {
		Graphics2D probe = canvas(1, 1).createGraphics();
		hints(probe);
		// Every button is sized from the word "Back", so width and height do not depend on the
		// word drawn.
		int w = probe.getFontMetrics(r.b.font).stringWidth("Back") + 2 * r.b.halo + r.s(10);
		int h = r.b.cellH + r.s(4);
		BufferedImage img = shape(w, h, 'S', colour);
		Graphics2D g = img.createGraphics();
		hints(g);
		g.setFont(r.b.font);
		int tw = g.getFontMetrics().stringWidth(word);
		// Centres the word across the width, and centres one glyph cell vertically with its
		// baseline at halo plus ascent inside that cell.
		text(g, word, (w - tw) / 2, (h - r.b.cellH) / 2 + r.b.halo + r.b.asc, INK, r.b.halo);
		g.dispose();
		return img;
	}

	/** One solid shape in one colour on a transparent w x h image. */
	static BufferedImage shape(int w, int h, char kind, int rgb) {
		BufferedImage img = canvas(w, h);
		Graphics2D g = img.createGraphics();
		hints(g);
		g.setColor(new Color(rgb));
		// m, the shorter side, sets the corner rounding and the frame stroke, so both scale with
		// the image.
		int m = Math.min(w, h);
		switch (kind) {
		case 'R': g.fillRect(0, 0, w, h); break;
		case 'S': g.fillRoundRect(0, 0, w, h, m / 2, m / 2); break;
		case 'O': g.fillOval(0, 0, w, h); break;
		// An outline only, stroked at least 2 pixels wide and inset so the line stays inside the
		// image.
		case 'F': g.setStroke(new BasicStroke(Math.max(2, m / 8))); g.drawRect(m / 16, m / 16, w - 1 - m / 8, h - 1 - m / 8); break;
		case 'M': g.fill(poly(0, h, w / 2, 0, w, h)); break;
		// The upper half of an ellipse twice the image height, leaving a dome whose base is the
		// image bottom.
		case 'H': g.fillArc(0, 0, w, 2 * h, 0, 180); break;
		// Two triangles, one pointing up and one down, with a 2-pixel gap at mid-height.
		case 'V': g.fill(poly(0, h / 2 - 1, w / 2, 0, w, h / 2 - 1)); g.fill(poly(0, h / 2 + 1, w, h / 2 + 1, w / 2, h)); break;
		case '<': g.fill(poly(w, 0, w, h, 0, h / 2)); break;
		case '>': g.fill(poly(0, 0, w, h / 2, 0, h)); break;
		case '^': g.fill(poly(0, h, w / 2, 0, w, h)); break;
		case 'v': g.fill(poly(0, 0, w, 0, w / 2, h)); break;
		case 'D': g.fill(poly(w / 2, 0, w, h / 2, w / 2, h, 0, h / 2)); break;
		default: throw new IllegalArgumentException("shape " + kind);
		}
		g.dispose();
		return img;
	}

	/**
	 * Arguments come as x, y pairs, one pair per vertex.
	 */
	static Shape poly(int... xy) {
		Polygon p = new Polygon();
		for (int i = 0; i < xy.length; i += 2) {
			p.addPoint(xy[i], xy[i + 1]);
		}
		return p;
	}

	/**
	 * Steps the hue by the golden-ratio fraction 0.618034 per number, so neighbouring image
	 * numbers get well-separated colours. The alpha byte is masked off.
	 */
	static int hue(int n) {
		return Color.HSBtoRGB((float) ((n * 0.618034) % 1), 0.55f, 0.85f) & 0xffffff;
	}

	/**
	 * The same scheme with step 0.3819 and stronger saturation, shared by item icons and piece
	 * outlines.
	 */
	static int kindColour(int kind) {
		return Color.HSBtoRGB((float) ((kind * 0.3819) % 1), 0.7f, 0.75f) & 0xffffff;
	}

	static BufferedImage canvas(int w, int h) {
		// ARGB pixels start fully transparent, so whatever a shape leaves unpainted stays
		// transparent in the PNG.
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	static void hints(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Fractional metrics off keeps FontMetrics widths in whole pixels, matching the integer
		// cells that glyphs lays out.
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ImageIO.write(img, "png", buf);
		return buf.toByteArray();
	}

	// ---------------------------------------------------------------- vo: outlines and points

	/** Body parts in BodyPart.loadOrder: {part, width, height, anchor x/y pairs...} in pixels. */
	static final int[][] PARTS = {
		{6, 12, 20, 0, -10, 0, -7, 0, 9, 0, 9}, // torso: neck, shoulders, hip 12, hip 0
		{7, 10, 10, 0, 5},                      // head
		{8, 8, 4, 0, 7},                        // hat, held above the head
		{0, 6, 14, 0, -6, 0, 6},                // thigh
		{1, 6, 12, 0, -5, 0, 5},                // shin
		{2, 8, 4, 0, -1},                       // foot
		{3, 4, 12, 0, -5, 0, 5},                // upper arm
		{4, 4, 10, 0, -4, 0, 4},                // forearm
		{5, 6, 6, 0, -2},                       // hand
		{9, 4, 12, 0, -5, 0, 5},
		{10, 4, 10, 0, -4, 0, 4},
		{11, 6, 6, 0, -2},
		{12, 6, 14, 0, -6, 0, 6},
		{13, 6, 12, 0, -5, 0, 5},
		{14, 8, 4, 0, -1},
	};
	/**
	 * Indexed by part id, the first value of each PARTS row: part 7, the head, takes 0xf0c870.
	 */
	static final int[] PART_COLOURS = {0x3050c0, 0x2040a0, 0x303030, 0xe09000, 0xc07800, 0xf0d0a0, 0xe0b000,
			0xf0c870, 0xd02020, 0xe8a020, 0xd08810, 0xf8dcb0, 0x4060d0, 0x3050b0, 0x404040};
	// DummyPiece kinds in loadSprites order, then Monster kind 33.
	static final int[] PIECES = {17, 3, 18, 19, 20, 21, 22, 23, 24, 1, 25, 26, 27, 28, 29, 30, 31, 32, 35, 36};

	/**
	 * Order in vo: the 15 body parts in PARTS order, each a box and then its anchors; then the 20
	 * pieces, with an extra points block for kinds 35 and 36; and last the kind-33 box.
	 */
	static byte[] outlines() throws IOException {
		return bytes(out -> {
			for (int[] p : PARTS) {
				box(out, p[1], p[2], PART_COLOURS[p[0]]);
				// Anchors are every value after part, width and height: the torso row gives four
				// pairs.
				int[] anchors = new int[p.length - 3];
				System.arraycopy(p, 3, anchors, 0, anchors.length);
				points(out, anchors);
			}
			for (int kind : PIECES) {
				// Kind 1 is 24 pixels, kind 3 is 16, and every other plain piece is 20.
				int size = kind == 1 ? 24 : kind == 3 ? 16 : 20;
				if (kind == 35) {
					box(out, 24, 12, kindColour(kind));
					points(out, 0, 0);                              // joint
				} else if (kind == 36) {
					box(out, 48, 8, kindColour(kind));
					points(out, -20, 0, 20, 0, 0, -10, -16, 6);     // joint, pivot, seat, blower mouth
				} else {
					box(out, size, size, kindColour(kind));
				}
			}
			box(out, 32, 16, kindColour(33));
		});
	}

	/** Path data (one type-0 fan: centre and four corners) then the same box as points. */
	static void box(DataOutputStream out, int w, int h, int colour) throws IOException {
		// Corners run top-left, top-right, bottom-right, bottom-left around the origin. Each
		// coordinate is one signed byte, so half-sizes must stay within -128 to 127; the widest
		// box, 48, gives 24.
		int[] c = {-w / 2, -h / 2, w / 2, -h / 2, w / 2, h / 2, -w / 2, h / 2};
		out.writeByte(0);
		out.writeByte(1);
		out.writeByte(0);
		out.writeByte(4);
		out.writeByte(0);
		out.writeByte(0);
		// Each vertex is an x byte and a y byte followed by an opaque ARGB colour, the same for
		// all four.
		for (int i = 0; i < 8; i += 2) {
			out.writeByte(c[i]);
			out.writeByte(c[i + 1]);
			out.writeInt(0xff000000 | colour);
		}
		points(out, c);
	}

	/** A points block: skipped byte, count, (x, y) byte pairs in pixels. */
	static void points(DataOutputStream out, int... xy) throws IOException {
		out.writeByte(0);
		// The count is in pairs, not values: eight values give 4.
		out.writeByte(xy.length / 2);
		for (int v : xy) {
			// writeByte keeps only the low eight bits, so -10 is stored as 0xF6.
			out.writeByte(v);
		}
	}

	// ---------------------------------------------------------------- s: sounds

	static byte[] sounds() throws IOException {
		return bytes(out -> {
			// Two music tracks first, each type byte 0, a u16 length and a MIDI file. Nine effects
			// follow, each type byte 1, a u16 length, a WAV file and one trailing zero byte.
			out.writeByte(2);
			for (int[] tune : new int[][] {{60, 64, 67, 72, 67, 64}, {55, 59, 62, 67, 62, 59}}) {
				byte[] mid = midi(tune);
				out.writeByte(0);
				out.writeShort(mid.length);
				out.write(mid);
			}
			out.writeByte(9);
			for (int i = 0; i < 9; i++) {
				// Effect pitches step by 110 Hz, from 220 to 1100.
				byte[] wav = wav(220 + 110 * i);
				out.writeByte(1);
				out.writeShort(wav.length);
				out.write(wav);
				out.writeByte(0);
			}
		});
	}

	/** A format-0 standard MIDI file playing the notes as quarter notes at 120 bpm. */
	static byte[] midi(int[] notes) throws IOException {
		byte[] track = bytes(t -> {
			t.write(new byte[] {0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20}); // tempo 500000 us
			t.write(new byte[] {0, (byte) 0xc0, 0});                               // piano
			for (int n : notes) {
				// Note-on at velocity 100 with zero delta after the previous note-off, so the
				// notes play back to back.
				t.write(new byte[] {0, (byte) 0x90, (byte) n, 100});
				t.write(new byte[] {0x60, (byte) 0x80, (byte) n, 64});                // 96 ticks later
			}
			// The end-of-track meta event that closes every MIDI track.
			t.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
		});
		return bytes(m -> {
			m.writeBytes("MThd");
			m.writeInt(6);
			m.writeShort(0);
			m.writeShort(1);
			// A division of 96 ticks per quarter note, which matches the 0x60 delta before each
			// note-off.
			m.writeShort(96);
			m.writeBytes("MTrk");
			m.writeInt(track.length);
			m.write(track);
		});
	}

	/** A short 16-bit mono PCM WAV tone with a falling envelope. */
	static byte[] wav(int hz) throws IOException {
		// 8000 samples a second for 3/25 of a second: 960 samples, or 1920 data bytes.
		int rate = 8000, samples = rate * 3 / 25;
		return bytes(w -> {
			w.writeBytes("RIFF");
			// DataOutputStream writes big-endian, so each RIFF number is byte-reversed into the
			// little-endian order WAV uses. The RIFF size counts the 36 header bytes after it plus
			// the data.
			w.writeInt(Integer.reverseBytes(36 + samples * 2));
			w.writeBytes("WAVEfmt ");
			w.writeInt(Integer.reverseBytes(16));
			w.writeShort(Short.reverseBytes((short) 1));
			w.writeShort(Short.reverseBytes((short) 1));
			w.writeInt(Integer.reverseBytes(rate));
			// Byte rate and block align for 16-bit mono: two bytes per sample.
			w.writeInt(Integer.reverseBytes(rate * 2));
			w.writeShort(Short.reverseBytes((short) 2));
			w.writeShort(Short.reverseBytes((short) 16));
			w.writeBytes("data");
			w.writeInt(Integer.reverseBytes(samples * 2));
			for (int i = 0; i < samples; i++) {
				// The envelope falls linearly from 1 towards 0, and the 12000 peak stays well
				// inside the 16-bit range.
				double env = 1.0 - (double) i / samples;
				short v = (short) (Math.sin(2 * Math.PI * hz * i / rate) * 12000 * env);
				w.writeShort(Short.reverseBytes(v));
			}
		});
	}

	// ---------------------------------------------------------------- sc: scripts

	/**
	 * 17 scripts, each with passLimit 1 (ends on its first pass at the end of its code). Opcodes:
	 * 0 wait text kind (message), 4 wait (start the run). Script 0 runs level 0's intro drop,
	 * script 1 shows level 36's four opening texts, script 16 (started by the code on the first
	 * clear of slot 2) shows level 2's text 0; 2 to 15 do nothing.
	 */
	static byte[] scripts() throws IOException {
		byte[][] code = new byte[17][];
		for (int i = 0; i < code.length; i++) {
			// A default body of one zero byte for every script not given code below.
			code[i] = new byte[] {0};
		}
		code[0] = new byte[] {4, 0};
		// Four four-byte opcode-0 instructions whose third byte counts 0 to 3, one per opening
		// text.
		code[1] = new byte[] {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 2, 1, 0, 0, 3, 1};
		code[16] = new byte[] {0, 0, 0, 1};
		return bytes(out -> {
			out.writeShort(code.length);
			for (byte[] c : code) {
				// Each script record is passLimit 1, a zero byte, the u16 code length, then the
				// code.
				out.writeByte(1);
				out.writeByte(0);
				out.writeShort(c.length);
				out.write(c);
			}
		});
	}

	// ---------------------------------------------------------------- l: level records

	/**
	 * One record per level id 0 to 36, all the same crane design: the crane is the hero (from
	 * /bd); fire removes its rope and the dummy falls free. Thresholds 0, so every run passes.
	 */
	static byte[] levels() throws IOException {
		return bytes(out -> {
			for (int id = 0; id < LEVELS; id++) {
				// Level 0 starts script 0, level 36 starts script 1, and every other level none;
				// -1 is written as the byte 0xFF.
				int script = id == 0 ? 0 : id == 36 ? 1 : -1;
				byte[] body = bytes(b -> {
					b.write(new byte[] {0, 1, 0, 1});   // crane limits: offsets 0 (min) and 1 (max)
					b.writeByte(0);                     // far background: image 6
					b.writeByte(0);                     // near background: image 7
					b.writeByte(FLOOR);                 // ground row
					b.writeInt(0);                      // minimum distance (damage)
					b.writeInt(0);                      // minimum height
					b.writeInt(0);                      // minimum gust penalty
					b.write(new byte[5]);               // minimum spins, impacts, tumbles, milestones
					b.writeInt(0);                      // minimum score
					b.writeByte(script);                // script started after the first tick
					b.writeShort(1);                    // free-play spawn list: 3 boxes of kind 1
					b.write(new byte[] {1, 3, 0});
					b.writeShort(0);                    // no entity spawns
					b.writeShort(0);                    // no hook path
				});
				// Each record is its body prefixed by a u16 length, measured by building the body
				// first.
				out.writeShort(body.length);
				out.write(body);
			}
		});
	}

	// ---------------------------------------------------------------- bd, bi: tile maps

	static byte[] maps(Res r) throws IOException {
		// Built once per resolution and written 37 times; only the pixel offsets and entity
		// positions depend on r.cell.
		byte[] body = bytes(b -> {
			b.writeByte(0);                             // layer mode 0
			b.writeByte(1);                             // one layer: image 0, palette slot 0
			b.writeByte(0);
			b.writeByte(0);
			b.writeShort(4);                            // tile defs: frames 0, 1, 2, 2
			b.writeInt(0);
			b.writeInt(1);
			b.writeInt(2);
			b.writeInt(2);
			b.write(new byte[] {1, 10, 4, 5});          // top face; solid; wall right face; left face
			b.writeShort(MAP_W);
			b.writeShort(MAP_H);
			for (int y = 0; y < MAP_H; y++) {
				for (int x = 0; x < MAP_W; x++) {
					// The floor row uses def 0 and rows below it def 1. Above the floor, the outer
					// columns use defs 2 and 3, and every other cell is 255, which none of the
					// four defs covers.
					int t = y == FLOOR ? 0 : y > FLOOR ? 1 : x == 0 ? 2 : x == MAP_W - 1 ? 3 : 255;
					b.writeByte(t);
				}
			}
			b.writeByte(2);                             // offsets: crane min and max (pixels)
			// Crane travel spans 2.5 to 29.5 tiles across at crane height: at hi, x runs 80 to 944
			// at y 592.
			b.writeShort(px(r, 2.5));
			b.writeShort(px(r, CRANE_Y));
			b.writeShort(px(r, MAP_W - 2.5));
			b.writeShort(px(r, CRANE_Y));
			b.writeByte(0);                             // skipped byte
			b.writeByte(3);                             // entities
			// Kind 6 with role 1 is the crane, and the kind-1 box sits on the floor below it. The
			// kind-0 dummy starts under the crane at (8.625, 21.34375) tiles, which is (276, 683)
			// pixels at hi.
			entity(b, 6, px(r, CRANE_X), px(r, CRANE_Y), 1);
			// A box on the floor below the crane, for the falling dummy to hit.
			entity(b, 1, px(r, CRANE_X), px(r, FLOOR), 0);
			// The dummy's root lands 2 tiles above this point: rope end below the crane.
			entity(b, 0, px(r, CRANE_X + 0.125), px(r, CRANE_Y + 2.84375), 0);
		});
		return bytes(out -> {
			// One tile image serves every map, followed by the shared body 37 times, each with its
			// u16 length.
			out.writeByte(1);                           // tile image count
			for (int id = 0; id < LEVELS; id++) {
				out.writeShort(body.length);
				out.write(body);
			}
		});
	}

	static int px(Res r, double tiles) {
		// Rounds to the nearest pixel: 8.5 tiles is 408 at giant's 48-pixel cells.
		return (int) Math.round(tiles * r.cell);
	}

	/**
	 * An eight-byte entity record: kind, a zero byte, x and y as u16 pixels, facing and role.
	 */
	static void entity(DataOutputStream b, int kind, int x, int y, int role) throws IOException {
		b.writeByte(kind);
		b.writeByte(0);                                 // ready
		b.writeShort(x);
		b.writeShort(y);
		b.writeByte(8);                                 // facing 8: not flipped
		b.writeByte(role);
	}

	/** Image 0 of /bi: a strip of three cell-sized frames (ground top, earth, wall). */
	static byte[] tiles(Res r) throws IOException {
		int c = r.cell;
		// Frames sit side by side, one cell each, so frame i starts at x = i * cell, matching the
		// frame numbers in the tile defs.
		BufferedImage img = canvas(3 * c, c);
		Graphics2D g = img.createGraphics();
		int[] colours = {0x4f8f2f, 0x8b5a2b, 0x7d7d8c};
		for (int i = 0; i < 3; i++) {
			g.setColor(new Color(colours[i]));
			g.fillRect(i * c, 0, c, c);
		}
		g.dispose();
		// Written as one image entry, the same format used for font pages and images.
		return bytes(out -> entry(out, png(img)));
	}
}
