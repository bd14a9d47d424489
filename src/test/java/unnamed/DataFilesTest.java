/*
 * Starts the game, waits for its first form, then checks that the static tables filled while
 * loading have the sizes and entries the rest of the code indexes into. It then loads every level
 * id through Level's private loader, using reflection, and builds a TileMap for each. Finally it
 * checks that an exit block is stretched to its partner when a level starts. Each level check sets
 * GameScreen.selectedLevel before building its Level and gives that Level a fresh PhysicsWorld, so
 * no level reuses another's objects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Each data file read through the game's own reader, with the counts the code relies on.
 */
public class DataFilesTest extends GameJobs {

    @Test
    public void everyFileLoadsWithTheCountsTheGameUses() throws Exception {
        steps("");
        // waitFor polls the condition for up to 30000 ms, so the table checks below run only once
        // a form has appeared.
        assertTrue(waitFor(() -> form() != null, 30000));

        // li, l0
        assertEquals(75, GameScreen.strings.length);
        assertEquals(36, GameScreen.levelNames.length);
        assertEquals(21, GameScreen.stringTables.length);
        for (String[] table : GameScreen.stringTables) {
            assertNotNull(table);
        }
        assertTrue(GameScreen.stringTables[1].length >= 5);
        assertTrue(GameScreen.aboutText.contains("1.0.0"));
        // i, f, sc, s, vo
        for (int i = 1; i <= 162; i++) {
            // The loop runs from 1 to 162, so index 0 of images is not required to hold a bitmap.
            assertNotNull("image " + i, GameScreen.images[i].getBitmap());
        }
        assertTrue(BitmapFont.fontSetCount >= 6);
        assertTrue(ScriptRunner.scripts.length >= 17);
        assertEquals(2, SoundManager.midiCount);
        assertEquals(9, SoundManager.sfxCount);
        for (byte part : BodyPart.loadOrder) {
            assertNotNull(BodyPart.shapes[part]);
        }
        for (int kind = 0; kind < 41; kind++) {
            if (LevelEntity.isPieceKind[kind]) {
                assertNotNull("piece " + kind, DummyPiece.shapes[kind]);
            }
        }
        assertNotNull(Monster.shapes[33]);

        // l, bd, bi: every level id
        Method loadLevelFile = Level.class.getDeclaredMethod("loadLevelFile");
        // The loader and the spawn field are private, so reflection opens each once here; both are
        // then reused for every id and for the exit-block check at the end.
        loadLevelFile.setAccessible(true);
        Field entitySpawns = Level.class.getDeclaredField("entitySpawns");
        entitySpawns.setAccessible(true);
        // The bounds are inclusive, giving 37 ids: one more than the 36 entries of levelNames.
        for (int id = 0; id <= 36; id++) {
            GameScreen.selectedLevel = id;
            Level level = new Level(GameScreen.instance);
            level.physicsWorld = new PhysicsWorld();
            level.actors = new Ragdoll[1];
            loadLevelFile.invoke(level);
            assertNotNull("level " + id, level.spawnList);
            assertNotNull("level " + id, entitySpawns.get(level));
            TileMap map = new TileMap(level, id);
            TileMap.setScreenSize(GameScreen.viewWidth, GameScreen.viewHeight);
            assertNotNull("dummy of map " + id, level.actors[0]);
            // Checked after setScreenSize, so viewTilesX > 0 shows the screen size produced a
            // view; the map must be wider and taller than that view in tiles.
            assertTrue(map.getWidthTiles() > TileMap.viewTilesX && TileMap.viewTilesX > 0);
            assertTrue(map.getHeightTiles() > TileMap.viewTilesY);
        }

        // An exit block (kind 33) added to level 1 is stretched across to its partner at start.
        GameScreen.selectedLevel = 1;
        Level level = new Level(GameScreen.instance);
        level.physicsWorld = new PhysicsWorld();
        loadLevelFile.invoke(level);
        // A spawn row: unused, from offset (the partner), kind, to offset (the block), role, ready.
        entitySpawns.set(level, new byte[][] {{0, 0, 33, 1, 0, 0}});
        level.startLevel(true, false);
        // For example, if the partner sits 4000 units right of the block, dx is 4000 and the
        // block's points must span 4000 in x within a delta of 4000 / 50 = 80.
        int dx = level.exitPartner.getPosition().x - level.exitBlock.getPosition().x;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        for (Vec2 point : level.exitBlock.getShape().getPoints()) {
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
        }
        // With dx of 0 the span check would demand a zero-width shape, so a non-zero gap is
        // required first.
        assertTrue(dx != 0);
        assertEquals(Math.abs(dx), maxX - minX, Math.abs(dx) / 50);
    }
}
