package unnamed;

import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.io.DataInputStream;

/**
 * Draws a scrolling grid of tiles for one map from the "/bd" resource and answers tile-type
 * lookups. The tile images and their variants are static, so all instances share them.
 */
public class TileMap {
	public static GraphicsContext canvas;
	public static int mapWidthPx;
	public static int mapHeightPx;
	public static byte viewTilesX;
	public static byte viewTilesY;
	public static short startTileX;
	public static short startTileY;
	public static int offsetX;
	public static int offsetY;
	public static int halfWidth;
	public static int halfHeight;
	public static int screenWidth;
	public static int screenHeight;
	
	public static BitmapImage[] tileImages;
	public static byte[] tileVariants;
	private byte[] tileTypes;
	private byte layerMode;
	private byte[] tileIndices;
	private byte[] attrBits;
	private byte shiftBits;
	private byte maskBits;
	public int worldX;
	public int worldY;
	public int clipX;
	public int clipY;
	private short widthTiles;
	private short heightTiles;
	private short pixelWidth;
	private short pixelHeight;
	private int[] tileLookup;
	private byte[] layerIds;
	private byte[] layerVariants;
	private Level mapLoader;

	static {
		MainPanel.addClassToInit(TileMap.class);
	}

	/**
	 * Reads map number mapIndex. Each earlier map starts with an unsigned short length and is
	 * skipped whole.
	 */
	public TileMap(Level loader, int mapIndex) {
		this.mapLoader = loader;

		try {
			DataInputStream input = new DataInputStream(Main.loadResource("/bd"));
			byte tileCount = input.readByte();
			// The count is read every time, but the shared arrays are sized only once, so later
			// counts are ignored.
			if(tileImages == null) {
				tileImages = new BitmapImage[tileCount];
				tileVariants = new byte[tileCount];
			}

			for (int i = 0; i < mapIndex; i++) {
				input.skipBytes(input.readUnsignedShort());
			}

			// Skips this map's own two-byte length prefix before parsing.
			input.skipBytes(2);
			load(input);
			try { input.close(); } catch (Exception e) {}

			// Drops cached images that no layer of this map uses.
			for(int i = 0; i < tileImages.length; i++) {
				if(tileImages[i] == null) continue;

				boolean shouldUnload = true;
				for(int j = 0; j < layerIds.length; j++) {
					if(layerIds[j] == i)
						shouldUnload = false;
				}

				if(shouldUnload)
					tileImages[i] = null;
			}
			
			// Reloads only when a needed image is missing or was loaded with a different
			// variant. When that happens, every layer is reloaded.
			boolean shouldReload = false;
			for(int i = 0; i < layerIds.length; i++) {
				byte tileId = layerIds[i];
				if(tileImages[tileId] == null || tileVariants[tileId] != layerVariants[i]) {
					shouldReload = true;
					break;
				}
			}
			
			if(shouldReload) {
				DataInputStream tileStream = new DataInputStream(Main.loadResource("/bi"));
				int currentTileId = 0;
				int i = 0;
				// "/bi" holds one entry per tile id in order, and unused ids are read and
				// discarded. layerIds must be ascending with no duplicates, or no later entry
				// matches.
				do {
					byte tileId = layerIds[i];
					if(tileId != currentTileId) {
						GameScreen.skipImageEntry(tileStream);
						
					} else {
						tileImages[tileId] = GameScreen.readImage(tileStream, layerVariants[i], true);
						tileVariants[tileId] = layerVariants[i];
						i++;
					}
					
					currentTileId++;
				} while(i < layerIds.length);
				
				tileStream.close();
			}

		} catch (Exception e) {
		}
	}

	public static void setScreenSize(int width, int height) {
		TileMap.screenWidth = width;
		TileMap.screenHeight = height;
		// Adds one spare tile beyond the rounded-up count so a partly scrolled view still covers
		// the screen. With cellSize 16 and width 100: 6 + 1 + 1 = 8 tiles, or 128 px. The tile
		// counts are stored as bytes, so they must stay at or below 127.
		TileMap.mapWidthPx = (width / GameScreen.cellSize + 1 + (width % GameScreen.cellSize != 0 ? 1 : 0)) * GameScreen.cellSize;
		TileMap.mapHeightPx = (height / GameScreen.cellSize + 1 + (height % GameScreen.cellSize != 0 ? 1 : 0)) * GameScreen.cellSize;
		TileMap.viewTilesX = (byte)(TileMap.mapWidthPx / GameScreen.cellSize);
		TileMap.viewTilesY = (byte)(TileMap.mapHeightPx / GameScreen.cellSize);
		TileMap.halfWidth = width >> 1;
		TileMap.halfHeight = height >> 1;
	}

	private void load(DataInputStream stream) {
		try {
			// Mode 1 packs one extra index bit per cell, 8 cells per attribute byte. Mode 3 packs
			// two bits per cell, 4 cells per byte.
			this.layerMode = (byte)(stream.readByte() & 3);

			if (this.layerMode == 1) {
				this.shiftBits = 3;
				this.maskBits = 1;
			} else if (this.layerMode == 3) {
				this.shiftBits = 2;
				this.maskBits = 3;
			}

			byte layerCount = stream.readByte();
			layerIds = new byte[layerCount];
			layerVariants = new byte[layerCount];
			stream.readFully(layerIds);
			stream.readFully(layerVariants);

			short tileCount = stream.readShort();
			tileLookup = new int[tileCount];

			for (int i = 0; i < tileCount; i++) {
				tileLookup[i] = stream.readInt();
			}

			tileTypes = new byte[tileCount];
			stream.readFully(tileTypes);
			widthTiles = stream.readShort();
			heightTiles = stream.readShort();
			int totalTiles = widthTiles * heightTiles;
			tileIndices = new byte[totalTiles];
			stream.readFully(tileIndices);

			if (layerMode != 0) {
				int layerBits = totalTiles >> this.shiftBits;
				// Rounds up so the last partial group gets a byte. For 21 cells in mode 1: 21 >> 3
				// = 2, and 16 < 21, so 3 bytes.
				attrBits = new byte[(layerBits << this.shiftBits < totalTiles ? layerBits + 1 : layerBits)];
				stream.readFully(attrBits);
			}

			pixelWidth = (short)(widthTiles * GameScreen.cellSize);
			pixelHeight = (short)(heightTiles * GameScreen.cellSize);
			// Offsets and entities follow the grid in the same stream, with one byte skipped
			// between them.
			Offset.readOffsets(stream);
			stream.skipBytes(1);
			this.mapLoader.loadEntities(stream, this);
			stream.close();
		} catch (Exception e) {
		}
	}

	public final int getWorldX() {
		return worldX;
	}

	public final void draw(GraphicsContext g) {
		canvas = g;
		// Finds the first visible tile from the camera centre and clamps it so the view stays
		// inside the map.
		startTileX = (short)((this.worldX - halfWidth) / GameScreen.cellSize);
		startTileY = (short)((this.worldY - halfHeight) / GameScreen.cellSize);

		if (startTileX < 0)
			startTileX = 0;

		if (startTileY < 0)
			startTileY = 0;

		if (startTileX + viewTilesX > widthTiles) {
			startTileX = (short)(widthTiles - viewTilesX);
		}

		if (startTileY + viewTilesY > heightTiles) {
			startTileY = (short)(heightTiles - viewTilesY);
		}

		// Pixel shift of the first column. It is kept within [-cellSize, 0] unless the view
		// already touches the right or bottom edge.
		offsetX = startTileX * GameScreen.cellSize - (worldX - halfWidth);
		offsetY = startTileY * GameScreen.cellSize - (worldY - halfHeight);

		if (offsetX > 0)
			offsetX = 0;

		if (offsetX < -GameScreen.cellSize && 
				startTileX + viewTilesX < widthTiles)
			offsetX = -GameScreen.cellSize;

		if (offsetY > 0)
			offsetY = 0;

		if (offsetY < -GameScreen.cellSize && 
				startTileY + viewTilesY < heightTiles)
			offsetY = -GameScreen.cellSize;

		short firstCol = startTileX;
		short firstRow = startTileY;
		byte colCount = viewTilesX;
		byte rowCount = viewTilesY;
		int startX = offsetX;
		int startY = offsetY;
		int drawY = startY;

		for (int row = firstRow; row < firstRow + rowCount; row++) {
			int drawX = startX;

			for (int col = firstCol; col < firstCol + colCount; col++) {
				int cellIndex = widthTiles * row + col;
				int tileIndex = tileIndices[cellIndex] & 255;

				// 255 marks an empty cell
				if (tileIndex == 255) {
					drawX += GameScreen.cellSize;

					if (drawX >= mapWidthPx)
						drawX = 0;

					continue;
				}

				if (layerMode != 0) {
					// Adds the cell's extra attribute bits above the low byte. In mode 1, cell 10
					// reads bit 2 of byte 1 and adds 256 when it is set; in mode 3 it reads bits 4
					// and 5 of byte 2.
					int attrByte = cellIndex >> shiftBits;
					int shiftAmt = (cellIndex - (attrByte << this.shiftBits)) * (8 >> this.shiftBits);
					tileIndex = (((attrBits[attrByte] & 255) & (maskBits << shiftAmt)) >> shiftAmt << 8) + tileIndex;
				}
				
				// bits 0-7 base frame, 8-11 base slot, 12-13 base transform, 14-15 overlay transform,
				// 16-23 overlay frame, 24-27 overlay slot, 28-31 overlay clip shape
				int rawDef = tileLookup[tileIndex];
				// Slot fields index layerIds, not tileImages. A frame selects x = frame * cellSize
				// in a horizontal strip, so frame 3 at size 16 starts at x 48.
				byte baseSlot = layerIds[(rawDef & 0xf00) >> 8];
				int overlayFrame = (rawDef & 0xff0000) >> 16;
				int baseTile = (rawDef & 0xff) * GameScreen.cellSize;
				int baseRotation = (rawDef & 0x3000) >> 12;
				canvas.drawImageRegion(tileImages[baseSlot], baseTile, 0, GameScreen.cellSize, GameScreen.cellSize, baseRotation, drawX, drawY, 20);

				// The overlay is drawn only when its frame is non-zero, so frame 0 cannot serve as
				// an overlay.
				if(overlayFrame > 0) {
					byte layerSlot = layerIds[(rawDef & 0xf000000) >> 24];
					int layerShape = (rawDef & 0xf0000000) >>> 28;
					switch(layerShape) {
						case 1:
							canvas.setClip(GameScreen.cellHalf + drawX, drawY, GameScreen.cellHalf, GameScreen.cellSize);
							break;
						case 2:
							canvas.setClip(drawX, drawY, GameScreen.cellHalf, GameScreen.cellSize);
							break;
						case 3:
							canvas.setClip(drawX, GameScreen.cellHalf + drawY, GameScreen.cellSize, GameScreen.cellHalf);
							break;
						case 4:
							canvas.setClip(drawX, drawY, GameScreen.cellSize, GameScreen.cellHalf);
							break;
						case 5:
							canvas.setClip(GameScreen.cellHalf + drawX, drawY, GameScreen.cellHalf, GameScreen.cellHalf);
							break;
						case 6:
							canvas.setClip(GameScreen.cellHalf + drawX, GameScreen.cellHalf + drawY, GameScreen.cellHalf, GameScreen.cellHalf);
							break;
						case 7:
							canvas.setClip(drawX, GameScreen.cellHalf + drawY, GameScreen.cellHalf, GameScreen.cellHalf);
							break;
						case 8:
							canvas.setClip(drawX, drawY, GameScreen.cellHalf, GameScreen.cellHalf);
							break;
					}

					int layerTile = overlayFrame * GameScreen.cellSize;
					int layerRotation = (rawDef & 0xc000) >> 14;
					canvas.drawImageRegion(tileImages[layerSlot], layerTile, 0, GameScreen.cellSize, GameScreen.cellSize, layerRotation, drawX, drawY, 20);
					// Restores the full-buffer clip so the next cell is not cut off by this
					// overlay's shape.
					if(layerShape > 0) canvas.setClip(0, 0, mapWidthPx, mapHeightPx);
				}

				drawX += GameScreen.cellSize;

				if (drawX >= mapWidthPx)
					drawX = 0;
			}

			drawY += GameScreen.cellSize;

			if (drawY >= mapHeightPx)
				drawY = 0;
		}
	}

	public final int getWorldY() {
		return worldY;
	}

	public final void setWorldPosition(int x, int y) {
		this.worldX = x;
		this.worldY = y;
	}

	/**
	 * Uses the same index math as draw with no bounds check, so x and y must lie inside the map.
	 * Index 255 yields type 0.
	 */
	public final int getTileType(int x, int y) {
		int tileIdx = widthTiles * y + x;
		int tileType = tileIndices[tileIdx] & 255;

		if (layerMode != 0) {
			int attrByte = tileIdx >> shiftBits;
			int shiftAmt = (tileIdx - (attrByte << this.shiftBits)) * (8 >> this.shiftBits);
			tileType = (((attrBits[attrByte] & 255) & (maskBits << shiftAmt)) >> shiftAmt << 8) + tileType;
		}

		return tileType == 255 ? 0 : tileTypes[tileType];
	}

	/**
	 * Top-left of the screen in map pixels, clamped so the screen stays inside the map.
	 */
	public final void clip() {
		this.clipX = worldX - halfWidth;
		this.clipY = worldY - halfHeight;
		
		if(clipX < 0)
			clipX = 0;
		
		if(clipY < 0)
			clipY = 0;
		
		if(clipX + screenWidth > pixelWidth)
			clipX = pixelWidth - screenWidth;
		
		if(clipY + screenHeight > pixelHeight)
			clipY = pixelHeight - screenHeight;
	}

	public final int getWidthTiles() {
		return widthTiles;
	}

	public final int getHeightTiles() {
		return heightTiles;
	}
}
