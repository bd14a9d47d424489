/*
 * Runs one level of the game. It reads the level record and entity lists, builds a physics world
 * with static tile bodies and spawns entities. It then drives a byte-coded mode machine: input
 * handlers and tick set nextMode, and applyStateTransition does the entry work for the new mode.
 * tick advances physics in frameStep substeps during a run (mode 2), and draw renders the parallax
 * strips, tile map, tethers, entities, ragdoll, particles and HUD, or in modes 7 and 9 a sliding
 * message panel. Starting a run from mode 1 writes the arrangement into savedLevel, which
 * restoreSavedState reads back on restart; recorded runs store that snapshot plus (frame, entity)
 * activation pairs in replayData. Static fields hold size constants, scratch vectors and particle
 * tables filled once by _initStatic, while instance fields hold the entity array, indices into it,
 * and camera, bar and message state.
 */
package unnamed;

import android.graphics.Paint;

import com.mellenia.android.crash_test_dummies_lp.MainPanel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class Level {
    /**
     * One static body per tile type, paired by index with tileShapes, tileEdgeMasks and tileFlags.
     * initTileShapes puts each on layer 3, and buildTileMap binds it to the current world and
     * shape.
     */
    public static StaticBody[] tileBodies;
    public static Shape[] tileShapes;
    public static boolean[][] tileEdgeMasks;
    public static boolean[] tileFlags;
    public static int scaleLimit;
    /**
     * A ragdoll score at or above this ends the run: tick calls finishLevel, which then shows end
     * message 4.
     */
    public static int scoreLimit;
    /**
     * Bar slots as rows {code, frame style, disabled, spawn row}. Code -2 places the spawnList row
     * named in column 3, -1 is a separator, and 0 to 6 index menuIconIds. Style 0 or 1 picks the
     * slot frame, while style 2 draws only a cursor frame. Column 2 equal to 1 greys the slot and
     * makes chooseMenuItem ignore it.
     */
    public static byte[][] menuItems;
    public static int panelHeight;
    public static int panelMargin;
    public static int panelPadding;
    public static int panelInsetX;
    public static int panelInsetY;
    public static int panelButtonOffset;
    public static int floatSpeed;
    public static int floatLifetime;
    /**
     * Ring of seven rising score labels, each {x, y, value, steps left}. addFloatText writes at
     * floatTail, and render draws from floatHead to floatTail, moving each label up and retiring
     * it when its life runs out.
     */
    public static int[][] floatTexts;
    public static int[] bannerTextIds;
    /**
     * Replay bytes: a short snapshot length, the snapshot, then (short frame, byte entity) pairs.
     * finishLevel fills it after a recorded run, and startLevel reads it when replaying. It is
     * static, so it outlives a Level, but the constructor clears it.
     */
    public static byte[] replayData;
    public static boolean cheatActive;
    /**
     * The last ten actions passed to onKeyPressed, newest at index 0, checked there for the cheat
     * sequence.
     */
    public static int[] keyHistory;
    public static Vec2 scratchVec1;
    public static Vec2 scratchVec2;
    public static Vec2 scratchVec3;
    /**
     * Scratch output for drawPath: point p of a shape lands in slot p - 1. The constructor fills
     * the slots with vectors, so drawPath needs a Level to exist first.
     */
    public static Vec2[] pathPoints;
    public static Mat2 rotation;
    public static int[] pathImageIds;
    public static int bottomBarHeight;
    public static int edgeMarginX;
    public static int slotSize;
    public static int slotOffsetX;
    public static int slotGap;
    public static int highlightFrames;
    public static int edgeScrollMargin;
    public static int arrowGap;
    public static int frameStep;
    /**
     * One row of candidate colours per particle type. spawnParticles picks one at random per
     * particle, and render adds the fading alpha in the top byte.
     */
    private static int[][] particleColors;
    /**
     * Per particle type: {particles per burst, lifetime, size in pixels, x spread, y spread}. The
     * lifetime shares a byte with the 0x80 phase bit in particleState, so it must stay below 128.
     */
    private static byte[][] particleParams;
    /**
     * Screen-space base position of each of the 40 particle slots, set at spawn.
     */
    public static short[][] particlePos;
    /**
     * Per slot {x offset, y offset, x speed, y speed} in world units. The offsets subtract speed
     * times frameStep each frame, so a positive y speed moves up, and the steady decrease applied
     * in render pulls particles down.
     */
    public static int[][] particleVel;
    /**
     * Per slot {life, type, colour index}. Life 0 marks a free slot, bit 0x80 marks the first
     * phase, and the low seven bits count the life left.
     */
    public static byte[][] particleState;
    public static Paint particlePaint;
    /**
     * Box handed to the physics world by updateCullRect. tick updates only entities and actors
     * whose bounds overlap the world's cull box.
     */
    public static int[] cullRect;
    /**
     * Copy of the position moveEntityTo was given, compared afterwards to tell whether the input
     * moved it.
     */
    public static Vec2 previousPos;
    private static int freeLookStep;
    private static int cameraSpeed;
    private static int cameraMaxDelta;
    private static int cameraSpeedFast;
    private static int cameraMaxDeltaFast;
    /**
     * Bar icon image for each menu code 0 to 6 found in menuItems column 0.
     */
    private static int[] menuIconIds;
    /**
     * Layout of the idle bar in renderHud. The bar sits hudRowHeight + hudRowGap above the bottom
     * edge and is narrowed on each side by the image 15 width plus hudPadding.
     */
    public static int hudPadding;
    public static int hudRowGap;
    public static int hudRowHeight;
    public static int[] cameraBounds;
    public int widthTiles;
    public int heightTiles;
    public int layerBottomRow;
    public PhysicsWorld physicsWorld;
    /**
     * Holds one ragdoll, made by loadEntities from the kind 0 record. Score, camera focus and
     * poses all go through actors[0].
     */
    public Ragdoll[] actors;
    /**
     * Live entities fill indices 0 to entityCount - 1 without gaps. removeEntityGroup shifts later
     * entries down, so stored indices such as heroIndex, selectedIndex and targetIndex are
     * positions that move on removal.
     */
    public LevelEntity[] entities;
    public int entityCount;
    /**
     * Rows {kind, count, flag} for items the bar can place. The array may have spare rows, and
     * only the first spawnListSize are live. removeEmptySpawns drops rows whose count reaches
     * zero, and removeEntityGroup adds counts back.
     */
    public int[][] spawnList;
    public int spawnListSize;
    /**
     * Selected entity or -1. selectEntity sets it and refreshes moveDirections; selectNextEntity
     * also steps it directly.
     */
    public int selectedIndex;
    /**
     * Entity given role 1 in the level data, or read from the snapshot; -1 when there is none.
     * startLevel hides it, so it never counts toward readyCount and selectNextEntity skips it.
     */
    public int heroIndex;
    public int panStep;
    public int partnerIndex;
    public int[] boundsEdges;
    /**
     * Count of visible entities. spawnEntity and removeEntityGroup keep it current, and startLevel
     * recounts it. Menus and selection steps test it before they search for a visible entity.
     */
    public int readyCount;
    /**
     * Entity that the action key fires during a run, picked by findNearestHook from entities in
     * phase 5; -1 when none.
     */
    public int targetIndex;
    public int moveDirections;
    /**
     * Last kind 40 entity found by findGoalEntity, or null.
     */
    public LevelEntity goalEntity;
    /**
     * Cursor position in menuItems. menuHighlight, together with highlightTimer, shows the pressed
     * frame on that slot for a short count.
     */
    public int menuIndex;
    public boolean menuHighlight;
    public ItemMenu panel;
    /**
     * floatHead is the oldest live label and floatTail the next free slot; equal values mean no
     * labels.
     */
    public int floatHead;
    public int floatTail;
    public byte bannerIndex;
    /**
     * Per-level values read in this order by loadLevelFile, right after the layer data.
     */
    public int minImpactPoints;
    public int minPickupPoints;
    public int minGustPenalty;
    public int minSpins;
    public int minImpacts;
    public int minTumbles;
    public int minDistanceMilestones;
    public int minTimeMilestones;
    public int minScore;
    public boolean hasGoal;
    /**
     * Path for playback levels. loadLevelFile stores Offset indices at even positions,
     * loadRegionBounds replaces each pair with world x and y, and applyStateTransition builds
     * keyframes from the pairs.
     */
    public int[] waypoints;
    /**
     * Link from a kind 6 hero to ragdoll part 6, made in startLevel. A run start removes it and
     * sets ragdoll state 4. Snapshots leave it out and store its length separately.
     */
    public Tether tether;
    /**
     * The four entities of a kind 33 spawn: the block, its kind 34 partner and the hidden pivots
     * 35 and 36. moveExitBlocks stretches the block between the first two and places the pivots
     * and the ragdoll.
     */
    public Monster exitBlock;
    public Monster exitPartner;
    public DummyPiece pivotB;
    public DummyPiece pivotA;
    public Vec2 exitScale;
    public Vec2[] exitShape;
    /**
     * Counts down in draw while menuHighlight is on, and the highlight ends when it reaches zero.
     * It is -1 after a mode change.
     */
    private int highlightTimer;
    /**
     * maxSlots is how many slots fit between the edge margins. When menuCount exceeds it the bar
     * scrolls, showing visibleSlots slots from scrollOffset between two arrows.
     */
    private int maxSlots;
    private int visibleSlots;
    private int scrollOffset;
    private boolean scrollable;
    /**
     * 0 or 1. It picks the wrap or text font in showMessage and which corner button image draw
     * puts on the panel.
     */
    private byte messageKind;
    private int messageHeight;
    /**
     * -1 when no banner shows. renderHud advances it by frameStep and ends the banner at 44.
     */
    private int bannerStep;
    /**
     * Frame 0 to 3 of the hit flash drawn by render, or -1 when idle.
     */
    private int hitEffectFrame;
    /**
     * Snapshot of the arrangement, written when a run is started from mode 1. restartLevel keeps
     * the world and restoreSavedState rebuilds from it; replays start from the copy carried in
     * replayData.
     */
    private byte[] savedLevel;
    /**
     * replayIn reads events during a replay; replayOut writes them into replayBuffer while a run
     * is recorded.
     */
    private DataInputStream replayIn;
    private DataOutputStream replayOut;
    private ByteArrayOutputStream replayBuffer;
    /**
     * Frame and entity of the next replay event. The frame is -1 after the stream ends, a value
     * frameNumber never takes since it counts up from 0.
     */
    private int replayNextFrame;
    private int replayNextEntity;
    /**
     * Set in startLevel when savedLevel exists. The entity list then comes from the snapshot
     * instead of entityDefs and entitySpawns.
     */
    private boolean hasSavedState;
    /**
     * Records read by loadLevelFile, six bytes each. Bytes 1 and 3 are Offset indices for the
     * partner and main positions, byte 2 is the kind, byte 4 the role, and byte 5 the ready flag,
     * where 0 means visible.
     */
    private byte[][] entitySpawns;
    /**
     * Rows {kind, x, y, role, ready} kept by loadEntities; startLevel drops them after spawning.
     */
    private int[][] entityDefs;
    private TileMap mapView;
    /**
     * Image ids of the far and near background strips, taken from the level record.
     */
    private byte farLayerImage;
    private byte nearLayerImage;
    /**
     * Last group id given out. spawnEntity increments it until it finds an id that no entity uses.
     */
    private int lastGroupId;
    /**
     * Offset indices from the level record; loadRegionBounds turns them into boundsEdges.
     */
    private int heroMinOffset;
    private int heroMaxOffset;
    private int partnerMinOffset;
    private int partnerMaxOffset;
    /**
     * Number of live slots in menuItems.
     */
    private int menuCount;
    /**
     * Crane tether length read from the snapshot. startLevel applies it after rebuilding the
     * tether.
     */
    private int savedTetherLength;
    /**
     * Pointer state for the bar. dragging starts on a press away from the arrows. dragMoved
     * records that a drag changed scrollOffset, so the release is not taken as a tap. clickedArrow
     * blocks the release tap after an arrow press.
     */
    private boolean dragging;
    private boolean dragMoved;
    private int dragStartX;
    private int dragStartScroll;
    private boolean clickedArrow;
    /**
     * mode is the current state and nextMode the requested one, and tick calls
     * applyStateTransition whenever they differ. queuedMode, if not -1, is applied right after
     * that transition.
     */
    byte mode;
    byte nextMode;
    byte queuedMode;
    /**
     * Run frames with the ragdoll in a finishing state; at 166 tick sets completed.
     */
    public int finishFrames;
    /**
     * Frames since the ragdoll last had more than four ticks. At 142 the run ends, and renderHud
     * draws the count as the draining idle bar.
     */
    public int idleFrames;
    /**
     * Frames of the current run; replay events are keyed to this count.
     */
    public int frameNumber;
    /**
     * Script id to start on the next tick, or -1. Id 16 is never started by tick; finishLevel
     * starts it.
     */
    public byte pendingScript;
    public boolean panLeft;
    public boolean panRight;
    public boolean panUp;
    public boolean panDown;
    /**
     * Top-left corner of the view in level pixels, moved by updateCamera.
     */
    public int cameraX;
    public int cameraY;
    /**
     * End message kind shown in mode 9. Values 1 to 4 come from showEndMessage, and 5 marks a
     * new-kind notice that leads back into finishLevel; -1 when none.
     */
    byte messageType = -1;
    /**
     * Set when the player confirms a message of type 1.
     */
    boolean retryRequested = false;
    boolean messageVisible = false;
    public boolean replaying = false;
    /**
     * Set once the ragdoll has finished. After that idleFrames no longer resets, and the idle bar
     * shows regardless of score.
     */
    public boolean completed = true;
    /**
     * Carries the replaying flag through a rebuild from the level file; startLevel then clears
     * pendingScript.
     */
    public boolean pendingRestart = false;
    /**
     * While set, updateCamera leaves the camera where it is.
     */
    public boolean paused = false;
    /**
     * Camera centre target in level pixels for modes 7 and 8; -1 when unset. See
     * setTargetPosition.
     */
    private int targetX = -1;
    private int targetY = -1;
    /**
     * Downward gravity given to each new physics world in startLevel.
     */
    public int gravityY = 25000;
    /**
     * Cursor animation frame and its step counter, both used by drawCursorIcon.
     */
    private int animFrame = 0;
    private int animTick = 0;
    /**
     * Playback mode from the level record, or -1 when the level has no path.
     */
    private byte pathPlayMode = -1;
    /**
     * Pixels the message panel still sits below messageBaseY. draw slides it up by 32 each frame.
     */
    private int messageOffset = 0;
    private int messageBaseY = 0;
    private Vec2 hitEffectPos = new Vec2();
    /**
     * False from the start of a run until resumeIfReady has saved once; set to true at once for
     * replays.
     */
    private boolean resumeReady = true;
    /**
     * Particle random source. resetRandom reseeds it with a fixed value, so bursts repeat
     * identically on every run.
     */
    private Random rng = null;
    private int[] scratchSlots = new int[16];
    /**
     * True while any particle may be alive; render clears it when none are.
     */
    private boolean effectsActive = false;
    public GameScreen game;
    /**
     * Static body whose bounds span ±10240 world units (±10 px at cellSize 32). It stands in as
     * the end of joints and tethers whose end is not an entity.
     */
    public StaticBody backdrop;

    static {
        // addClassToInit records the class with MainPanel. _initStatic reads GameScreen.doubleHi,
        // giant and cellSize, so those must be set before the class loads.
        MainPanel.addClassToInit(Level.class);
        _initStatic();
    }

    /**
     * Creates the backdrop body and the drawPath scratch points, and clears replayData. The world
     * and entities come later from startLevel.
     */
    public Level(GameScreen game) {
        this.game = game;
        backdrop = new StaticBody();
        // setBody is called with no world and no shape, and the bounds of the resulting shape are
        // then set by hand.
        backdrop.setBody(null, null);
        int[] bounds = backdrop.getShape().getBounds();
        bounds[0] = -10240;
        bounds[1] = -10240;
        bounds[2] = 10240;
        bounds[3] = 10240;
        for (int i = 0; i < pathPoints.length; i++) {
            pathPoints[i] = new Vec2();
        }
        replayData = null;
    }

    /**
     * Performs the action of the slot under the cursor unless that slot is disabled. Most actions
     * only set nextMode, so the mode changes on the next tick. Placing an item and removing a
     * group change entities at once.
     */
    private void chooseMenuItem() {
        byte[] item = menuItems[menuIndex];
        if (item[2] != 1) {
            menuHighlight = true;
            // Starts the pressed-frame flash that draw counts down.
            highlightTimer = highlightFrames;
            switch (mode) {
                case 3:
                    switch (item[0]) {
                        case -2: {
                            // New items appear at the centre of the visible world area, the
                            // midpoint of cameraBounds.
                            Vec2 center = new Vec2(cameraBounds[2] + cameraBounds[0] >> 1, cameraBounds[3] + cameraBounds[1] >> 1);
                            // Placed items are visible at once, and every part of a kind 3 or 33
                            // item starts at this same point.
                            selectEntity(spawnEntity((byte) spawnList[item[3]][0], true, center, 0, center));
                            // The count drops after the spawn. removeEmptySpawns may then delete
                            // the row and shift later rows, and entering mode 4 rebuilds the bar
                            // from the new list.
                            spawnList[item[3]][1]--;
                            removeEmptySpawns();
                            entities[selectedIndex].updateBounds();
                            nextMode = 4;
                            break;
                        }
                        case 3:
                            // Entering mode 5 needs a visible entity. If the hero or nothing is
                            // selected, the first visible entity in index order becomes the
                            // selection.
                            if (readyCount > 0) {
                                if (selectedIndex == -1 || selectedIndex == heroIndex) {
                                    selectEntity(-1);
                                    for (int i = 0; i < entityCount && selectedIndex == -1; i++) {
                                        if (entities[i].isVisible()) {
                                            selectEntity(i);
                                        }
                                    }
                                }
                                nextMode = 5;
                            }
                            break;
                        case 5:
                            nextMode = 1;
                            break;
                        case 6:
                            nextMode = 6;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    switch (item[0]) {
                        case 0:
                            // Removes the whole group of the selection and rebuilds the bar,
                            // keeping the cursor on the same slot.
                            removeEntityGroup(selectedIndex);
                            updateMenuItems(mode, mode, menuIndex);
                            break;
                        case 1:
                            // Stepping needs a second visible entity. The bar is rebuilt because
                            // its disabled flags depend on the new selection.
                            if (readyCount > 1) {
                                selectNextEntity();
                                updateMenuItems(mode, mode, menuIndex);
                            }
                            break;
                        case 2:
                            nextMode = 4;
                            break;
                        case 4:
                            nextMode = 3;
                            break;
                        case 5:
                            nextMode = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * X of the first slot centre. A scrolling bar centres visibleSlots slots; a fixed bar starts
     * at the left margin. With viewWidth 240 and five visible slots of 29 + 7: (240 - 180 + 7) / 2
     * + 14 = 47. Without scrolling it is 10 + 14 = 24.
     */
    private int menuLeft() {
        return scrollable ? (GameScreen.viewWidth - visibleSlots * (slotSize + slotGap) + slotGap) / 2 + slotOffsetX : edgeMarginX + slotOffsetX;
    }

    /**
     * True in modes 1, 2, 7, 8 and 9, where a press in the bottom-left corner belongs to the HUD
     * icon. onPointerDown then ignores the press, and onPointerUp sends key -6.
     */
    private boolean isLeftHudZone() {
        // There are no corner zones while the panel is being dragged in modes 7 and 9.
        return mode != 7 && mode != 9 || !panel.dragging ? mode == 2 || mode == 1 || mode == 9 || mode == 8 || mode == 7 : false;
    }

    /**
     * Same test for the bottom-right icon: true in modes 2, 6, 7 and 8, and in mode 1 only during
     * free play. onPointerUp sends key -7 for it.
     */
    private boolean isRightHudZone() {
        return mode != 7 && mode != 9 || !panel.dragging ? mode == 2 || mode == 6 || mode == 1 && GameScreen.freePlay || mode == 8 || mode == 7 : false;
    }

    // Drops used-up entries and, in mode 2, merges repeated seen types into their first entry.
    private void removeEmptySpawns() {
        // After each removal the scan restarts from 0 because later entries have shifted down.
        // Flagged entries (column 2 equal to 1) survive only in game mode 2 for a kind in
        // LevelEntity.seenTypes. An earlier entry of the same kind takes over the flagged one's count.
        boolean changed = true;
        scan:
        while (changed) {
            for (int i = 0; i < spawnListSize; i++) {
                boolean remove;
                if (spawnList[i][1] <= 0) {
                    remove = true;
                } else if (spawnList[i][2] == 1) {
                    if (game.mode == 2) {
                        int kind = spawnList[i][0];
                        if (LevelEntity.seenTypes[kind]) {
                            remove = false;
                            for (int j = 0; j < i; j++) {
                                if (spawnList[j][0] == kind) {
                                    spawnList[j][1] = spawnList[i][1];
                                    remove = true;
                                    break;
                                }
                            }
                        } else {
                            remove = true;
                        }
                    } else {
                        remove = true;
                    }
                } else {
                    remove = false;
                }
                // Rows move by reference: each later row shifts down one place, and the old last
                // slot is set to null.
                if (remove) {
                    for (int j = i + 1; j < spawnListSize; j++) {
                        spawnList[j - 1] = spawnList[j];
                    }
                    spawnList[--spawnListSize] = null;
                    changed = true;
                    continue scan;
                }
            }
            changed = false;
        }
    }

    /**
     * partnerIndex is the kind 2 or 34 entity in the hero's group. It keeps its old value when none
     * is found.
     */
    private void updatePartnerIndex() {
        // Without a hero nothing changes. Otherwise the first entity in index order that shares
        // the hero's group and has kind 2 or 34 wins, which can be the hero itself.
        if (heroIndex != -1) {
            int group = entities[heroIndex].getGroup();
            for (int i = 0; i < entityCount; i++) {
                int entityGroup = entities[i].getGroup();
                byte kind = entities[i].getKind();
                if (entityGroup == group && (kind == 2 || kind == 34)) {
                    partnerIndex = i;
                    return;
                }
            }
        }
    }

    /**
     * Moves the selection to the next visible entity, wrapping to 0 at entityCount. The loop ends
     * only on a visible entity, so every caller first checks readyCount. Resetting panStep
     * restarts movement at its slowest speed.
     */
    private void selectNextEntity() {
        // A negative selection jumps to 0 and the loop then steps past it, so entity 0 is checked
        // last. With selection -1 and three entities, the order is 1, 2, 0.
        if (selectedIndex < 0) {
            selectEntity(0);
        }
        do {
            // Wrapping goes through selectEntity, so that selection gets moveStep and full
            // moveDirections; plain steps only change the index.
            if (++selectedIndex == entityCount) {
                selectEntity(0);
            }
        } while (!entities[selectedIndex].isVisible());
        panStep = 170;
    }

    /**
     * Fills every static field. Base sizes suit the normal screen and are scaled by 2 when
     * GameScreen.doubleHi is set, or by 1.5 when giant is set, truncating.
     */
    public static final void _initStatic() {
        frameStep = 3;
        hudPadding = 5;
        hudRowGap = 2;
        hudRowHeight = 16;
        if (GameScreen.doubleHi) {
            hudPadding = 10;
            hudRowGap = 4;
            hudRowHeight = 32;
        } else if (GameScreen.giant) {
            hudPadding = 7;
            hudRowGap = 3;
            hudRowHeight = 24;
        }
        // These follow frameStep, the number of physics steps per tick. At 3 they give freeLookStep
        // 60, cameraSpeed 384, cameraMaxDelta 61440, cameraSpeedFast 768 and cameraMaxDeltaFast
        // 39936.
        freeLookStep = frameStep * 20;
        cameraSpeed = frameStep * 1024 / 8;
        cameraMaxDelta = frameStep * 20480;
        cameraSpeedFast = frameStep * 1024 / 4;
        cameraMaxDeltaFast = frameStep * 13312;
        cameraBounds = new int[4];
        scaleLimit = GameScreen.cellSize - 1;
        scoreLimit = 10000000;
        menuIconIds = new int[]{30, 34, 33, 32, 29, 31, 37};
        bottomBarHeight = 46;
        edgeMarginX = 10;
        slotSize = 29;
        slotOffsetX = 14;
        slotGap = 7;
        highlightFrames = 10;
        edgeScrollMargin = 8;
        arrowGap = 2;
        // Scaling truncates: slotSize 29 becomes 58 on doubleHi and 43 on giant (29 × 15 / 10),
        // and slotGap 7 becomes 14 or 10.
        if (GameScreen.doubleHi) {
            bottomBarHeight = bottomBarHeight * 20 / 10;
            edgeMarginX = edgeMarginX * 20 / 10;
            slotSize = slotSize * 20 / 10;
            slotOffsetX = slotOffsetX * 20 / 10;
            slotGap = slotGap * 20 / 10;
            highlightFrames = highlightFrames * 20 / 10;
            edgeScrollMargin = edgeScrollMargin * 20 / 10;
            arrowGap = arrowGap * 20 / 10;
        } else if (GameScreen.giant) {
            bottomBarHeight = bottomBarHeight * 15 / 10;
            edgeMarginX = edgeMarginX * 15 / 10;
            slotSize = slotSize * 15 / 10;
            slotOffsetX = slotOffsetX * 15 / 10;
            slotGap = slotGap * 15 / 10;
            highlightFrames = highlightFrames * 15 / 10;
            edgeScrollMargin = edgeScrollMargin * 15 / 10;
            arrowGap = arrowGap * 15 / 10;
        }
        // Thirty rows, enough for a mode 3 bar of up to 26 spawn rows plus the separator and three
        // fixed codes.
        menuItems = new byte[30][4];
        panelHeight = 80;
        panelMargin = 4;
        panelPadding = 4;
        panelInsetX = 21;
        panelInsetY = 9;
        panelButtonOffset = 4;
        if (GameScreen.doubleHi) {
            panelHeight = panelHeight * 20 / 10;
            panelMargin = panelMargin * 20 / 10;
            panelPadding = panelPadding * 20 / 10;
            panelInsetX = panelInsetX * 20 / 10;
            panelInsetY = panelInsetY * 20 / 10;
            panelButtonOffset = panelButtonOffset * 20 / 10;
        } else if (GameScreen.giant) {
            panelHeight = panelHeight * 15 / 10;
            panelMargin = panelMargin * 15 / 10;
            panelPadding = panelPadding * 15 / 10;
            panelInsetX = panelInsetX * 15 / 10;
            panelInsetY = panelInsetY * 15 / 10;
            panelButtonOffset = panelButtonOffset * 15 / 10;
        }
        // Label life is counted in frame steps. At frameStep 3, 30 steps last 10 drawn frames, and
        // the label rises 2 × 3 px on each.
        floatSpeed = 2;
        floatLifetime = 30;
        if (GameScreen.doubleHi) {
            floatSpeed = 4;
            floatLifetime = 60;
        } else if (GameScreen.giant) {
            floatSpeed = 3;
            floatLifetime = 45;
        }
        floatTexts = new int[7][4];
        // Banner text ids indexed by bannerIndex. Index 5 holds -1 because renderHud draws a fixed
        // string for it.
        bannerTextIds = new int[]{39, 40, 41, 42, 43, -1};
        cheatActive = false;
        keyHistory = new int[10];
        scratchVec1 = new Vec2();
        scratchVec2 = new Vec2();
        scratchVec3 = new Vec2();
        pathPoints = new Vec2[32];
        // Shared by drawPath, moveExitBlocks and the pivot step in tick, so each sets the angle
        // before use.
        rotation = new Mat2((byte) 0);
        // readPathData maps a type 3 shape's stored index through this table, so only index 0 is
        // valid.
        pathImageIds = new int[]{86};
        // Four particle types, indexed by the type passed to spawnParticles. Each row's length
        // bounds the random colour index.
        particleColors = new int[][]{{12632256, 10526880}, {16776960, 16777215}, {16776851, 16777157},
                {9771803, 12067362, 11610409}};
        particleParams = new byte[][]{{2, 20, 2, 4, 2}, {2, 50, 1, 2, 1}, {2, 20, 1, 3, 3}, {15, 70, 2, 3, 5}};
        // Forty particle slots, matching the loops in render, spawnParticles and resetRandom.
        particlePos = new short[40][2];
        particleVel = new int[40][4];
        particleState = new byte[40][3];
        particlePaint = new Paint();
        particlePaint.setStyle(Paint.Style.FILL);
        cullRect = new int[4];
        previousPos = new Vec2();
    }

    /**
     * Creates one placed item and returns the index of its first entity. Kind 3 adds a kind 2
     * partner joined by a tether, and kind 33 adds a kind 34 partner and two hidden pivots. A call
     * therefore appends 1, 2 or 4 entries, the counts entitySlotCount gives, and entities must
     * have room for them.
     */
    private int spawnEntity(byte kind, boolean ready, Vec2 pos, int reserved, Vec2 partnerPos) {
        boolean taken;
        do {
            // Group ids come from a counter that skips any value an existing entity already uses.
            // Every entity made by one call shares the id, which is how removeEntityGroup finds
            // a whole pair.
            this.lastGroupId++;
            taken = false;
            for (int i = 0; i < entityCount && !taken; i++) {
                if (entities[i].getGroup() == this.lastGroupId) {
                    taken = true;
                }
            }
        } while (taken);
        int group = this.lastGroupId;
        int index = entityCount;
        LevelEntity entity;
        // LevelEntity.isPieceKind picks DummyPiece or Monster. The branches below cast kind 3 to
        // DummyPiece and kind 33 to Monster, so those kinds must fall on those sides.
        if (LevelEntity.isPieceKind[kind]) {
            entity = new DummyPiece(this, kind, group);
        } else {
            entity = new Monster(this, kind, group);
        }
        entity.spawnAt(pos, 0);
        entity.setVisible(ready);
        // Kinds 11 to 13, 17 and 29 to 32 always get markAttack. spawnInitialEntities also calls
        // it for role 2 records.
        switch (kind) {
            case 11:
            case 12:
            case 13:
            case 17:
            case 29:
            case 30:
            case 31:
            case 32:
                entity.markAttack();
                break;
            default:
                break;
        }
        // Only visible entities count toward readyCount, here and for the partners below.
        if (ready) {
            readyCount++;
        }
        entities[entityCount++] = entity;
        if (kind == 3) {
            DummyPiece piece = (DummyPiece) entity;
            Monster partner = new Monster(this, (byte) 2, group);
            partner.spawnAt(partnerPos, 0);
            partner.setVisible(ready);
            if (ready) {
                readyCount++;
            }
            entities[entityCount++] = partner;
            Vec2 anchorA = new Vec2(0, 0);
            Vec2 anchorB = new Vec2(0, 0);
            // The snapshot writes a tether's three ints back through getMinLength, getMaxLength
            // and getLength, in that order. This link therefore runs from 10240 to 51200 units and
            // starts at 0. The piece keeps it in attachedBody.
            Tether link = piece.attachedBody = new Tether(piece, partner, anchorA, anchorB, 10240, 51200, 0);
            physicsWorld.addTether(link);
        }
        if (kind == 33) {
            // Exit parts are kept in fields so moveExitBlocks and tick can reach them. The pivots
            // start hidden at the origin until moveExitBlocks places them.
            exitBlock = (Monster) entity;
            exitPartner = new Monster(this, (byte) 34, group);
            exitPartner.spawnAt(partnerPos, 0);
            exitPartner.setVisible(ready);
            if (ready) {
                readyCount++;
            }
            entities[entityCount++] = exitPartner;
            pivotA = new DummyPiece(this, (byte) 35, group);
            pivotA.spawnAt(new Vec2(), 0);
            pivotA.setVisible(false);
            entities[entityCount++] = pivotA;
            pivotB = new DummyPiece(this, (byte) 36, group);
            pivotB.spawnAt(new Vec2(), 0);
            pivotB.setVisible(false);
            entities[entityCount++] = pivotB;
        }
        // index is the slot the first entity took, read before any of the appends.
        return index;
    }

    /**
     * Builds the static tile tables shared by all levels; buildTileMap later binds the bodies to
     * each new world.
     */
    public static void initTileShapes() {
        // Tile types 0 to 21 index the parallel arrays tileShapes, tileEdgeMasks and tileFlags.
        // Vertices span −16 to 16 around the tile centre, and each mask row has one entry per
        // vertex. buildTileMap subtracts 1 from the map value to get the type.
        tileShapes = new Shape[(tileBodies = new StaticBody[22]).length];
        tileEdgeMasks = new boolean[tileBodies.length][];
        tileFlags = new boolean[tileBodies.length];
        Vec2[] square = {new Vec2(-16, -16), new Vec2(16, -16), new Vec2(16, 16), new Vec2(-16, 16)};
        // AngleMath.orderClockwise runs on each list before Shape takes it, so each mask entry
        // refers to a vertex in the order that call leaves.
        AngleMath.orderClockwise(square);
        Vec2[] shape1 = {new Vec2(-16, -16), new Vec2(16, -16), new Vec2(-16, 16)};
        AngleMath.orderClockwise(shape1);
        Vec2[] shape2 = {new Vec2(-16, 16), new Vec2(16, -16), new Vec2(16, 16)};
        AngleMath.orderClockwise(shape2);
        Vec2[] shape3 = {new Vec2(-16, -16), new Vec2(16, -16), new Vec2(16, 16)};
        AngleMath.orderClockwise(shape3);
        Vec2[] shape4 = {new Vec2(-16, -16), new Vec2(16, 16), new Vec2(-16, 16)};
        AngleMath.orderClockwise(shape4);
        Vec2[] shape5 = {new Vec2(-16, 16), new Vec2(16, 0), new Vec2(16, 16)};
        AngleMath.orderClockwise(shape5);
        Vec2[] shape6 = {new Vec2(-16, 0), new Vec2(16, -16), new Vec2(16, 16), new Vec2(-16, 16)};
        AngleMath.orderClockwise(shape6);
        Vec2[] shape7 = {new Vec2(-16, -16), new Vec2(16, -16), new Vec2(16, 0), new Vec2(-16, 16)};
        AngleMath.orderClockwise(shape7);
        Vec2[] shape8 = {new Vec2(-16, -16), new Vec2(16, -16), new Vec2(-16, 0)};
        AngleMath.orderClockwise(shape8);
        Vec2[] shape9 = {new Vec2(-16, -16), new Vec2(16, -16), new Vec2(16, 0)};
        AngleMath.orderClockwise(shape9);
        Vec2[] shape10 = {new Vec2(-16, -16), new Vec2(16, -16), new Vec2(16, 16), new Vec2(-16, 0)};
        AngleMath.orderClockwise(shape10);
        Vec2[] shape11 = {new Vec2(-16, -16), new Vec2(16, 0), new Vec2(16, 16), new Vec2(-16, 16)};
        AngleMath.orderClockwise(shape11);
        Vec2[] shape12 = {new Vec2(-16, 0), new Vec2(16, 16), new Vec2(-16, 16)};
        AngleMath.orderClockwise(shape12);
        // Types 0 to 9 all use the full square and differ only in their flagged edges and
        // tileFlags. Types 10 to 21 are triangles and cut squares.
        tileShapes[0] = new Shape(square, false);
        tileEdgeMasks[0] = new boolean[]{true, false, false, false};
        tileFlags[0] = false;
        tileShapes[1] = new Shape(square, false);
        tileEdgeMasks[1] = new boolean[]{true, false, false, true};
        tileFlags[1] = true;
        tileShapes[2] = new Shape(square, false);
        tileEdgeMasks[2] = new boolean[]{true, true, false, false};
        tileFlags[2] = true;
        tileShapes[3] = new Shape(square, false);
        tileEdgeMasks[3] = new boolean[]{false, true, false, false};
        tileFlags[3] = false;
        tileShapes[4] = new Shape(square, false);
        tileEdgeMasks[4] = new boolean[]{false, false, false, true};
        tileFlags[4] = false;
        tileShapes[5] = new Shape(square, false);
        tileEdgeMasks[5] = new boolean[]{false, false, true, false};
        tileFlags[5] = false;
        tileShapes[6] = new Shape(square, false);
        tileEdgeMasks[6] = new boolean[]{true, false, true, true};
        tileFlags[6] = true;
        tileShapes[7] = new Shape(square, false);
        tileEdgeMasks[7] = new boolean[]{true, false, true, false};
        tileFlags[7] = false;
        tileShapes[8] = new Shape(square, false);
        tileEdgeMasks[8] = new boolean[]{true, true, true, false};
        tileFlags[8] = true;
        tileShapes[9] = new Shape(square, false);
        tileEdgeMasks[9] = new boolean[]{true, true, true, true};
        tileFlags[9] = true;
        tileShapes[10] = new Shape(shape2, false);
        tileEdgeMasks[10] = new boolean[]{true, false, false};
        tileFlags[10] = true;
        tileShapes[11] = new Shape(shape1, false);
        tileEdgeMasks[11] = new boolean[]{false, true, false};
        tileFlags[11] = true;
        tileShapes[12] = new Shape(shape3, false);
        tileEdgeMasks[12] = new boolean[]{false, false, true};
        tileFlags[12] = true;
        tileShapes[13] = new Shape(shape4, false);
        tileEdgeMasks[13] = new boolean[]{true, false, false};
        tileFlags[13] = true;
        tileShapes[14] = new Shape(shape5, false);
        tileEdgeMasks[14] = new boolean[]{true, false, false};
        tileFlags[14] = true;
        tileShapes[15] = new Shape(shape6, false);
        tileEdgeMasks[15] = new boolean[]{true, false, false, false};
        tileFlags[15] = true;
        tileShapes[16] = new Shape(shape7, false);
        tileEdgeMasks[16] = new boolean[]{false, false, true, false};
        tileFlags[16] = true;
        tileShapes[17] = new Shape(shape8, false);
        tileEdgeMasks[17] = new boolean[]{false, true, false};
        tileFlags[17] = true;
        tileShapes[18] = new Shape(shape9, false);
        tileEdgeMasks[18] = new boolean[]{false, false, true};
        tileFlags[18] = true;
        tileShapes[19] = new Shape(shape10, false);
        tileEdgeMasks[19] = new boolean[]{false, false, true, false};
        tileFlags[19] = true;
        tileShapes[20] = new Shape(shape11, false);
        tileEdgeMasks[20] = new boolean[]{true, false, false, false};
        tileFlags[20] = true;
        tileShapes[21] = new Shape(shape12, false);
        tileEdgeMasks[21] = new boolean[]{true, false, false};
        tileFlags[21] = true;
        // Every tile body shares layer 3; world and shape come later from buildTileMap.
        for (int i = 0; i < tileBodies.length; i++) {
            tileBodies[i] = new StaticBody();
            tileBodies[i].layer = 3;
        }
    }

    /**
     * Sets the colour and fills the triangle; every filled triangle in this class goes through
     * here.
     */
    private static void fillTriangle(GraphicsContext graphicsContext, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        graphicsContext.setColor(color);
        graphicsContext.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Draws a HUD icon in a bottom corner of the view: at x 0 when left is set, otherwise at the
     * right edge, each with its own anchor value.
     */
    private static void drawHudIcon(GraphicsContext graphicsContext, int imageId, boolean left) {
        if (left) {
            graphicsContext.drawImage(GameScreen.getImage(imageId), 0, GameScreen.viewHeight, 36);
        } else {
            graphicsContext.drawImage(GameScreen.getImage(imageId), GameScreen.viewWidth, GameScreen.viewHeight, 40);
        }
    }

    /**
     * Tiles image downward from top to bottom at column x. The clip is narrowed to that band, so
     * the last tile is cut at bottom, then the caller's clip is restored. The x origin -offsetX
     * cancels the context's translation, so the band spans the screen width.
     */
    public static void drawRepeatedVertical(GraphicsContext graphicsContext, BitmapImage image, int x, int top, int bottom) {
        int height = image.getHeight();
        int offsetX = graphicsContext.getOffsetX();
        int clipX = graphicsContext.getClipX();
        int clipY = graphicsContext.getClipY();
        int clipWidth = graphicsContext.getClipWidth();
        int clipHeight = graphicsContext.getClipHeight();
        graphicsContext.setClip(-offsetX, top, GameScreen.viewWidth, bottom - top);
        // top doubles as the loop cursor.
        for (; top < bottom; top += height) {
            graphicsContext.drawImage(image, x, top, 17);
        }
        graphicsContext.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Tiles image across from left to right at row y, cut to that span by a clip that is restored
     * afterwards. Every tile's anchor gains bit 4.
     */
    public static void drawRepeatedHorizontal(GraphicsContext graphicsContext, BitmapImage image, int left, int right, int y, int anchor) {
        // XOR swap: left and right trade values without a temporary, so the span is always walked
        // left to right. With left 50 and right 10, swap is 56, right becomes 50 and left becomes
        // 10.
        if (left > right) {
            int swap = left ^ right;
            right ^= swap;
            left = swap ^ right;
        }
        int width = image.getWidth();
        int offsetY = graphicsContext.getOffsetY();
        int clipX = graphicsContext.getClipX();
        int clipY = graphicsContext.getClipY();
        int clipWidth = graphicsContext.getClipWidth();
        int clipHeight = graphicsContext.getClipHeight();
        graphicsContext.setClip(left, -offsetY, right - left, GameScreen.viewHeight);
        for (; left < right; left += width) {
            graphicsContext.drawImage(image, left, y, anchor | 4);
        }
        graphicsContext.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws shapes produced by readPathData. Each point, read in pixels, is shifted left by 10
     * into world units, scaled by scaleX / 1024 and scaleY / 1024, rotated, moved to origin and
     * converted with toScreen. At most pathPoints.length (32)
     * points per shape fit. Nothing is drawn when either scale is zero or negative.
     */
    public static void drawPath(GraphicsContext graphicsContext, int[][][] shapes, Vec2 origin, int angle, int tint, int scaleX, int scaleY) {
        if (scaleX > 0 && scaleY > 0) {
            rotation.setAngle(angle);
            // The shift divides AngleMath.degrees by 1024 before the value offsets the arc start
            // below.
            int degrees = AngleMath.degrees(angle) >> 10;
            for (int i = 0; i < shapes.length; i++) {
                int[][] shape = shapes[i];
                int type = shape[0][0];
                int pointCount = 0;
                // Point count by type. Type 1 reads one centre point. Types 0, 2, 3 and 4 read
                // every row after the header, colour rows included, since those rows also carry x
                // and y. Any other type reads none and draws nothing.
                if (type != 0 && type != 2 && type != 3 && type != 4) {
                    if (type == 1) {
                        pointCount = 1;
                    }
                } else {
                    pointCount = shape.length - 1;
                }
                pointCount++;
                for (int p = 1; p < pointCount; p++) {
                    Vec2 point = pathPoints[p - 1];
                    // Path data is in pixels; the shift by 10 gives 1024 units per pixel, the
                    // toScreen scale at cellSize 32.
                    point.set(shape[p][0] << 10, shape[p][1] << 10);
                    // The scale is 1024 for 1.0, so with scaleX 512 a point 10 px out ends 5 px
                    // out. The long product keeps large coordinates from overflowing.
                    if (scaleX != 1024) {
                        point.x = (int) ((long) scaleX * point.x >> 10);
                    }
                    if (scaleY != 1024) {
                        point.y = (int) ((long) scaleY * point.y >> 10);
                    }
                    point.transform(rotation);
                    point.add(origin);
                    point.x = toScreen(point.x);
                    point.y = toScreen(point.y);
                }
                // Type 0 fills a closed fan from point 0. The first triangle joins point 0, the
                // last point and point 1, and each later one joins point 0 with two consecutive
                // points. Each triangle takes the tinted colour stored on the row of its cur
                // point.
                if (type == 0) {
                    int prev = shape.length - 2;
                    int cur = 1;
                    while (cur < shape.length - 1) {
                        fillTriangle(graphicsContext, pathPoints[0].x, pathPoints[0].y, pathPoints[prev].x, pathPoints[prev].y, pathPoints[cur].x, pathPoints[cur].y, blendColor(shape[cur + 1][2], tint));
                        prev = cur++;
                    }
                } else if (type == 2) {
                    int cur = 2;
                    int prev = 1;
                    while (cur < shape.length - 1) {
                        fillTriangle(graphicsContext, pathPoints[0].x, pathPoints[0].y, pathPoints[prev].x, pathPoints[prev].y, pathPoints[cur].x, pathPoints[cur].y, blendColor(shape[cur + 1][2], tint));
                        prev = cur++;
                    }
                } else if (type == 1) {
                    graphicsContext.setColor(blendColor(shape[0][1], tint));
                    Vec2 center = pathPoints[0];
                    // The radius scales by cellSize / 32: it is unchanged at 32 and ×1.5 at 48.
                    // The arc start is offset by 180 and turned against the body angle.
                    int radius = shape[2][0] * ((GameScreen.cellSize << 10) / 32) >> 10;
                    graphicsContext.fillArc(center.x - radius, center.y - radius, radius << 1, radius << 1, shape[3][0] + 180 - degrees, shape[3][1] - shape[3][0]);
                } else if (type == 3) {
                    graphicsContext.drawImage(GameScreen.getImage(shape[0][1]), pathPoints[0].x, pathPoints[0].y, 3);
                } else if (type == 4) {
                    graphicsContext.setColor(blendColor(shape[0][1], tint));
                    graphicsContext.drawLine(pathPoints[0].x, pathPoints[0].y, pathPoints[1].x, pathPoints[1].y);
                }
            }
        }
    }

    /**
     * Builds the bottom message panel, with the text wrapped to the panel width and one row per
     * wrapped line. It starts below the screen so draw can slide it in. It sets no mode; callers
     * set nextMode 7 or 9.
     */
    private void showMessage(String text, int kind) {
        // At base sizes the height is 80 - 2 × 9 = 62 and left is 21 + 4 = 25. The panel top sits
        // 62 + 4 + 9 = 75 px above the bottom edge, and its width is viewWidth - 50.
        messageHeight = panelHeight - panelInsetY * 2;
        int left = panelInsetX + panelMargin;
        int inset = panelPadding + panelInsetY;
        int top = messageHeight + inset;
        panel = new ItemMenu(left, GameScreen.viewHeight - top, GameScreen.viewWidth - left * 2, messageHeight, -1);
        int font = kind == 0 ? GameScreen.fontWrap : GameScreen.fontText;
        String[] lines = BitmapFont.wrapText(text, GameScreen.viewWidth - left * 2, font);
        for (int i = 0; i < lines.length; i++) {
            MenuItem menuItem = new MenuItem((byte) 1, lines[i]);
            menuItem.setFont(font);
            panel.addItem(menuItem);
        }
        panel.scrollOffset = 2;
        panel.wrap = false;
        panel.type = 22;
        // game receives the panel's events.
        panel.listener = game;
        panel.layout();
        // The slide starts panelHeight plus the height of image 139 below the resting y.
        messageOffset = panelHeight + GameScreen.images[139].getHeight();
        messageBaseY = panel.y;
        messageKind = (byte) kind;
        messageVisible = true;
    }

    /**
     * Entity slots one spawn of kind takes: 2 for kind 3, 4 for kind 33, 1 for other positive
     * kinds and 0 otherwise. Kinds arrive as bytes, so a stored 255 reads as -1 and counts 0.
     */
    private static int entitySlotCount(byte kind) {
        return kind > 0 ? (kind == 3 ? 2 : kind == 33 ? 4 : 1) : 0;
    }

    /**
     * Finds entity by identity; 32767 means not found.
     */
    private int indexOfEntity(Entity entity) {
        int index = 32767;
        for (int i = 0; i < entityCount && index == 32767; i++) {
            if (entity == entities[i]) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Draws the animated cursor, except in mode 4. In mode 1 it goes beside the selection, or
     * above the ragdoll on path levels; otherwise it goes on the hook named by targetIndex.
     */
    private void drawCursorIcon(GraphicsContext graphicsContext) {
        if (mode != 4) {
            Vec2 pos;
            if (mode == 1 && selectedIndex != -1) {
                pos = scratchVec1;
                pos.set(entities[selectedIndex].getPosition());
                // Kind 6 gets its own offset, 5 px left and 18 px down; other kinds go 35 px left
                // and 5 px down.
                if (entities[selectedIndex].getKind() != 6) {
                    pos.x -= toFixed(35);
                    pos.y -= toFixed(-5);
                } else {
                    pos.x -= toFixed(5);
                    pos.y += toFixed(18);
                }
            } else if (mode == 1 && pathPlayMode != -1) {
                pos = scratchVec1;
                pos.set(actors[0].getRootPosition());
                // 30720 units is 30 px at cellSize 32.
                pos.y -= 30720;
            } else {
                pos = entities[targetIndex].getPosition();
            }
            // With frameStep 3 the counter exceeds 3 only every second call, so the frame advances
            // every two draws.
            animTick += frameStep;
            if (animTick > 3) {
                animFrame++;
                if (animFrame >= 4) {
                    animFrame = 0;
                }
                animTick = 0;
            }
            int imageId;
            // Frames 0, 1, 2 and 3 map to images 160, 161, 162 and 161, a back-and-forth cycle.
            if (animFrame == 3) {
                imageId = 1;
            } else {
                imageId = animFrame;
            }
            imageId += 160;
            // The icon is drawn 18 px above the point.
            graphicsContext.drawImage(GameScreen.getImage(imageId), toScreen(pos.x), toScreen(pos.y) - 18, 33);
        }
    }

    /**
     * Reads shape data for drawPath: one skipped byte, a shape count, then per shape a type byte
     * and its fields. Type 1 holds colour, centre, radius, then start and end angle. Type 3 holds
     * an image index and a point; type 4 a colour and two points. Types 0 and 2 hold a count n,
     * one or two plain points, then n rows of point and colour. Any read error returns null, and
     * other types leave their entry null.
     */
    public static int[][][] readPathData(DataInputStream stream) {
        int[][][] shapes;
        try {
            stream.readByte();
            byte count = stream.readByte();
            shapes = new int[count][][];
            for (int i = 0; i < count; i++) {
                byte type = stream.readByte();
                if (type == 1) {
                    shapes[i] = new int[][]{{type, stream.readInt()}, {stream.readByte(), stream.readByte()},
                            {stream.readByte()}, {stream.readShort(), stream.readShort()}};
                } else if (type == 3) {
                    shapes[i] = new int[][]{{type, pathImageIds[stream.readByte()]}, {stream.readByte(), stream.readByte()}};
                } else if (type == 4) {
                    shapes[i] = new int[][]{{type, stream.readInt()}, {stream.readByte(), stream.readByte()},
                            {stream.readByte(), stream.readByte()}};
                } else if (type == 0 || type == 2) {
                    byte colorCount = stream.readByte();
                    int pointCount;
                    if (type == 0) {
                        pointCount = 1;
                    } else {
                        pointCount = 2;
                    }
                    // Row 0 holds only the type. Colour rows carry x and y before the colour, so
                    // drawPath reads them as points too.
                    shapes[i] = new int[colorCount + 1 + pointCount][];
                    shapes[i][0] = new int[]{type};
                    for (int j = 0; j < pointCount; j++) {
                        shapes[i][j + 1] = new int[]{stream.readByte(), stream.readByte()};
                    }
                    for (int j = 0; j < colorCount; j++) {
                        shapes[i][j + 1 + pointCount] = new int[]{stream.readByte(), stream.readByte(), stream.readInt()};
                    }
                }
            }
        } catch (Exception ex) {
            shapes = null;
        }
        return shapes;
    }

    // Converts fixed-point world units to screen pixels.
    public static final int toScreen(int value) {
        // One tile is 32768 world units and cellSize pixels. With cellSize 32 the factor is
        // 1024, so 32768 becomes 32 px, the same as a shift right by 10. The long keeps the
        // product from overflowing int.
        return (int) ((long) value * ((GameScreen.cellSize << 10) / 32) >> 20);
    }

    /**
     * Picks the end text for type 1 to 4, opens it as a text panel and requests mode 9. Type 3
     * appends a second string, joined by '|', when the score beats the slot's stored score.
     */
    private void showEndMessage(byte type) {
        String text = "";
        switch (type) {
            case 1:
                text = GameScreen.getText(61);
                break;
            case 2:
                text = GameScreen.getText(36);
                break;
            case 3:
                text = GameScreen.getText(63);
                if (actors[0].score() > GameScreen.slotScores[game.selectedSlot]) {
                    text = text + "|" + GameScreen.strings[68];
                }
                break;
            case 4:
                text = GameScreen.getText(62);
                break;
            default:
                break;
        }
        showMessage(text, 1);
        this.messageType = type;
        nextMode = 9;
    }

    /**
     * Rebuilds menuItems for mode 3 (the item list) or modes 4 and 5 (actions on the selection)
     * and sets the disabled flags. It also decides whether the bar scrolls and places the cursor
     * and the scroll window. preferredIndex, when not -1 and not a separator, overrides the mode's
     * default cursor.
     */
    private void updateMenuItems(int newMode, int oldMode, int preferredIndex) {
        // A real mode change ends any running highlight.
        if (newMode != oldMode) {
            menuHighlight = false;
            highlightTimer = -1;
        }
        menuCount = 0;
        BitmapImage arrow = GameScreen.getImage(35);
        // For example, with viewWidth 240, maxSlots is (240 - 20) / 36 = 6. If image 35 were 10 px
        // wide, visibleSlots would be (240 - 16 - 24) / 36 = 5, leaving room for both arrows.
        maxSlots = (GameScreen.viewWidth - (edgeMarginX << 1)) / (slotSize + slotGap);
        visibleSlots = (GameScreen.viewWidth - (edgeScrollMargin << 1) - (arrow.getWidth() + arrowGap << 1)) / (slotSize + slotGap);
        // Disabled flags are cleared on every row; the cases below set those that apply.
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i][2] = 0;
        }
        if (newMode == 3) {
            // Mode 3 lists one slot per spawn-list entry, then a separator, then codes 3, 6 and 5,
            // with the cursor on the last. Code 3 is disabled while nothing is ready, matching the
            // readyCount check in chooseMenuItem.
            for (int i = 0; i < spawnListSize; i++) {
                menuItems[menuCount][0] = -2;
                menuItems[menuCount][1] = 2;
                menuItems[menuCount][3] = (byte) i;
                menuCount++;
            }
            menuItems[menuCount++][0] = -1;
            menuItems[menuCount][0] = 3;
            menuItems[menuCount][1] = 0;
            if (readyCount == 0) {
                menuItems[menuCount][2] = 1;
            }
            menuCount++;
            menuItems[menuCount][0] = 6;
            menuItems[menuCount++][1] = 0;
            menuItems[menuCount][0] = 5;
            menuItems[menuCount++][1] = 1;
            this.menuIndex = menuCount - 1;
        } else if (newMode != 5 && newMode != 4) {
            menuCount = 0;
        } else {
            // Modes 4 and 5 list codes 2, 1 and 0, a separator, then code 4. Code 1 needs two
            // visible entities, and code 0 needs a selection outside the hero's group.
            menuItems[menuCount][0] = 2;
            menuItems[menuCount++][1] = 0;
            menuItems[menuCount][0] = 1;
            menuItems[menuCount][1] = 0;
            if (readyCount <= 1) {
                menuItems[menuCount][2] = 1;
            }
            menuCount++;
            menuItems[menuCount][0] = 0;
            menuItems[menuCount][1] = 0;
            boolean removable;
            if (selectedIndex == -1) {
                removable = false;
            } else {
                int group = entities[selectedIndex].getGroup();
                removable = !(heroIndex != -1 && group == entities[heroIndex].getGroup());
            }
            if (!removable) {
                menuItems[menuCount][2] = 1;
            }
            menuCount++;
            menuItems[menuCount++][0] = -1;
            menuItems[menuCount][0] = 4;
            menuItems[menuCount++][1] = 0;
            // Mode 4 opens on code 2, highlighted. Coming from mode 3 the cursor goes to menuCount
            // - 2, which is the separator at index 3; the check at the end then steps it on to
            // code 4.
            if (newMode == 4) {
                this.menuIndex = 0;
                menuHighlight = true;
            } else if (oldMode == 3) {
                this.menuIndex = menuCount - 2;
            }
        }
        scrollOffset = 0;
        // Scrolling starts when the items, separators included, outnumber maxSlots.
        scrollable = menuCount > maxSlots;
        if (scrollable) {
            // Scrolling bars drop the separators.
            byte[][] compact = new byte[20][4];
            int count = 0;
            for (int i = 0; i < menuCount; i++) {
                if (menuItems[i][0] != -1) {
                    for (int j = 0; j < 4; j++) {
                        compact[count][j] = menuItems[i][j];
                    }
                    count++;
                }
            }
            menuCount = count;
            menuItems = compact;
        }
        if (preferredIndex != -1 && menuItems[preferredIndex][0] != -1) {
            this.menuIndex = preferredIndex;
        }
        if (this.menuIndex < 0) {
            this.menuIndex = 0;
            scrollOffset = 0;
        } else if (this.menuIndex >= menuCount) {
            this.menuIndex = menuCount - 1;
            if (scrollable) {
                scrollOffset = this.menuIndex - visibleSlots + 1;
            } else {
                scrollOffset = 0;
            }
        } else if (scrollable && this.menuIndex > visibleSlots + scrollOffset) {
            scrollOffset = this.menuIndex - (visibleSlots - 1);
        }
        if (menuItems[this.menuIndex][0] == -1) {
            cycleMenuNext();
        }
    }

    /**
     * Draws the world with the camera applied, only on frames with no pending mode change. The
     * order sets the overlap: sky, far strip, near strip and tile map, then after the camera
     * translate the tethers, entities, float labels, ragdoll, hook marker, particles, hit flash,
     * cursor and selection arrows. Any exception skips the rest of the frame.
     */
    private void render(GraphicsContext graphicsContext) {
        try {
            if (nextMode == mode) {
                // The camera and cull box are updated here, once per drawn frame, not in tick.
                updateCamera(false);
                updateCullRect();
                graphicsContext.setColor(39423);
                graphicsContext.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
                BitmapImage far = GameScreen.getImage(farLayerImage);
                int farWidth = far.getWidth();
                int farHeight = far.getHeight();
                // The far strip scrolls at half the camera speed. With cameraX 300 and a 128 px
                // wide image, farScroll is 150, farStart is 128, and the first copy starts at x
                // -22.
                int farScroll = cameraX >> 1;
                int farStart = farScroll / farWidth * farWidth;
                // The near strip ends at layerBottomRow, and the far strip sits directly above the
                // near strip's height.
                int farY = layerBottomRow * GameScreen.cellSize - cameraY - farHeight - GameScreen.getImage(nearLayerImage).getHeight();
                // Skipped when the strip lies wholly above or below the view.
                if (farY < GameScreen.viewHeight && farHeight + farY >= 0) {
                    for (int x = farStart - farScroll; x < GameScreen.viewWidth; x += farWidth) {
                        graphicsContext.drawImage(far, x, farY, 20);
                    }
                }
                BitmapImage near = GameScreen.getImage(nearLayerImage);
                int nearWidth = near.getWidth();
                int nearHeight = near.getHeight();
                // The near strip moves one to one with the camera, starting at the image-width
                // multiple at or left of cameraX.
                int nearStart = cameraX / nearWidth * nearWidth;
                int nearY = layerBottomRow * GameScreen.cellSize - cameraY - near.getHeight();
                if (nearY < GameScreen.viewHeight && nearHeight + nearY >= 0) {
                    for (int x = nearStart - cameraX; x < GameScreen.viewWidth; x += nearWidth) {
                        graphicsContext.drawImage(near, x, nearY, 20);
                    }
                }
                int worldX = mapView.getWorldX();
                int worldY = mapView.getWorldY();
                int goalX = cameraX + GameScreen.centerX;
                int goalY = cameraY + GameScreen.centerY;
                // The map view moves toward the camera centre at most cellSize pixels (one tile)
                // per step, with clip after every step.
                while (worldX < goalX) {
                    worldX += GameScreen.cellSize;
                    if (worldX > goalX) {
                        worldX = goalX;
                    }
                    mapView.setWorldPosition(worldX, worldY);
                    mapView.clip();
                }
                while (worldX > goalX) {
                    worldX -= GameScreen.cellSize;
                    if (worldX < goalX) {
                        worldX = goalX;
                    }
                    mapView.setWorldPosition(worldX, worldY);
                    mapView.clip();
                }
                while (worldY < goalY) {
                    worldY += GameScreen.cellSize;
                    if (worldY > goalY) {
                        worldY = goalY;
                    }
                    mapView.setWorldPosition(worldX, worldY);
                    mapView.clip();
                }
                while (worldY > goalY) {
                    worldY -= GameScreen.cellSize;
                    if (worldY < goalY) {
                        worldY = goalY;
                    }
                    mapView.setWorldPosition(worldX, worldY);
                    mapView.clip();
                }
                mapView.draw(graphicsContext);
                graphicsContext.translate(-cameraX, -cameraY);
                for (int i = 0; i < physicsWorld._tetherCount; i++) {
                    Tether link = physicsWorld._tethers[i];
                    if (AngleMath.overlaps(cameraBounds, link.getBounds())) {
                        Vec2 start = link.getAnchorA();
                        Vec2 end = link.getAnchorB();
                        int length = AngleMath.length(end.x - start.x, end.y - start.y);
                        // Links shorter than 102 units are not drawn. The half width is 314572800
                        // / length, held between 341 and 4096, so shorter links look thicker. At
                        // length 102400 (100 px at cellSize 32) it is 3072 units, 3 px on each
                        // side.
                        if (length >= 102) {
                            int width = (int) (314572800L / length);
                            if (width < 341) {
                                width = 341;
                            }
                            if (width > 4096) {
                                width = 4096;
                            }
                            // (dy, -dx) scaled to the half width gives the offset across the link.
                            int normalX = (int) ((long) (end.y - start.y) * width / length);
                            int normalY = (int) ((long) (start.x - end.x) * width / length);
                            int x1 = toScreen(start.x - normalX);
                            int y1 = toScreen(start.y - normalY);
                            int x2 = toScreen(start.x + normalX);
                            int y2 = toScreen(start.y + normalY);
                            int x3 = toScreen(end.x - normalX);
                            int y3 = toScreen(end.y - normalY);
                            int x4 = toScreen(end.x + normalX);
                            int y4 = toScreen(end.y + normalY);
                            // Two triangles fill the quad between the four offset corners, then a
                            // line of another colour runs half way toward one side.
                            fillTriangle(graphicsContext, x1, y1, x3, y3, x4, y4, -16777216);
                            fillTriangle(graphicsContext, x2, y2, x1, y1, x4, y4, -16777216);
                            int lineX1 = toScreen(start.x - (normalX >> 1));
                            int lineY1 = toScreen(start.y - (normalY >> 1));
                            int lineX2 = toScreen(end.x - (normalX >> 1));
                            int lineY2 = toScreen(end.y - (normalY >> 1));
                            graphicsContext.setColor(-6776680);
                            graphicsContext.drawLine(lineX1, lineY1, lineX2, lineY2);
                        }
                    }
                }
                for (int i = 0; i < entityCount; i++) {
                    if (AngleMath.overlaps(cameraBounds, entities[i].getBounds())) {
                        entities[i].draw(graphicsContext);
                    }
                }
                // All labels share one lifetime and are added in order, so they expire in order
                // and retiring from floatHead keeps the ring contiguous.
                int index = this.floatHead;
                while (index != floatTail) {
                    int[] floatText = floatTexts[index];
                    BitmapFont.drawText(GameScreen.fontFloat, String.valueOf(floatText[2]), floatText[0], floatText[1], 3);
                    floatText[3] -= frameStep;
                    if (floatText[3] <= 0) {
                        this.floatHead++;
                        if (this.floatHead == 7) {
                            this.floatHead = 0;
                        }
                    } else {
                        floatText[1] -= floatSpeed * frameStep;
                    }
                    if (++index == 7) {
                        index = 0;
                    }
                }
                for (int i = 0; i < actors.length; i++) {
                    // Level 0 draws the ragdoll without the overlap test.
                    if (GameScreen.selectedLevel == 0 || AngleMath.overlaps(cameraBounds, actors[i].getBounds())) {
                        actors[i].draw(graphicsContext);
                    }
                }
                // Marks the hanging end of the crane tether.
                if (tether != null) {
                    Vec2 end = tether.getAnchorB();
                    graphicsContext.drawImage(GameScreen.getImage(94), toScreen(end.x), toScreen(end.y), 3);
                }
                // The first pass advances every live particle and the second draws them.
                // effectsActive is cleared once a pass finds none alive.
                if (effectsActive) {
                    int alive = 0;
                    for (int i = 0; i < 40; i++) {
                        if (particleState[i][0] != 0) {
                            alive++;
                            // On frames where (frameCount ^ i) % 9 is 4, the downward pull is 3
                            // times the usual 60 × frameStep for even slots and 2 times for odd
                            // slots.
                            if ((GameScreen.frameCount ^ i) % 9 == 4) {
                                particleVel[i][3] -= (i % 2 == 0 ? 3 : 2) * 60 * frameStep;
                            } else {
                                particleVel[i][3] -= frameStep * 60;
                            }
                            // When the y speed is between 150 and 300 times frameStep in size, a
                            // particle still in its first phase leaves it and is nudged 30 ×
                            // frameStep, right for even slots and left for odd. Outside that band,
                            // on frames where (frameCount ^ i) % 5 is not 4, a second-phase
                            // particle speeds up sideways in its current direction.
                            if (Math.abs(particleVel[i][3]) < frameStep * 300 && Math.abs(particleVel[i][3]) > frameStep * 150) {
                                if ((particleState[i][0] & 0x80) > 0) {
                                    particleState[i][0] = (byte) (particleState[i][0] & 0x7f);
                                    particleVel[i][2] += (i % 2 == 0 ? 30 : -30) * frameStep;
                                }
                            } else if ((particleState[i][0] & 0x80) == 0 && (GameScreen.frameCount ^ i) % 5 != 4) {
                                particleVel[i][2] += (particleVel[i][2] > 0 ? 30 : -30) * frameStep;
                            }
                            // First phase: life counts down while it exceeds half the type's
                            // lifetime, then the 0x80 bit is cleared. Adding 128 restores the bit
                            // after the subtraction.
                            if ((particleState[i][0] & 0x80) > 0) {
                                if ((particleState[i][0] & 0x7f) > particleParams[particleState[i][1]][1] >> 1) {
                                    int life = (particleState[i][0] & 0x7f) - frameStep;
                                    if (life < 0) {
                                        particleState[i][0] = 0;
                                    } else {
                                        life += 128;
                                        particleState[i][0] = (byte) life;
                                    }
                                } else {
                                    particleState[i][0] = (byte) (particleState[i][0] & 0x7f);
                                    particleVel[i][2] += (i % 2 == 0 ? 30 : -30) * frameStep;
                                }
                            }
                            particleVel[i][0] -= particleVel[i][2] * frameStep;
                            particleVel[i][1] -= particleVel[i][3] * frameStep;
                            // Second phase: life falls by frameStep each frame, stopping at 0,
                            // which frees the slot.
                            if ((particleState[i][0] & 0x80) == 0) {
                                int life = particleState[i][0] - frameStep;
                                if (life < 0) {
                                    life = 0;
                                }
                                particleState[i][0] = (byte) life;
                            }
                        }
                    }
                    if (alive == 0) {
                        effectsActive = false;
                    }
                }
                if (effectsActive) {
                    for (int i = 0; i < 40; i++) {
                        if (particleState[i][0] != 0) {
                            int px = particlePos[i][0] + toScreen(particleVel[i][0]);
                            int py = particlePos[i][1] + toScreen(particleVel[i][1]);
                            int height;
                            int width;
                            // Size cycles every two frames between 2s × 2s, 2s × s and s × 2s,
                            // where s is the type's size.
                            switch ((GameScreen.frameCount >> 1) % 3) {
                                case 0:
                                    width = particleParams[particleState[i][1]][2] << 1;
                                    height = particleParams[particleState[i][1]][2] << 1;
                                    break;
                                case 1:
                                    width = particleParams[particleState[i][1]][2] << 1;
                                    height = particleParams[particleState[i][1]][2];
                                    break;
                                case 2:
                                    height = particleParams[particleState[i][1]][2] << 1;
                                    width = particleParams[particleState[i][1]][2];
                                    break;
                                default:
                                    height = 0;
                                    width = 0;
                                    break;
                            }
                            // Alpha falls in step with spent life. For lifetime 20 with 10 left:
                            // 255 - 10 × 255 / 20 = 128.
                            int color = (255 - (particleParams[particleState[i][1]][1] - (particleState[i][0] & 0x7f)) * 255 / particleParams[particleState[i][1]][1] << 24)
                                    + particleColors[particleState[i][1]][particleState[i][2]];
                            particlePaint.setColor(color);
                            // The canvas takes no translate, so the context's offset (the camera)
                            // is added here.
                            px += graphicsContext.getOffsetX();
                            py += graphicsContext.getOffsetY();
                            graphicsContext.getCanvas().drawRect(px, py, px + width, py + height, particlePaint);
                        }
                    }
                }
                // The hit flash shows images 156 to 159, one per drawn frame.
                if (hitEffectFrame != -1) {
                    int hitX = toScreen(hitEffectPos.x);
                    int hitY = toScreen(hitEffectPos.y);
                    graphicsContext.drawImage(GameScreen.getImage(hitEffectFrame + 156), hitX, hitY, 3);
                    hitEffectFrame++;
                    if (hitEffectFrame >= 4) {
                        hitEffectFrame = -1;
                    }
                }
                // The cursor shows on the hook target when not replaying, or above the ragdoll in
                // mode 1 on path levels. It does not show while a kind 33 entity is selected.
                if ((!replaying && targetIndex != -1 || mode == 1 && pathPlayMode != -1) && (selectedIndex == -1 || entities[selectedIndex].getKind() != 33)) {
                    drawCursorIcon(graphicsContext);
                }
                if (selectedIndex != -1) {
                    LevelEntity selected = entities[selectedIndex];
                    // In mode 4 a selection in phase 3 gets image 88 at its focus; in mode 5 the
                    // selection gets image 82.
                    if (mode == 4 && selected.getPhase() == 3) {
                        Vec2 focus = selected.getFocus();
                        graphicsContext.drawImage(GameScreen.getImage(88), toScreen(focus.x), toScreen(focus.y), 3);
                    }
                    if (mode != 4 && mode != 1) {
                        if (mode == 5 || mode == 4) {
                            Vec2 focus = selected.getFocus();
                            graphicsContext.drawImage(GameScreen.getImage(82), toScreen(focus.x), toScreen(focus.y), 3);
                        }
                    } else {
                        // In modes 1 and 4 an arrow is drawn 30 px from the focus for each
                        // moveDirections bit still set. For a kind 6 selection the up and down
                        // arrows sit 5 px from the tether's hanging end instead.
                        Vec2 focus = selected.getFocus();
                        int screenX = toScreen(focus.x);
                        int screenY = toScreen(focus.y);
                        if ((moveDirections & 1) > 0) {
                            graphicsContext.drawImage(GameScreen.getImage(78), screenX - 30, screenY, 10);
                        }
                        if ((moveDirections & 2) > 0) {
                            graphicsContext.drawImage(GameScreen.getImage(80), screenX + 30, screenY, 6);
                        }
                        int reach;
                        if (selected.getKind() == 6) {
                            Vec2 end = tether.getAnchorB();
                            screenX = toScreen(end.x);
                            screenY = toScreen(end.y);
                            reach = 5;
                        } else {
                            reach = 30;
                        }
                        if ((moveDirections & 4) > 0) {
                            graphicsContext.drawImage(GameScreen.getImage(79), screenX, screenY - reach, 33);
                        }
                        if ((moveDirections & 8) > 0) {
                            graphicsContext.drawImage(GameScreen.getImage(81), screenX, reach + screenY, 17);
                        }
                        drawCursorIcon(graphicsContext);
                    }
                }
                // Undoes the camera translate so the HUD draws in screen space.
                graphicsContext.translate(cameraX, cameraY);
            }
        } catch (Exception ex) {}
    }

    /**
     * Moves cameraX and cameraY toward a target view chosen by mode, clamps it to the level, then
     * refreshes cameraBounds. With snap the camera jumps straight there; otherwise it eases with a
     * capped step.
     */
    private void updateCamera(boolean snap) {
        if (!paused) {
            int speed = cameraSpeed;
            int maxDelta = cameraMaxDelta;
            int viewX;
            Vec2 focus;
            int viewY;
            switch (mode) {
                case 1:
                    if (heroIndex != -1) {
                        focus = entities[heroIndex].getPosition();
                        viewX = 0;
                        viewY = 0;
                        break;
                    }
                    focus = actors[0].getRootPosition();
                    viewX = 0;
                    viewY = 0;
                    break;
                case 2:
                    focus = actors[0].getRootPosition();
                    viewX = 0;
                    viewY = 0;
                    break;
                // Mode 3 leaves both the camera and cameraBounds as they are.
                case 3:
                    return;
                case 4:
                case 5:
                    focus = entities[selectedIndex].getPosition();
                    viewX = 0;
                    viewY = 0;
                    break;
                case 6: {
                    viewX = cameraX;
                    int y = cameraY;
                    if (panLeft) {
                        viewX -= freeLookStep;
                    }
                    if (panRight) {
                        viewX += freeLookStep;
                    }
                    if (panUp) {
                        y -= freeLookStep;
                    }
                    viewY = panDown ? y + freeLookStep : y;
                    // Free look moves the target freeLookStep pixels (60 at frameStep 3) from the
                    // current camera for each held direction. Speed 512 closes half of that per
                    // frame.
                    speed = 512;
                    focus = null;
                    break;
                }
                // Modes 7 and 8 follow the ragdoll during script 16, or in mode 7 of a non-zero
                // level with no script running while newGameStarted is set. Otherwise they follow
                // the setTargetPosition point at the faster speed when one is set, and the hero or
                // the ragdoll when not.
                case 7:
                case 8:
                    if (pendingScript == 16) {
                        focus = actors[0].getRootPosition();
                        viewX = 0;
                        viewY = 0;
                        break;
                    }
                    if (GameScreen.selectedLevel != 0 && mode == 7 && !ScriptRunner.anyRunning() && game.newGameStarted) {
                        focus = actors[0].getRootPosition();
                        viewX = 0;
                        viewY = 0;
                        break;
                    }
                    if (targetX != -1 && targetY != -1) {
                        viewX = targetX - GameScreen.centerX;
                        viewY = targetY - GameScreen.centerY;
                        speed = cameraSpeedFast;
                        maxDelta = cameraMaxDeltaFast;
                        focus = null;
                        break;
                    }
                    if (heroIndex != -1) {
                        focus = entities[heroIndex].getPosition();
                        viewX = 0;
                        viewY = 0;
                        break;
                    }
                    focus = actors[0].getRootPosition();
                    viewX = 0;
                    viewY = 0;
                    break;
                case 9:
                    // Mode 9 watches the hero while the ragdoll state is 0, and the ragdoll
                    // otherwise.
                    if (actors[0].state == 0 && heroIndex != -1) {
                        focus = entities[heroIndex].getPosition();
                        viewX = 0;
                        viewY = 0;
                        break;
                    }
                    focus = actors[0].getRootPosition();
                    viewX = 0;
                    viewY = 0;
                    break;
                default:
                    viewX = 0;
                    focus = null;
                    viewY = 0;
                    break;
            }
            // A focus point is placed at the centre of the view.
            if (focus != null) {
                viewX = toScreen(focus.x) - GameScreen.centerX;
                viewY = toScreen(focus.y) - GameScreen.centerY;
            }
            // The view is kept inside the level, which is widthTiles × cellSize by heightTiles ×
            // cellSize pixels.
            int maxX = widthTiles * GameScreen.cellSize - GameScreen.viewWidth;
            int maxY = heightTiles * GameScreen.cellSize - GameScreen.viewHeight;
            if (viewX > maxX) {
                viewX = maxX;
            } else if (viewX < 0) {
                viewX = 0;
            }
            if (viewY > maxY) {
                viewY = maxY;
            } else if (viewY < 0) {
                viewY = 0;
            }
            // startLevel passes snap, so a new level opens on its target.
            if (snap) {
                cameraX = viewX;
                cameraY = viewY;
            } else {
                // Each axis moves dx × speed / 1024, with the product capped at maxDelta. At
                // cameraSpeed 384, dx 100 moves 37 px. dx 200 would give 76800, which is capped to
                // 61440, a 60 px move.
                int dx = viewX - cameraX;
                int dy = viewY - cameraY;
                int stepX = dx * speed;
                int stepY = speed * dy;
                if (stepX > maxDelta) {
                    stepX = maxDelta;
                } else if (stepX < -maxDelta) {
                    stepX = -maxDelta;
                }
                if (stepY > maxDelta) {
                    stepY = maxDelta;
                } else if (stepY < -maxDelta) {
                    stepY = -maxDelta;
                }
                int moveX = stepX >> 10;
                int moveY = stepY >> 10;
                // A move never passes the target, and when rounding leaves no movement the camera
                // snaps to it. For dx 2, 768 >> 10 is 0, so the last pixels close at once.
                if ((moveX > 0 ? moveX : -moveX) > (dx > 0 ? dx : -dx)) {
                    moveX = dx;
                }
                if ((moveY > 0 ? moveY : -moveY) > (dy > 0 ? dy : -dy)) {
                    moveY = dy;
                }
                cameraX += moveX;
                cameraY += moveY;
                if (moveX == 0 && moveY == 0) {
                    cameraX = viewX;
                    cameraY = viewY;
                }
            }
            // cameraBounds is the view in world units. Culling in render and findNearestHook uses
            // it, and chooseMenuItem drops new items at its centre.
            cameraBounds[0] = toFixed(cameraX);
            cameraBounds[1] = toFixed(cameraY);
            cameraBounds[2] = toFixed(cameraX + GameScreen.viewWidth);
            cameraBounds[3] = toFixed(cameraY + GameScreen.viewHeight);
        }
    }

    /**
     * Skips one leading byte and returns the count-prefixed points that follow, or null if the
     * stream fails.
     */
    public static Vec2[] readPointsSection(DataInputStream stream) {
        Vec2[] points = null;
        try {
            stream.readByte();
            points = readVectors(stream);
        } catch (Exception ex) {}
        return points;
    }

    /**
     * Indices come from a snapshot. 32767 and negatives, including the -1 that a stored 0xFF reads
     * back as, mean the backdrop.
     */
    private Entity entityOrBackdrop(int index) {
        return index != 32767 && index >= 0 ? (Entity) entities[index] : backdrop;
    }

    /**
     * Clears one moveDirections bit. The XOR runs only when the bit is set, so it never turns a
     * bit on.
     */
    private void clearMoveDirection(byte flag) {
        if ((moveDirections & flag) > 0) {
            moveDirections ^= flag;
        }
    }

    /**
     * Draws the screen-space overlay. Level 0 shows only the right icon, and not in mode 7. Other
     * levels draw the sliding banner, the score, the idle bar during runs, edge arrows in free
     * look, the corner icons for the mode and the replay marker. An exception ends the overlay for
     * that frame.
     */
    private void renderHud(GraphicsContext graphicsContext) {
        try {
            if (GameScreen.selectedLevel == 0) {
                if (mode != 7) {
                    drawHudIcon(graphicsContext, 13, false);
                }
            } else {
                if (bannerStep != -1) {
                    String text;
                    if (bannerIndex == 5) {
                        text = "BRUTALITY MODE";
                    } else {
                        text = GameScreen.getText(bannerTextIds[bannerIndex]);
                    }
                    // The banner starts centred on x 0, half off the left edge. Over steps 0 to 8
                    // it slides to the screen centre, holds until step 36, then slides on at the
                    // same rate until step 44 ends it. At step 4 it is half way in.
                    int startX = -BitmapFont.measureWidth(GameScreen.fontText, text) >> 1;
                    int x = startX + (bannerStep <= 8 ? bannerStep : bannerStep <= 36 ? 8 : bannerStep - 28) * (GameScreen.centerX - startX) / 8;
                    BitmapFont.drawText(GameScreen.fontText, text, x, GameScreen.centerY, 3);
                    bannerStep += frameStep;
                    if (bannerStep >= 44) {
                        bannerStep = -1;
                    }
                }
                int scoreY = GameScreen.doubleHi ? -2 : GameScreen.giant ? -2 : -5;
                int score = actors[0].score();
                BitmapFont.drawText(GameScreen.fontText, String.valueOf(score), 1, scoreY, 20);
                // The idle bar needs a run, some idle frames, and either a score or a finished
                // ragdoll.
                if (GameScreen.selectedLevel != 0 && isRunning() && idleFrames > 0 && (score > 0 || completed)) {
                    // On level 36 during a new game, a hint text opens when the run is past frame
                    // 10, idle beyond 23 frames and not completed.
                    if (GameScreen.selectedLevel == 36 && !completed && game.newGameStarted && frameNumber > 10 && idleFrames > 23) {
                        showTextMessage(4, 1);
                    }
                    int barWidth = GameScreen.viewWidth - (GameScreen.getImage(15).getWidth() + hudPadding << 1);
                    // The filled part shrinks as idleFrames nears 142. With barWidth 200 and
                    // idleFrames 71, (71 << 10) / 142 = 512 and 198 × 512 >> 10 = 99 px.
                    int fill = (barWidth - 2) * ((142 - idleFrames << 10) / 142) >> 10;
                    int barX = GameScreen.centerX - (barWidth >> 1);
                    int barY = GameScreen.viewHeight - hudRowHeight - hudRowGap;
                    graphicsContext.drawImage(GameScreen.getImage(89), barX, barY, 20);
                    graphicsContext.drawImage(GameScreen.getImage(90), barX + barWidth - GameScreen.getImage(90).getWidth(), barY, 20);
                    int fillStart = barX + GameScreen.getImage(89).getWidth();
                    // The knob trails the end of the fill and never goes left of barX + 3. Image
                    // 91 fills up to the knob and image 93 from the knob to the right cap.
                    int knobX = barX + 1 + fill - GameScreen.getImage(92).getWidth();
                    if (knobX < barX + 3) {
                        knobX = barX + 3;
                    }
                    drawRepeatedHorizontal(graphicsContext, GameScreen.getImage(91), fillStart, knobX, barY, 16);
                    graphicsContext.drawImage(GameScreen.getImage(92), knobX, barY, 20);
                    int restStart = knobX + GameScreen.getImage(92).getWidth();
                    int restEnd = barX + barWidth - GameScreen.getImage(90).getWidth();
                    // When the knob passes the start of the right cap, the remaining span is
                    // empty.
                    int restRight = restEnd < restStart ? restStart : restEnd;
                    drawRepeatedHorizontal(graphicsContext, GameScreen.getImage(93), restStart, restRight, barY, 16);
                }
                if (mode == 6) {
                    graphicsContext.drawImage(GameScreen.getImage(78), 1, GameScreen.centerY, 6);
                    graphicsContext.drawImage(GameScreen.getImage(79), GameScreen.centerX, 1, 17);
                    graphicsContext.drawImage(GameScreen.getImage(80), GameScreen.viewWidth - 1, GameScreen.centerY, 10);
                    graphicsContext.drawImage(GameScreen.getImage(81), GameScreen.centerX, GameScreen.viewHeight - 1, 33);
                }
                // Modes 1, 2 and 8 get the left icon 15 and a right icon chosen by situation; mode
                // 6 gets only the right icon 13.
                if (mode != 1 && mode != 2 && mode != 8) {
                    if (mode == 6) {
                        drawHudIcon(graphicsContext, 13, false);
                    }
                } else {
                    drawHudIcon(graphicsContext, 15, true);
                    if (mode == 8) {
                        drawHudIcon(graphicsContext, 13, false);
                    } else if (GameScreen.freePlay && !replaying) {
                        drawHudIcon(graphicsContext, 16, false);
                    } else if (isRunning() && replaying) {
                        drawHudIcon(graphicsContext, 13, false);
                    } else if (isRunning()) {
                        drawHudIcon(graphicsContext, 87, false);
                    }
                }
                if (replaying) {
                    // Replays show a three-frame marker in the top right, cycling with frameCount.
                    graphicsContext.drawImage(GameScreen.getImage(GameScreen.frameCount % 3 + 153), GameScreen.viewWidth, 0, 24);
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Same reader as readPointsSection: one skipped byte, then the points, or null on failure.
     */
    public static Vec2[] readPointsBlock(DataInputStream stream) {
        Vec2[] points = null;
        try {
            stream.readByte();
            points = readVectors(stream);
        } catch (Exception ex) {}
        return points;
    }

    /**
     * X of the slot after a separator in a fixed bar, chosen so the remaining slots end at the
     * right margin. In the mode 5 list (five items, separator at 3) it gives viewWidth - 24 at
     * base sizes, the position of the single code 4 slot.
     */
    private int rightAlignedSlotX(int slot) {
        return GameScreen.viewWidth - edgeMarginX - slotOffsetX - (menuCount - slot - 2) * (slotSize + slotGap);
    }

    /**
     * Reads a signed count byte, then that many signed byte pairs, each shifted left 10 into world
     * units: (3, -2) becomes (3072, -2048).
     */
    private static Vec2[] readVectors(DataInputStream stream) throws IOException {
        byte count = stream.readByte();
        Vec2[] points = new Vec2[count];
        for (int i = 0; i < count; i++) {
            byte x = stream.readByte();
            byte y = stream.readByte();
            points[i] = new Vec2(x << 10, y << 10);
        }
        return points;
    }

    /**
     * Multiplies each colour channel by the matching tint channel over 255. A tint whose RGB is
     * 0xFFFFFF returns color untouched, alpha included; any other tint gives an opaque result. Red
     * 200 under a tint red of 128 becomes 200 × 128 / 255 = 100.
     */
    private static int blendColor(int color, int tint) {
        return (tint & 0xffffff) == 16777215 ? color
                : (((color & 0xff0000) >> 16) * ((0xff0000 & tint) >> 16) / 255 << 16) - 16777216
                + (((color & 0xff00) >> 8) * ((0xff00 & tint) >> 8) / 255 << 8) + (color & 0xff) * (tint & 0xff) / 255;
    }

    /**
     * Removes every entity sharing the group of the one at index, returns one item of its kind to
     * spawnList, and repairs the indices that point into entities.
     */
    private void removeEntityGroup(int index) {
        byte kind = entities[index].getKind();
        int group = entities[index].getGroup();
        // A kind 2 entity is the partner half of a kind 3 item, so the whole item goes back to the
        // list as kind 3.
        if (kind == 2) {
            kind = 3;
        }
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].getGroup() == group) {
                if (entities[i].isVisible()) {
                    readyCount--;
                }
                // Removal shifts the rest down one place, and i-- rechecks the slot that received
                // the next entity. Each removal also moves heroIndex down when it was above, or
                // clears it when it was the removed one.
                entityCount--;
                entities[i].cleanup();
                for (int j = i; j < entityCount; j++) {
                    entities[j] = entities[j + 1];
                }
                entities[entityCount] = null;
                if (i == heroIndex) {
                    heroIndex = -1;
                } else if (i < heroIndex) {
                    heroIndex--;
                }
                updatePartnerIndex();
                i--;
            }
        }
        boolean matched = false;
        // The count goes to the first row of that kind. Failing that, a new unflagged row is
        // appended, growing the array by one if it is full.
        for (int i = 0; i < spawnListSize && !matched; i++) {
            if (spawnList[i][0] == kind) {
                spawnList[i][1]++;
                matched = true;
            }
        }
        if (!matched) {
            if (spawnListSize == spawnList.length) {
                int[][] grown = new int[spawnListSize + 1][];
                System.arraycopy(spawnList, 0, grown, 0, spawnListSize);
                spawnList = grown;
            }
            spawnList[spawnListSize++] = new int[]{kind, 1, 0};
        }
        // targetIndex is dropped, and selectedIndex pulled back to the last entity, when either
        // falls past the new end.
        if (targetIndex >= entityCount) {
            targetIndex = -1;
        }
        if (selectedIndex >= entityCount) {
            selectEntity(entityCount - 1);
        }
        // Reselection starts one below the old index, so selectNextEntity first tries the entity
        // now at the old position. From index 0 it goes to -1, and selectNextEntity then checks
        // entity 0 last.
        if (readyCount > 0) {
            selectEntity(selectedIndex - 1);
            selectNextEntity();
        }
        // With nothing left to select, mode 5 falls back to mode 3.
        if (readyCount == 0 && mode == 5) {
            nextMode = 3;
        }
    }

    /**
     * Selecting a real index enables all four move directions and runs moveStep on that entity; -1
     * only clears the selection.
     */
    private void selectEntity(int index) {
        selectedIndex = index;
        if (selectedIndex >= 0) {
            moveDirections = 15;
            entities[selectedIndex].moveStep();
        }
    }

    private static int toFixed(int value) {
        // Inverse of toScreen, from pixels to world units. 32768 / cellSize is truncated before
        // multiplying. At cellSize 32 one pixel is 1024 units, so 10 px become 10240.
        return (int) ((long) value * (32768 / GameScreen.cellSize));
    }

    private static int toFixedOffset(int value) {
        // Same scale as toFixed plus 512 units, which is half a pixel at cellSize 32. At that
        // scale, 10 becomes 10752.
        return 32768 / GameScreen.cellSize * value + 512;
    }

    /**
     * The fixed seed makes particle bursts identical across runs and replays. All 40 particle
     * slots are freed as well.
     */
    private void resetRandom() {
        rng = new Random();
        rng.setSeed(45648169L);
        for (int i = 0; i < 40; i++) {
            particleState[i][0] = 0;
            particleState[i][1] = 0;
        }
        effectsActive = false;
    }

    /**
     * When several kind 40 entities exist, the last in index order is kept.
     */
    private void findGoalEntity() {
        goalEntity = null;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].getKind() == 40) {
                goalEntity = entities[i];
            }
        }
    }

    /**
     * The cull box runs from 0 to Integer.MAX_VALUE on both axes, covering the whole non-negative
     * plane.
     */
    private void updateCullRect() {
        cullRect[0] = 0;
        cullRect[1] = 0;
        cullRect[2] = Integer.MAX_VALUE;
        cullRect[3] = Integer.MAX_VALUE;
        physicsWorld.setCullBox(cullRect);
    }

    private void loadRegionBounds() {
        boundsEdges = new int[8];
        // boundsEdges 0 to 3 are the left, top, right and bottom limits for the hero, from
        // heroMinOffset and heroMaxOffset. 4 to 7 are the same for the partner entity, from
        // partnerMinOffset and partnerMaxOffset. moveEntityTo reads them with base 0 or 4.
        boundsEdges[0] = toFixedOffset(Offset.offsets[heroMinOffset].dx);
        boundsEdges[1] = toFixedOffset(Offset.offsets[heroMinOffset].dy);
        boundsEdges[2] = toFixedOffset(Offset.offsets[heroMaxOffset].dx);
        boundsEdges[3] = toFixedOffset(Offset.offsets[heroMaxOffset].dy);
        boundsEdges[4] = toFixedOffset(Offset.offsets[partnerMinOffset].dx);
        boundsEdges[5] = toFixedOffset(Offset.offsets[partnerMinOffset].dy);
        boundsEdges[6] = toFixedOffset(Offset.offsets[partnerMaxOffset].dx);
        boundsEdges[7] = toFixedOffset(Offset.offsets[partnerMaxOffset].dy);
        // waypoints holds Offset indices only until this runs, so it must run once per file load.
        // startLevel calls it in the same rebuild pass as loadLevelFile.
        if (waypoints != null) {
            for (int i = 0; i < waypoints.length; i += 2) {
                int offsetIndex = waypoints[i];
                waypoints[i] = toFixedOffset(Offset.offsets[offsetIndex].dx);
                waypoints[i + 1] = toFixedOffset(Offset.offsets[offsetIndex].dy);
            }
        }
    }

    /**
     * Reads this level's record from the resource /l. Records sit back to back, each behind an
     * unsigned short length, so earlier records are skipped by their lengths and this record's own
     * two length bytes are skipped too. Fields are read in file order, and a read error stops the
     * load, keeping what was already set.
     */
    private void loadLevelFile() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(Main.loadResource("/l"));
            for (int i = 0; i < GameScreen.selectedLevel; i++) {
                stream.skipBytes(stream.readUnsignedShort());
            }
            stream.skipBytes(2);
            heroMinOffset = stream.readUnsignedByte();
            heroMaxOffset = stream.readUnsignedByte();
            partnerMinOffset = stream.readUnsignedByte();
            partnerMaxOffset = stream.readUnsignedByte();
            // The two layer bytes become image ids by adding 6 and 7.
            farLayerImage = (byte) (stream.readByte() + 6);
            nearLayerImage = (byte) (stream.readByte() + 7);
            layerBottomRow = stream.readUnsignedByte();
            minImpactPoints = stream.readInt();
            minPickupPoints = stream.readInt();
            minGustPenalty = stream.readInt();
            minSpins = stream.readUnsignedByte();
            minImpacts = stream.readUnsignedByte();
            minTumbles = stream.readUnsignedByte();
            minDistanceMilestones = stream.readUnsignedByte();
            minTimeMilestones = stream.readUnsignedByte();
            minScore = stream.readInt();
            hasGoal = false;
            pendingScript = stream.readByte();
            spawnListSize = stream.readUnsignedShort();
            // Thirteen spare rows hold the fixed extras appended below.
            spawnList = new int[spawnListSize + 13][3];
            for (int i = 0; i < spawnListSize; i++) {
                spawnList[i][0] = stream.readUnsignedByte();
                spawnList[i][1] = stream.readUnsignedByte();
                spawnList[i][2] = stream.readUnsignedByte();
                // Kind 255 rows get count 0, so removeEmptySpawns drops them.
                if (spawnList[i][0] == 255) {
                    spawnList[i][1] = 0;
                }
            }
            // Thirteen fixed kinds are appended with count 9 and flag 1. removeEmptySpawns keeps
            // them only in game mode 2 for seen kinds, where an earlier row of the same kind takes
            // the count.
            spawnList[spawnListSize++][0] = 1;
            spawnList[spawnListSize++][0] = 22;
            spawnList[spawnListSize++][0] = 20;
            spawnList[spawnListSize++][0] = 16;
            spawnList[spawnListSize++][0] = 15;
            spawnList[spawnListSize++][0] = 11;
            spawnList[spawnListSize++][0] = 12;
            spawnList[spawnListSize++][0] = 13;
            spawnList[spawnListSize++][0] = 10;
            spawnList[spawnListSize++][0] = 17;
            spawnList[spawnListSize++][0] = 18;
            spawnList[spawnListSize++][0] = 19;
            spawnList[spawnListSize++][0] = 29;
            for (int i = spawnListSize - 13; i < spawnListSize; i++) {
                spawnList[i][1] = 9;
                spawnList[i][2] = 1;
            }
            removeEmptySpawns();
            lastGroupId = 0;
            // entitySpawns records are kept raw, six bytes each, for spawnInitialEntities.
            int spawnCount = stream.readUnsignedShort();
            entitySpawns = new byte[spawnCount][6];
            for (int i = 0; i < spawnCount; i++) {
                for (int j = 0; j < 6; j++) {
                    entitySpawns[i][j] = stream.readByte();
                }
            }
            // A path section follows when the next short is 1: the play mode, a skipped short,
            // then one Offset index byte per waypoint at even positions. loadRegionBounds turns
            // each index into an x, y pair.
            if (stream.readUnsignedShort() == 1) {
                pathPlayMode = stream.readByte();
                stream.readShort();
                int waypointCount = stream.readUnsignedShort();
                waypoints = new int[waypointCount * 2];
                for (int i = 0; i < waypointCount; i++) {
                    waypoints[i * 2] = stream.readByte();
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                stream.close();
            } catch (Exception ex) {}
        }
    }

    /**
     * Sizes entities for everything the level can hold, then spawns the loadEntities records
     * followed by the level-file records.
     */
    private void spawnInitialEntities() {
        // Capacity counts all spawnList stock, so items placed from the bar later still fit, plus
        // one item per record; each item takes 1, 2 or 4 slots by entitySlotCount. A kind 3 row of
        // count 2 and three single-slot records give 2 × 2 + 3 = 7.
        int total = 0;
        for (int i = 0; i < spawnListSize; i++) {
            total += entitySlotCount((byte) spawnList[i][0]) * spawnList[i][1];
        }
        for (int i = 0; i < entityDefs.length; i++) {
            total += entitySlotCount((byte) entityDefs[i][0]);
        }
        for (int i = 0; i < entitySpawns.length; i++) {
            total += entitySlotCount(entitySpawns[i][2]);
        }
        entities = new LevelEntity[total];
        entityCount = 0;
        for (int i = 0; i < entityDefs.length; i++) {
            byte kind = (byte) entityDefs[i][0];
            int column = entityDefs[i][1];
            int row = entityDefs[i][2];
            byte role = (byte) entityDefs[i][3];
            // A record's ready value of 0 means visible.
            boolean ready = (byte) entityDefs[i][4] == 0;
            boolean hero = role == 1;
            boolean fixed = role == 2;
            // Kinds 37 to 40 always start hidden; kind 40 also marks the level as having a goal.
            if (kind == 40) {
                hasGoal = true;
                ready = false;
            }
            if (kind == 37 || kind == 38 || kind == 39) {
                ready = false;
            }
            if (kind > 0) {
                Vec2 pos = scratchVec1;
                // The stored x and y go through toFixedOffset, the pixel-to-world conversion with
                // half a pixel added.
                pos.set(toFixedOffset(column), toFixedOffset(row));
                // Kinds with bounds are raised by their lowest shape point, so that point rests on
                // the given y. A lowest point at 8192 lifts the spawn 8 px at cellSize 32.
                if (LevelEntity.hasBounds[kind]) {
                    Vec2[] points = (LevelEntity.isPieceKind[kind] ? DummyPiece.shapes[kind] : Monster.shapes[kind]).getPoints();
                    int lowest = Integer.MIN_VALUE;
                    for (int j = 0; j < points.length; j++) {
                        if (points[j].y > lowest) {
                            lowest = points[j].y;
                        }
                    }
                    if (lowest != Integer.MIN_VALUE) {
                        pos.y -= lowest;
                    }
                }
                int index = spawnEntity(kind, ready, pos, 0, null);
                if (hero) {
                    heroIndex = index;
                }
                if (fixed) {
                    entities[index].markAttack();
                }
            }
        }
        // Level-file records place the entity at the Offset index in byte 3 and any partner at the
        // one in byte 1.
        for (int i = 0; i < entitySpawns.length; i++) {
            int from = entitySpawns[i][1] & 0xff;
            byte kind = entitySpawns[i][2];
            int to = entitySpawns[i][3] & 0xff;
            int fromX = toFixedOffset(Offset.offsets[from].dx);
            int fromY = toFixedOffset(Offset.offsets[from].dy);
            int toX = toFixedOffset(Offset.offsets[to].dx);
            int toY = toFixedOffset(Offset.offsets[to].dy);
            byte role = entitySpawns[i][4];
            boolean ready = entitySpawns[i][5] == 0;
            boolean hero = role == 1;
            boolean fixed = role == 2;
            if (kind > 0) {
                int index = spawnEntity(kind, ready, new Vec2(toX, toY), 0, new Vec2(fromX, fromY));
                if (hero) {
                    heroIndex = index;
                }
                if (fixed) {
                    entities[index].markAttack();
                }
            }
        }
    }

    /**
     * Copies the map's tile types into an [x][y] grid as the map value minus one, so a map value
     * of 0 becomes -1. Each tile body is bound to the world with its shape, and the grid and tile
     * tables go to the world.
     */
    private void buildTileMap() {
        byte[][] tiles = new byte[widthTiles][heightTiles];
        for (int x = 0; x < widthTiles; x++) {
            for (int y = 0; y < heightTiles; y++) {
                tiles[x][y] = (byte) (mapView.getTileType(x, y) - 1);
            }
        }
        for (int i = 0; i < tileBodies.length; i++) {
            tileBodies[i].setBody(physicsWorld, tileShapes[i]);
        }
        physicsWorld.setTileMap(tiles, tileBodies, tileEdgeMasks, tileFlags);
    }

    /**
     * Stretches the exit block between its own position and its partner, then places both pivots
     * and the ragdoll to match. Each shape point is the original point scaled per axis by distance
     * over exitScale, then moved by the full offset. With exitScale.x 32 and dx 65536 the ratio is
     * 2048, so x doubles.
     */
    private void moveExitBlocks() {
        Vec2 partnerPos = exitPartner.getPosition();
        Vec2 blockPos = exitBlock.getPosition();
        int dx = partnerPos.x - blockPos.x;
        int dy = partnerPos.y - blockPos.y;
        long scaleX = dx / exitScale.x;
        long scaleY = dy / exitScale.y;
        // The shared rotation takes the angle from block to partner, used for both pivots and the
        // ragdoll seat.
        int angle = AngleMath.angleOf(dx, dy);
        Mat2 rot = rotation;
        rot.setAngle(angle);
        Vec2[] points = exitBlock.getShape().getPoints();
        for (int i = 0; i < points.length; i++) {
            points[i].x = (int) (exitShape[i].x * scaleX >> 10);
            points[i].y = (int) (exitShape[i].y * scaleY >> 10);
            points[i].x += dx;
            points[i].y += dy;
        }
        exitBlock.getShape().computeBounds(false);
        exitBlock.refreshShape();
        // pivotB sits at the partner plus its anchor 1 offset, turned by the angle. pivotA then
        // goes to pivotB's position plus the turned difference of the two joint anchors.
        Vec2 offset = DummyPiece.anchors[36][1];
        scratchVec1.set(offset);
        scratchVec1.rotateInverse(rot);
        scratchVec1.add(partnerPos);
        pivotB.lastPos.set(scratchVec1);
        pivotB.spawnHeading = angle;
        pivotB.update();
        Vec2 jointB = DummyPiece.anchors[36][0];
        Vec2 jointA = DummyPiece.anchors[35][0];
        scratchVec1.set(jointB);
        scratchVec1.subtract(jointA);
        scratchVec1.rotateInverse(rot);
        scratchVec1.add(pivotB.lastPos);
        pivotA.lastPos.set(scratchVec1);
        pivotA.spawnHeading = angle;
        pivotA.update();
        // The ragdoll is posed at pivotB's anchor 2, with the same angle.
        Vec2 seat = DummyPiece.anchors[36][2];
        scratchVec1.set(seat);
        scratchVec1.rotateInverse(rot);
        scratchVec1.add(pivotB.lastPos);
        actors[0].applyPose((byte) 1, 0, 0, 0, scratchVec1.x, scratchVec1.y, angle, false);
    }

    /**
     * Keeps targetIndex on the phase 5 entity closest to the ragdoll root, and drops a target that
     * has left phase 5. The current target's squared distance starts as the best, so only a
     * strictly closer on-screen entity replaces it, and the current one stays even when off
     * screen.
     */
    private void findNearestHook() {
        if (targetIndex != -1 && entities[targetIndex].getPhase() != 5) {
            targetIndex = -1;
        }
        long best = Long.MAX_VALUE;
        if (targetIndex != -1) {
            scratchVec1.set(actors[0].getRootPosition());
            scratchVec1.subtract(entities[targetIndex].getPosition());
            best = scratchVec1.lengthSquared();
        }
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].getPhase() == 5 && AngleMath.overlaps(cameraBounds, entities[i].getBounds())) {
                scratchVec1.set(actors[0].getRootPosition());
                scratchVec1.subtract(entities[i].getPosition());
                long distance = scratchVec1.lengthSquared();
                if (distance < best) {
                    targetIndex = i;
                    best = distance;
                }
            }
        }
    }

    /**
     * Loads the next replay event. The frame is set to -1 first, so a stream that has ended leaves
     * -1.
     */
    private void readReplayFrame() {
        replayNextFrame = -1;
        try {
            replayNextFrame = replayIn.readShort();
            replayNextEntity = replayIn.readByte() & 0xff;
        } catch (Exception ex) {}
    }

    /**
     * Does the entry work for nextMode, then sets mode. Mode 0 restarts, 1 selects the hero, 2
     * starts a run, and 3 to 5 rebuild the bar.
     */
    private void applyStateTransition() {
        // Leaving a message mode drops its panel.
        if (mode == 7 || mode == 9) {
            panel = null;
        }
        switch (nextMode) {
            // restartLevel calls startLevel, which sets nextMode to 1, so the mode = nextMode at
            // the end lands in mode 1.
            case 0:
                restartLevel(replaying);
                break;
            case 1:
                selectEntity(heroIndex);
                break;
            case 2:
                // A run starts from each entity's reset state. The ragdoll is then launched one of
                // three ways: released from a crane tether, seated by the exit block, or freed to
                // follow the path or a plain pose.
                for (int i = 0; i < entityCount; i++) {
                    entities[i].reset();
                }
                if (tether != null) {
                    physicsWorld.removeTether(tether);
                    tether = null;
                    actors[0].setState((byte) 4);
                } else if (exitBlock != null) {
                    moveExitBlocks();
                    if (GameScreen.musicOn) {
                        SoundManager.playSound(7, 1);
                    }
                } else {
                    actors[0].releaseRoot();
                    if (pathPlayMode != -1) {
                        Vec2 root = actors[0].getRootPosition();
                        // One keyframe per waypoint plus a zero start. Each target is relative to
                        // the ragdoll root and 65536 units higher (64 px at cellSize 32).
                        // makeKeyframe also receives the previous target and the previous
                        // keyframe's first value.
                        int[][] keyframes = new int[waypoints.length / 2 + 1][];
                        int prevY = 0;
                        int prevX = 0;
                        for (int i = 0; i < keyframes.length; i++) {
                            if (i == 0) {
                                keyframes[i] = new int[]{0, 0, 0};
                                prevY = 0;
                                prevX = 0;
                            } else {
                                keyframes[i] = Ragdoll.makeKeyframe(waypoints[(i - 1) * 2] - root.x, waypoints[(i - 1) * 2 + 1] - 65536 - root.y, prevX, prevY,
                                        keyframes[i - 1][0]);
                                prevX = waypoints[(i - 1) * 2] - root.x;
                                prevY = waypoints[(i - 1) * 2 + 1] - 65536 - root.y;
                            }
                        }
                        actors[0].startPlayback(pathPlayMode, keyframes);
                    } else {
                        actors[0].resetPose((byte) 3);
                    }
                }
                frameNumber = 0;
                selectEntity(-1);
                finishFrames = 0;
                idleFrames = 0;
                // resumeReady stays false for a normal run, so resumeIfReady saves once.
                resumeReady = false;
                if (replaying) {
                    resumeReady = true;
                }
                // Recording begins only when a snapshot exists. The buffer starts with its length
                // and bytes, the layout startLevel reads back, and onKeyPressed appends events
                // after it.
                if (!replaying && savedLevel != null) {
                    try {
                        replayBuffer = new ByteArrayOutputStream();
                        replayOut = new DataOutputStream(replayBuffer);
                        replayOut.writeShort(savedLevel.length);
                        replayOut.write(savedLevel);
                    } catch (Exception ex) {}
                }
                break;
            case 3:
            case 4:
            case 5:
                updateMenuItems(nextMode, mode, -1);
                break;
            default:
                break;
        }
        // Leaving mode 7 for any other mode enters that mode and queues mode 8 for the next tick.
        if (mode == 7 && nextMode != 7) {
            mode = nextMode;
            nextMode = 8;
        } else {
            mode = nextMode;
        }
    }

    /**
     * Rebuilds entities, joints, tethers and spawnList from savedLevel. Fields are read in the
     * order onKeyPressed writes them: hero index, crane tether length, ragdoll part states, entity
     * capacity and count, entity records, joints, tethers, then spawn rows. An error mid-read
     * leaves whatever was already built.
     */
    private void restoreSavedState() {
        if (savedLevel != null) {
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(savedLevel));
                for (int i = 0; i < entityCount; i++) {
                    entities[i].cleanup();
                    entities[i] = null;
                }
                spawnList = null;
                spawnListSize = 0;
                // Group ids restart at 0; spawnEntity skips any id the restored entities already
                // use.
                lastGroupId = 0;
                heroIndex = stream.readByte();
                savedTetherLength = stream.readInt();
                for (int i = 0; i < actors[0].parts.length; i++) {
                    if (actors[0].parts[i] != null) {
                        actors[0].parts[i].readState(stream);
                    }
                }
                // The stored capacity, not just the count, sizes the array, so later placements
                // still fit.
                entities = new LevelEntity[stream.readUnsignedByte()];
                entityCount = stream.readUnsignedByte();
                for (int i = 0; i < entityCount; i++) {
                    byte kind = stream.readByte();
                    if (kind == 40) {
                        hasGoal = true;
                    }
                    byte group = stream.readByte();
                    LevelEntity entity;
                    if (LevelEntity.isPieceKind[kind]) {
                        entity = new DummyPiece(this, kind, group);
                    } else {
                        entity = new Monster(this, kind, group);
                    }
                    entity.readState(stream);
                    entities[i] = entity;
                    // Exit parts are found again by kind, since the snapshot stores no references.
                    if (kind == 33) {
                        exitBlock = (Monster) entity;
                    }
                    if (kind == 34) {
                        exitPartner = (Monster) entity;
                    }
                    if (kind == 35) {
                        pivotA = (DummyPiece) entity;
                    }
                    if (kind == 36) {
                        pivotB = (DummyPiece) entity;
                    }
                }
                int jointCount = stream.readUnsignedByte();
                // Only joints outside the ragdoll were saved. The first end is cast to DummyPiece
                // and records the joint.
                for (int i = 0; i < jointCount; i++) {
                    byte first = stream.readByte();
                    byte second = stream.readByte();
                    Vec2 offsetA = new Vec2(stream.readInt(), stream.readInt());
                    Vec2 offsetB = new Vec2(stream.readInt(), stream.readInt());
                    Joint joint = new Joint(entityOrBackdrop(first), entityOrBackdrop(second), offsetA, offsetB);
                    ((DummyPiece) joint.first).attachedJoint = joint;
                    physicsWorld.addConstraint(joint);
                }
                int tetherCount = stream.readUnsignedByte();
                // Saved tethers exclude the crane tether, which startLevel rebuilds from the
                // stored length.
                for (int i = 0; i < tetherCount; i++) {
                    byte first = stream.readByte();
                    byte second = stream.readByte();
                    Vec2 restA = new Vec2(stream.readInt(), stream.readInt());
                    Vec2 restB = new Vec2(stream.readInt(), stream.readInt());
                    Tether link = new Tether(entityOrBackdrop(first), entityOrBackdrop(second), restA, restB, stream.readInt(), stream.readInt(),
                            stream.readInt());
                    link.setFlags(stream.readByte());
                    ((DummyPiece) link.first).attachedBody = link;
                    physicsWorld.addTether(link);
                }
                for (int i = 0; i < spawnListSize; i++) {
                    spawnList[i] = null;
                }
                spawnListSize = stream.readUnsignedByte();
                spawnList = new int[spawnListSize][];
                for (int i = 0; i < spawnListSize; i++) {
                    // Spawn rows are read as signed bytes, matching the single bytes written.
                    spawnList[i] = new int[]{stream.readByte(), stream.readByte(), stream.readByte()};
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Moves the cursor left, wrapping to the last slot and skipping separators, and scrolls so the
     * cursor stays visible. With nine slots and five visible, stepping back from 0 gives cursor 8
     * and scrollOffset 4. With fewer than two slots it does nothing.
     */
    private void cycleMenuPrevious() {
        while (menuCount > 1) {
            if (--menuIndex < 0) {
                menuIndex = menuCount - 1;
                if (scrollable) {
                    scrollOffset = menuIndex - visibleSlots + 1;
                } else {
                    scrollOffset = 0;
                }
            } else if (scrollable && menuIndex < scrollOffset) {
                scrollOffset = menuIndex;
            }
            if (menuItems[menuIndex][0] != -1) {
                break;
            }
        }
    }

    /**
     * Moves the cursor right, skipping separators. Wrapping goes to slot 0 with the window reset,
     * and passing the right edge scrolls by one.
     */
    private void cycleMenuNext() {
        while (menuCount > 1) {
            if (++menuIndex >= menuCount) {
                menuIndex = 0;
                scrollOffset = 0;
            } else if (scrollable && scrollOffset + visibleSlots <= menuIndex) {
                scrollOffset++;
            }
            if (menuItems[menuIndex][0] != -1) {
                break;
            }
        }
    }

    /**
     * Restarts the banner animation that renderHud plays; index 5 uses a fixed string.
     */
    public final void showBanner(byte index) {
        this.bannerIndex = index;
        bannerStep = 0;
    }

    /**
     * Like showMessage, but with one image item instead of text and no listener; requests mode 7.
     */
    public final void showLevelIntro(int imageId) {
        messageHeight = panelHeight - panelInsetY * 2;
        int left = panelInsetX + panelMargin;
        int inset = panelPadding + panelInsetY;
        int top = messageHeight + inset;
        panel = new ItemMenu(left, GameScreen.viewHeight - top, GameScreen.viewWidth - left * 2, messageHeight, -1);
        MenuItem menuItem = new MenuItem((byte) 3, GameScreen.images[imageId]);
        panel.addItem(menuItem);
        panel.wrap = false;
        panel.type = 22;
        panel.layout();
        nextMode = 7;
        messageOffset = panelHeight + GameScreen.images[139].getHeight();
        messageBaseY = panel.y;
        messageKind = 1;
        messageVisible = true;
    }

    /**
     * Camera target in level pixels for modes 7 and 8; -1 in either value means no target.
     */
    public final void setTargetPosition(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    /**
     * Adds a rising label 5 px above (x, y). Since head == tail means empty, the ring holds at
     * most six labels, and a seventh drops the oldest.
     */
    public final void addFloatText(int x, int y, int value) {
        floatTexts[floatTail][0] = x;
        floatTexts[floatTail][1] = y - 5;
        floatTexts[floatTail][2] = value;
        floatTexts[floatTail][3] = floatLifetime;
        floatTail++;
        if (floatTail == 7) {
            floatTail = 0;
        }
        if (floatTail == floatHead) {
            floatHead++;
            if (floatHead == 7) {
                floatHead = 0;
            }
        }
    }

    /**
     * Starts up to particleParams[type][0] particles in free slots. Each gets a random offset of
     * up to spread - 1 px either way (Java's % keeps the sign of nextInt), the given speeds, full
     * life with the first-phase bit, and a random colour of its type.
     */
    public final void spawnParticles(int x, int y, int velocityX, int velocityY, byte type) {
        int spawned = 0;
        for (int i = 0; i < 40; i++) {
            if (particleState[i][0] == 0) {
                particleVel[i][0] = toFixed(rng.nextInt() % particleParams[type][3]);
                particleVel[i][1] = toFixed(rng.nextInt() % particleParams[type][4]);
                particleVel[i][2] = velocityX;
                particleVel[i][3] = velocityY;
                particlePos[i][0] = (short) (toScreen(particleVel[i][0]) + x);
                particlePos[i][1] = (short) (toScreen(particleVel[i][1]) + y);
                particleState[i][0] = (byte) (particleParams[type][1] | 0x80);
                particleState[i][1] = type;
                particleState[i][2] = (byte) (Math.abs(rng.nextInt()) % particleColors[type].length);
                spawned++;
                if (spawned == particleParams[type][0]) {
                    break;
                }
            }
        }
        // Set even when no slot was free; render clears it once it finds no live particle.
        effectsActive = true;
    }

    /**
     * Outside modes 7 and 9 it draws the world, the HUD and, in modes 3 to 5, the bottom bar. In 7
     * and 9 the world is drawn only when messageVisible asks for it, and the panel slides up over
     * it.
     */
    public final void draw(GraphicsContext graphicsContext) {
        if (mode != 7 && mode != 9) {
            render(graphicsContext);
            renderHud(graphicsContext);
            if (mode == 3 || mode == 5 || mode == 4) {
                try {
                    BitmapImage leftImage = GameScreen.getImage(19);
                    BitmapImage middleImage = GameScreen.getImage(20);
                    BitmapImage rightImage = GameScreen.getImage(21);
                    // The bar is built from three images: a left cap, a middle piece tiled between
                    // the caps, and a right cap.
                    graphicsContext.drawImage(leftImage, 0, GameScreen.viewHeight - bottomBarHeight, 20);
                    drawRepeatedHorizontal(graphicsContext, middleImage, leftImage.getWidth(), GameScreen.viewWidth - rightImage.getWidth(), GameScreen.viewHeight - bottomBarHeight, 16);
                    graphicsContext.drawImage(rightImage, GameScreen.viewWidth - rightImage.getWidth(), GameScreen.viewHeight - bottomBarHeight, 20);
                    int rowY = GameScreen.viewHeight - (bottomBarHeight >> 1);
                    int slotX = menuLeft();
                    if (scrollable) {
                        // An arrow shows only when slots are hidden on its side.
                        if (this.scrollOffset > 0) {
                            graphicsContext.drawImage(GameScreen.getImage(35), edgeScrollMargin, rowY, 6);
                        }
                        if (this.scrollOffset + visibleSlots < menuCount) {
                            graphicsContext.drawImage(GameScreen.getImage(36), GameScreen.viewWidth - edgeScrollMargin, rowY, 10);
                        }
                    }
                    int end = scrollable ? this.scrollOffset + visibleSlots : menuCount;
                    for (int slot = this.scrollOffset; slot < end; slot++) {
                        byte[] item = menuItems[slot];
                        if (item[0] == -1) {
                            // In a fixed bar a separator moves the next slot to the right-aligned
                            // group; scrolling bars have no separators.
                            if (!scrollable) {
                                slotX = rightAlignedSlotX(slot);
                            }
                        } else {
                            boolean current = menuIndex == slot;
                            boolean disabled = item[2] == 1;
                            // The highlight countdown runs once per drawn slot, so with five slots
                            // on screen a timer of 10 ends after two frames.
                            if (menuHighlight && highlightTimer > 0 && --highlightTimer <= 0) {
                                menuHighlight = false;
                            }
                            if (item[1] == 0) {
                                graphicsContext.drawImage(GameScreen.getImage(disabled ? 24 : current && menuHighlight ? 23 : 22), slotX, rowY, 3);
                            } else if (item[1] == 1) {
                                graphicsContext.drawImage(GameScreen.getImage(25), slotX, rowY, 3);
                            }
                            if (item[0] == -2) {
                                // Spawn slots show image kind + 37, with the remaining count
                                // beside it.
                                graphicsContext.drawImage(GameScreen.getImage(spawnList[item[3]][0] + 38 - 1), slotX, rowY, 3);
                            } else {
                                graphicsContext.drawImage(GameScreen.getImage(menuIconIds[item[0]]), slotX, rowY, 3);
                            }
                            if (item[0] == -2) {
                                BitmapFont.drawText(GameScreen.fontCount, String.valueOf(spawnList[item[3]][1]), slotOffsetX + slotX - 1, slotOffsetX + rowY, 40);
                            }
                            if (current) {
                                if (item[1] != 0 && item[1] != 1) {
                                    if (item[1] == 2) {
                                        graphicsContext.drawImage(GameScreen.getImage(28), slotX, rowY, 3);
                                    }
                                } else {
                                    graphicsContext.drawImage(GameScreen.getImage(27), slotX, rowY, 3);
                                }
                            }
                            slotX += slotSize + slotGap;
                        }
                    }
                } catch (Exception ex) {}
            }
        } else {
            // messageVisible asks for one redraw of the world under the panel. It is set again
            // while the panel slides, so the world is redrawn through the whole slide.
            if (messageVisible) {
                messageVisible = false;
                render(graphicsContext);
                renderHud(graphicsContext);
            }
            if (panel != null) {
                // The panel rises 32 px per frame until it rests at messageBaseY.
                if (messageOffset > 0) {
                    messageOffset -= 32;
                    messageVisible = true;
                    if (messageOffset < 0) {
                        messageOffset = 0;
                    }
                }
                panel.y = messageBaseY + messageOffset;
                int top = panel.y - panelInsetY;
                graphicsContext.drawImage(GameScreen.getImage(17), panelMargin, top, 20);
                int left = panelMargin + GameScreen.getImage(17).getWidth();
                int right = GameScreen.viewWidth - panelMargin - GameScreen.getImage(18).getWidth();
                int height = GameScreen.getImage(18).getHeight();
                graphicsContext.setColor(16777215);
                graphicsContext.fillRect(left, top, right - left, height);
                graphicsContext.setColor(0);
                graphicsContext.drawLine(left, top, right, top);
                graphicsContext.drawLine(left, top + height - 1, right, height + top - 1);
                graphicsContext.drawImage(GameScreen.getImage(18), GameScreen.viewWidth - panelMargin - GameScreen.getImage(18).getWidth(), top, 20);
                panel.paint(graphicsContext);
                // messageKind 0 shows image 140 at the right; other kinds show image 139 at the
                // left.
                if (messageKind == 0) {
                    graphicsContext.drawImage(GameScreen.images[140], GameScreen.viewWidth - 10, top + panelButtonOffset, 40);
                } else {
                    graphicsContext.drawImage(GameScreen.images[139], 14, top + panelButtonOffset, 36);
                }
                if (mode == 7) {
                    drawHudIcon(graphicsContext, 12, true);
                    if (ScriptRunner.anyRunning()) {
                        drawHudIcon(graphicsContext, 13, false);
                    }
                } else if (mode == 9) {
                    drawHudIcon(graphicsContext, 12, true);
                }
            }
        }
    }

    /**
     * Draws at natural size: 1024 means a scale of 1.0 on both axes.
     */
    public final void drawPath(GraphicsContext graphicsContext, int[][][] shapes, Vec2 origin, int angle, int tint) {
        drawPath(graphicsContext, shapes, origin, angle, tint, 1024, 1024);
    }

    /**
     * Loads a stored snapshot: a level byte, then a short length and the bytes. The snapshot is
     * kept only for the level now selected; otherwise savedLevel stays null.
     */
    public final void readSavedState(DataInputStream stream) {
        try {
            savedLevel = null;
            byte level = stream.readByte();
            if (GameScreen.selectedLevel == level) {
                savedLevel = new byte[stream.readShort()];
                stream.readFully(savedLevel);
            }
        } catch (Exception ex) {}
    }

    /**
     * Takes the map size, allocates the world at 32768 units per tile, and reads the map's entity
     * records of kind, ready, x, y, facing and role. Records are kept in entityDefs only without a
     * snapshot. Kind 0 creates the ragdoll either way, so actors must exist before this runs.
     */
    public final void loadEntities(DataInputStream stream, TileMap map) {
        try {
            widthTiles = map.getWidthTiles();
            heightTiles = map.getHeightTiles();
            physicsWorld.allocate(widthTiles << 15, heightTiles << 15);
            int count = stream.readUnsignedByte();
            entityDefs = null;
            if (!hasSavedState) {
                entityDefs = new int[count][5];
            }
            for (int i = 0; i < count; i++) {
                byte kind = stream.readByte();
                byte ready = stream.readByte();
                short column = stream.readShort();
                short row = stream.readShort();
                byte facing = stream.readByte();
                byte role = stream.readByte();
                if (!hasSavedState) {
                    entityDefs[i][0] = kind;
                    entityDefs[i][1] = column;
                    entityDefs[i][2] = row;
                    entityDefs[i][3] = role;
                    entityDefs[i][4] = ready;
                }
                if (kind == 0) {
                    // Facing 8 leaves body parts unflipped, and any other value flips them. The
                    // ragdoll starts 65536 units (64 px at cellSize 32) above the record's point.
                    BodyPart.setFlipped(facing != 8);
                    Vec2 pos = new Vec2(toFixedOffset(column), toFixedOffset(row));
                    pos.y -= 65536;
                    actors[0] = new Ragdoll(this, pos);
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Writes the format readSavedState reads; writes nothing when there is no snapshot.
     */
    public final void writeSavedState(DataOutputStream stream) {
        try {
            if (savedLevel != null) {
                stream.writeByte(GameScreen.selectedLevel);
                stream.writeShort(savedLevel.length);
                stream.write(savedLevel);
            }
        } catch (Exception ex) {}
    }

    /**
     * Entities not found in the list are ignored.
     */
    public final void removeEntity(Entity entity) {
        int index = indexOfEntity(entity);
        if (index != 32767) {
            removeEntityGroup(index);
        }
    }

    /**
     * Ignored while a flash is already playing.
     */
    public final void startHitEffect(Vec2 pos) {
        if (hitEffectFrame == -1) {
            hitEffectFrame = 0;
            hitEffectPos.set(pos);
        }
    }

    /**
     * Clears the current level's objects. keepWorld keeps the physics world and spawn data but
     * empties its constraints, tethers and bodies, ready for a rebuild from the snapshot. Without
     * it everything level-wide is dropped and all sound stops.
     */
    public final void clearLevel(boolean keepWorld) {
        panel = null;
        if (!keepWorld) {
            SoundManager.stopAll();
            waypoints = null;
            spawnList = null;
            boundsEdges = null;
            physicsWorld = null;
            entities = null;
        } else {
            physicsWorld.clearConstraints();
            physicsWorld.clearTethers();
            physicsWorld.clearBodies();
            for (int i = 0; i < entityCount; i++) {
                entities[i] = null;
            }
        }
        entityCount = 0;
        goalEntity = null;
        mapView = null;
        actors = null;
        tether = null;
        exitBlock = null;
        exitPartner = null;
        pivotA = null;
        pivotB = null;
        goalEntity = null;
        panStep = 170;
        replayIn = null;
        replayOut = null;
        replayBuffer = null;
    }

    /**
     * Applies held pan input to pos for entity and keeps it inside the world using extent. The
     * hero and its partner are also kept inside boundsEdges. It returns whether anything moved.
     * extent holds left, top, right and bottom offsets from pos. Kinds 2, 3, 6, 11, 33 and 34 get
     * extra handling.
     */
    public final boolean moveEntityTo(Vec2 pos, int[] extent, LevelEntity entity) {
        previousPos.set(pos);
        byte kind = entity.getKind();
        // panStep is the step size in world units. It is 170 on the first held
        // step and grows by 170 per call up to 3072, so after four calls a step is 850.
        // onKeyReleased sets it back to 170 once no pan key is held.
        if (panStep < 3072 && (panLeft || panRight || panUp || panDown)) {
            panStep += 170;
            if (panStep > 3072) {
                panStep = 3072;
            }
        }
        if (panLeft) {
            pos.x -= panStep;
        }
        if (panRight) {
            pos.x += panStep;
        }
        if (panUp) {
            pos.y -= panStep;
        }
        if (panDown) {
            pos.y += panStep;
        }
        // World clamp: pos.x + extent[0] stays at least 0 and pos.x + extent[2] at most the width,
        // and likewise for y, with 32768 units per tile.
        if (pos.x + extent[0] < 0) {
            pos.x = -extent[0];
        }
        if (pos.y + extent[1] < 0) {
            pos.y = -extent[1];
        }
        int worldWidth = widthTiles << 15;
        if (pos.x + extent[2] > worldWidth) {
            pos.x = worldWidth - extent[2];
        }
        int worldHeight = heightTiles << 15;
        if (pos.y + extent[3] > worldHeight) {
            pos.y = worldHeight - extent[3];
        }
        int edges;
        // Only the hero and the partner entity are held to boundsEdges; the others only to the
        // world edges.
        if (heroIndex != -1 && entities[heroIndex] == entity) {
            edges = 0;
        } else if (partnerIndex != -1 && entities[partnerIndex] == entity) {
            edges = 4;
        } else {
            edges = -1;
        }
        // Outside a run, kind 11 records a copy of its new position as its rest point.
        if (entity.getKind() == 11 && mode != 2) {
            Vec2 copy = new Vec2();
            copy.set(pos);
            ((Monster) entity).setRestPosition(copy);
        }
        moveDirections = 15;
        if (edges != -1) {
            // moveDirections bits are 1 left, 2 right, 4 up and 8 down. A bit is cleared when that
            // side's limit is reached, and render draws the arrow only for set bits.
            if (pos.x <= boundsEdges[edges + 0]) {
                clearMoveDirection((byte) 1);
            }
            if (pos.x >= boundsEdges[edges + 2]) {
                clearMoveDirection((byte) 2);
            }
            if (kind == 6) {
                if (tether != null) {
                    int length = tether.getLength();
                    if (length <= 5120) {
                        clearMoveDirection((byte) 4);
                    }
                    if (length >= 102400) {
                        clearMoveDirection((byte) 8);
                    }
                } else {
                    clearMoveDirection((byte) 4);
                    clearMoveDirection((byte) 8);
                }
            } else {
                if (pos.y <= boundsEdges[edges + 1]) {
                    clearMoveDirection((byte) 4);
                }
                if (pos.y >= boundsEdges[edges + 3]) {
                    clearMoveDirection((byte) 8);
                }
            }
        }
        // moved compares against the position before input. The region and partner adjustments
        // below run only after a real move.
        boolean moved;
        if (previousPos.x == pos.x && previousPos.y == pos.y) {
            moved = false;
        } else {
            if (edges != -1) {
                if (pos.x < boundsEdges[edges + 0]) {
                    pos.x = boundsEdges[edges + 0];
                }
                if (pos.y < boundsEdges[edges + 1]) {
                    pos.y = boundsEdges[edges + 1];
                }
                if (pos.x > boundsEdges[edges + 2]) {
                    pos.x = boundsEdges[edges + 2];
                }
                if (pos.y > boundsEdges[edges + 3]) {
                    pos.y = boundsEdges[edges + 3];
                }
            }
            // Kind 2 and 3 halves pull toward the other entity of their group once the squared gap
            // reaches 307200. The pull is at most 1448 units and at most panStep.
            if (kind == 2 || kind == 3) {
                int group = entity.getGroup();
                Entity partner = null;
                for (int i = 0; i < entityCount; i++) {
                    if (entities[i].getGroup() == group && entities[i] != entity) {
                        partner = (Entity) entities[i];
                        break;
                    }
                }
                scratchVec1.set(partner.getPosition());
                scratchVec1.subtract(pos);
                if (!scratchVec1.isZero() && scratchVec1.lengthSquared() >= 307200L) {
                    scratchVec1.clampLength(1448);
                    scratchVec1.clampLength(panStep);
                    pos.add(scratchVec1);
                }
            }
            // Kind 6 moves only sideways. Up and down change the tether length by 2048 units per
            // call, kept between 5120 and 102400 (5 to 100 px at cellSize 32).
            if (kind == 6) {
                pos.y = previousPos.y;
                if (tether != null) {
                    int change = (panUp ? -1 : panDown ? 1 : 0) * 2048;
                    tether.setLength(change + tether.getLength());
                    if (tether.getLength() < 5120) {
                        tether.setLength(5120);
                    }
                    if (tether.getLength() > 102400) {
                        tether.setLength(102400);
                    }
                }
            }
            if (kind == 33 || kind == 34) {
                moveExitBlocks();
            }
            moved = true;
        }
        return moved;
    }

    /**
     * Sets up a level from the file or, with keepWorld, rebuilds it from the snapshot in the kept
     * world; replaying first loads the snapshot from replayData. It resets per-run state, spawns
     * or restores entities, wires the crane and exit parts, recounts readyCount and snaps the
     * camera. It always returns true, and an error ends setup early.
     */
    public final boolean startLevel(boolean keepWorld, boolean replaying) {
        ScriptRunner.setGame(this);
        try {
            this.replaying = replaying;
            if (this.replaying) {
                try {
                    // replayData starts with a short length and that many snapshot bytes. After
                    // them come (short frame, byte entity index) pairs recorded during the run.
                    // The snapshot replaces savedLevel, so the replay starts from the same
                    // arrangement.
                    replayIn = new DataInputStream(new ByteArrayInputStream(replayData));
                    short length = replayIn.readShort();
                    savedLevel = null;
                    savedLevel = new byte[length];
                    replayIn.readFully(savedLevel, 0, length);
                    readReplayFrame();
                } catch (Exception ex) {}
            }
            hasSavedState = savedLevel != null;
            mode = 1;
            nextMode = 1;
            queuedMode = -1;
            tether = null;
            exitBlock = null;
            exitPartner = null;
            pivotA = null;
            pivotB = null;
            goalEntity = null;
            DummyPiece.hitCooldown = 0;
            frameNumber = 0;
            targetIndex = -1;
            heroIndex = -1;
            partnerIndex = -1;
            GameScreen.codeUsed = false;
            paused = false;
            targetX = -1;
            targetY = -1;
            retryRequested = false;
            completed = false;
            Ragdoll.paused = true;
            floatHead = 0;
            floatTail = 0;
            bannerStep = -1;
            hitEffectFrame = -1;
            resetRandom();
            // A fresh world gets gravity (0, gravityY). The level file is read before the
            // tile map and region bounds are built from it. With keepWorld all three are reused.
            if (!keepWorld) {
                physicsWorld = new PhysicsWorld();
                physicsWorld.reset();
                physicsWorld.addGravity(new Vec2(0, gravityY));
                physicsWorld.setDoubleStep();
            }
            if (!keepWorld) {
                loadLevelFile();
            }
            // actors and mapView are made before buildTileMap, which reads tile types from
            // mapView.
            actors = new Ragdoll[1];
            mapView = new TileMap(this, GameScreen.selectedLevel);
            TileMap.setScreenSize(GameScreen.viewWidth, GameScreen.viewHeight);
            if (!keepWorld) {
                buildTileMap();
            }
            if (!keepWorld) {
                loadRegionBounds();
            }
            if (!hasSavedState) {
                spawnInitialEntities();
            }
            actors[0].resetPose((byte) 2);
            if (hasSavedState) {
                restoreSavedState();
            }
            // A kind 6 hero gets a tether to ragdoll part 6. Read back through the snapshot's min,
            // max and length order, its ints are 5120, 35840 and 20480, and a snapshot's stored
            // length replaces the last.
            if (heroIndex != -1 && entities[heroIndex].getKind() == 6) {
                Monster crane = (Monster) entities[heroIndex];
                BodyPart hand = actors[0].parts[6];
                Vec2 anchorA = new Vec2(0, 12288);
                Vec2 anchorB = new Vec2(-4096, 5120);
                tether = new Tether(crane, hand, anchorA, anchorB, 5120, 35840, 20480);
                physicsWorld.addTether(tether);
                if (hasSavedState) {
                    tether.setLength(savedTetherLength);
                }
                actors[0].setState((byte) 5);
            }
            // exitScale and exitShape are taken from the block before moveExitBlocks reshapes it.
            // exitScale is in pixels, so a distance divided by it is a ratio where 1024 is 1.0.
            if (exitBlock != null) {
                Vec2[] points = exitBlock.getShape().getPoints();
                exitScale = points[0].minus(points[2]).copy();
                exitScale.x >>= 10;
                exitScale.y >>= 10;
                exitShape = Monster.shapes[33].getPoints();
                actors[0].setState((byte) 0);
                moveExitBlocks();
            }
            findGoalEntity();
            // The hero is hidden before the count below, so it is never a selectable ready entity.
            if (heroIndex != -1) {
                entities[heroIndex].setVisible(false);
            }
            updatePartnerIndex();
            entityDefs = null;
            entitySpawns = null;
            selectEntity(heroIndex);
            readyCount = 0;
            for (int i = 0; i < entityCount; i++) {
                if (entities[i].isVisible()) {
                    readyCount++;
                }
            }
            // Restarts, replay rebuilds and game mode 2 drop any pending script.
            if (keepWorld || pendingRestart || game.mode == 2) {
                pendingRestart = false;
                pendingScript = -1;
            }
            // The camera starts on its target, and the map view centres on it.
            updateCamera(true);
            updateCullRect();
            mapView.setWorldPosition(cameraX + GameScreen.centerX, cameraY + GameScreen.centerY);
        } catch (Exception ex) {}
        System.gc();
        GameScreen.resetInputCount();
        clearPanInputs();
        return true;
    }

    /**
     * Keys 4 to 7 are up, down, left and right. Outside the message modes, releasing one clears
     * its pan flag, and with none held panStep returns to 170. In modes 7 and 9 up or down stops
     * the panel's repeat, and every pan flag clears.
     */
    public final void onKeyReleased(int key) {
        try {
            if (mode != 7 && mode != 9) {
                switch (key) {
                    case 4:
                        panUp = false;
                        break;
                    case 5:
                        panDown = false;
                        break;
                    case 6:
                        panLeft = false;
                        break;
                    case 7:
                        panRight = false;
                        break;
                    default:
                        break;
                }
                if (!panLeft && !panRight && !panUp && !panDown) {
                    panStep = 170;
                }
            } else {
                switch (key) {
                    case 4:
                    case 5:
                        panel.clearPendingMove();
                        break;
                    default:
                        break;
                }
                clearPanInputs();
            }
        } catch (Exception ex) {}
    }

    /**
     * Opens the level text textId as a message and requests mode 7.
     */
    public final void showTextMessage(int textId, int kind) {
        showMessage("" + GameScreen.lookupString(GameScreen.selectedLevel, textId), kind);
        nextMode = 7;
    }

    /**
     * Records the action, then acts by mode; branches that return skip the pan flag update at the
     * end. Action 1, or key code -1001, calls game.onHide in modes 1 and 2, and in mode 8 outside
     * level 0.
     */
    public final void onKeyPressed(int action, int gameKey, int keyCode) {
        try {
            for (int i = keyHistory.length - 1; i > 0; i--) {
                keyHistory[i] = keyHistory[i - 1];
            }
            keyHistory[0] = action;
            // A fixed key sequence toggles the cheat mode.
            if (keyHistory[0] == 9 && keyHistory[1] == 11 && keyHistory[2] == 17 && keyHistory[3] == 15 && keyHistory[4] == 17 && keyHistory[5] == 11 && keyHistory[6] == 9) {
                cheatActive = !cheatActive;
                showBanner((byte) 5);
            }
            switch (mode) {
                case 1:
                    // Level 0 accepts only action 2, which ends it.
                    if (GameScreen.selectedLevel == 0) {
                        if (action == 2 && keyCode != -1001) {
                            finishLevel();
                        }
                        return;
                    }
                    if (action != 1 && keyCode != -1001) {
                        // Free play shortcuts: action 2 opens the item bar, 18 moves the next
                        // visible entity in mode 4, and 19 opens the bar at once with the cursor
                        // on slot 0.
                        if (GameScreen.freePlay && action == 2 && keyCode != -1001) {
                            nextMode = 3;
                            return;
                        }
                        if (GameScreen.freePlay && action == 18) {
                            if (readyCount > 0) {
                                if (selectedIndex == -1 || !entities[selectedIndex].isVisible()) {
                                    selectNextEntity();
                                }
                                nextMode = 4;
                            }
                            return;
                        }
                        if (GameScreen.freePlay && action == 19) {
                            nextMode = 3;
                            mode = 3;
                            updateMenuItems(mode, mode, 0);
                            return;
                        }
                        // gameKey 3 starts a run, first writing the snapshot that
                        // restoreSavedState reads. Counts and indices go out as single bytes. The
                        // crane tether is left out, since startLevel rebuilds it from the stored
                        // length, which is -1 when there is none.
                        if (gameKey == 3) {
                            savedLevel = null;
                            try {
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                DataOutputStream out = new DataOutputStream(buffer);
                                out.writeByte(heroIndex);
                                if (tether != null) {
                                    out.writeInt(tether.getLength());
                                } else {
                                    out.writeInt(-1);
                                }
                                for (int i = 0; i < actors[0].parts.length; i++) {
                                    if (actors[0].parts[i] != null) {
                                        actors[0].parts[i].writeState(out);
                                    }
                                }
                                out.writeByte(entities.length);
                                out.writeByte(entityCount);
                                for (int i = 0; i < entityCount; i++) {
                                    out.writeByte(entities[i].getKind());
                                    out.writeByte(entities[i].getGroup());
                                    entities[i].writeState(out);
                                }
                                int jointCount = 0;
                                for (int i = 0; i < physicsWorld._constraintCount; i++) {
                                    if (!actors[0].hasJoint(physicsWorld._constraints[i])) {
                                        jointCount++;
                                    }
                                }
                                out.writeByte(jointCount);
                                for (int i = 0; i < physicsWorld._constraintCount; i++) {
                                    Joint joint = physicsWorld._constraints[i];
                                    if (!actors[0].hasJoint(joint)) {
                                        // Entity indices go out as single bytes. For a body not in
                                        // entities, indexOfEntity returns 32767, whose low byte
                                        // 0xFF reads back as -1. entityOrBackdrop then maps that to
                                        // backdrop.
                                        out.writeByte(indexOfEntity(joint.first));
                                        out.writeByte(indexOfEntity(joint.second));
                                        Vec2 offsetA = joint.getOffsetA();
                                        out.writeInt(offsetA.x);
                                        out.writeInt(offsetA.y);
                                        Vec2 offsetB = joint.getOffsetB();
                                        out.writeInt(offsetB.x);
                                        out.writeInt(offsetB.y);
                                    }
                                }
                                int tetherCount = 0;
                                for (int i = 0; i < physicsWorld._tetherCount; i++) {
                                    if (physicsWorld._tethers[i] != tether) {
                                        tetherCount++;
                                    }
                                }
                                out.writeByte(tetherCount);
                                for (int i = 0; i < physicsWorld._tetherCount; i++) {
                                    Tether link = physicsWorld._tethers[i];
                                    if (link != tether) {
                                        out.writeByte(indexOfEntity(link.first));
                                        out.writeByte(indexOfEntity(link.second));
                                        Vec2 restA = link.getRestA();
                                        out.writeInt(restA.x);
                                        out.writeInt(restA.y);
                                        Vec2 restB = link.getRestB();
                                        out.writeInt(restB.x);
                                        out.writeInt(restB.y);
                                        out.writeInt(link.getMinLength());
                                        out.writeInt(link.getMaxLength());
                                        out.writeInt(link.getLength());
                                        out.writeByte(link.getFlags());
                                    }
                                }
                                out.writeByte(spawnListSize);
                                for (int i = 0; i < spawnListSize; i++) {
                                    out.writeByte(spawnList[i][0]);
                                    out.writeByte(spawnList[i][1]);
                                    out.writeByte(spawnList[i][2]);
                                }
                                out.flush();
                                savedLevel = buffer.toByteArray();
                            } catch (Exception ex) {}
                            startPlay();
                        }
                        break;
                    }
                    game.onHide();
                    return;
                case 2:
                    if (GameScreen.selectedLevel == 0) {
                        if (action == 2 && keyCode != -1001) {
                            finishLevel();
                        }
                        return;
                    }
                    if (action != 1 && keyCode != -1001) {
                        // During a replay action 2 opens the end menu. Otherwise it restarts, and
                        // free play queues mode 3 to follow the restart.
                        if (action == 2 && replaying && keyCode != -1001) {
                            game.showEndMenu(game.mode == 1 && game.levelPassed);
                            return;
                        }
                        if (action == 2 && keyCode != -1001) {
                            nextMode = 0;
                            idleFrames = 0;
                            if (GameScreen.freePlay) {
                                queuedMode = 3;
                            }
                            return;
                        }
                        // gameKey 3 fires the current hook target, logs the frame and index when
                        // recording, then picks the next target.
                        if (gameKey == 3 && targetIndex != -1 && !replaying) {
                            entities[targetIndex].activate();
                            if (replayOut != null) {
                                replayOut.writeShort(frameNumber);
                                replayOut.writeByte(targetIndex);
                            }
                            findNearestHook();
                        }
                        break;
                    }
                    game.onHide();
                    return;
                case 3:
                case 5:
                    // Modes 3 and 5: action 19 in mode 5 returns to the item list, action 2 goes
                    // to mode 1, 18 moves the next visible entity, gameKey 3 chooses, and 6 and 7
                    // move the cursor.
                    if (mode == 5 && action == 19) {
                        nextMode = 3;
                        mode = 3;
                        updateMenuItems(mode, mode, 0);
                        return;
                    }
                    if (action == 2 && keyCode != -1001) {
                        nextMode = 1;
                        return;
                    }
                    if (action == 18) {
                        if (readyCount > 0) {
                            selectNextEntity();
                            nextMode = 4;
                        }
                        return;
                    }
                    switch (gameKey) {
                        case 3:
                            chooseMenuItem();
                            break;
                        case 6:
                            cycleMenuPrevious();
                            break;
                        case 7:
                            cycleMenuNext();
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    // Mode 4 ignores these keys while the selection is in phase 3.
                    if (entities[selectedIndex].getPhase() != 3) {
                        if (action == 18) {
                            if (readyCount > 1) {
                                selectNextEntity();
                            }
                            return;
                        }
                        if (action == 19) {
                            nextMode = 3;
                            mode = 3;
                            updateMenuItems(mode, mode, 0);
                            return;
                        }
                        if (action == 2 && keyCode != -1001) {
                            nextMode = 1;
                            return;
                        }
                        // gameKey 3 opens the actions for the moved entity.
                        if (gameKey == 3) {
                            nextMode = 5;
                            return;
                        }
                    }
                    break;
                case 6:
                    // Free look: gameKey 3 opens the item list, and action 2 returns to mode 1.
                    if (gameKey == 3) {
                        nextMode = 3;
                        return;
                    }
                    if (action == 2 && keyCode != -1001) {
                        nextMode = 1;
                        return;
                    }
                    break;
                case 7:
                    // Before the message is confirmed, action 2 with scripts running ends them and
                    // requests mode 1, finishing the level for script 16 or level 0. Up and down
                    // go to the panel.
                    if (action != 1 && gameKey != 3) {
                        if (ScriptRunner.anyRunning() && action == 2 && keyCode != -1001) {
                            ScriptRunner.finishAll();
                            requestRestart();
                            if (pendingScript == 16 || GameScreen.selectedLevel == 0) {
                                finishLevel();
                                pendingScript = -1;
                            }
                            mode = 8;
                            return;
                        }
                        switch (gameKey) {
                            case 4:
                            case 5:
                                panel.handleKey(action, gameKey);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // On confirm, the first message of a new game goes straight into a run. The
                    // last message of script 16 finishes the level, and anything else goes to mode
                    // 8.
                    if (GameScreen.selectedLevel != 0 && !ScriptRunner.anyRunning() && game.newGameStarted) {
                        game.newGameStarted = false;
                        mode = 2;
                        nextMode = 2;
                        return;
                    }
                    if (pendingScript == 16 && !ScriptRunner.firstRunning().hasMoreCode()) {
                        ScriptRunner.finishAll();
                        finishLevel();
                        pendingScript = -1;
                        mode = 8;
                        return;
                    }
                    nextMode = 8;
                    return;
                case 8:
                    // Mode 8: action 2 ends the scripts and requests mode 1, finishing the level
                    // only for script 16 or level 0.
                    if (GameScreen.selectedLevel != 0 && (action == 1 || keyCode == -1001)) {
                        game.onHide();
                        return;
                    }
                    if (action == 2 && keyCode != -1001) {
                        ScriptRunner.finishAll();
                        requestRestart();
                        if (pendingScript != 16 && GameScreen.selectedLevel != 0) {
                            return;
                        }
                        finishLevel();
                        pendingScript = -1;
                        return;
                    }
                    break;
                case 9:
                    // Mode 9 confirm: message 5 returns to finishLevel for the rest of the end.
                    // Other messages close the panel and show stats, and type 1 also sets
                    // retryRequested.
                    if (action == 1 || gameKey == 3) {
                        if (messageType == 5) {
                            finishLevel();
                        } else {
                            panel = null;
                            if (messageType == 1) {
                                retryRequested = true;
                            }
                            game.showStats();
                            messageType = -1;
                        }
                    }
                    switch (gameKey) {
                        case 4:
                        case 5:
                            panel.handleKey(action, gameKey);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Pan flags are set for up, down, left and right in every mode that reaches here. A
            // kind 6 hero in mode 1 also plays sound 4 on left and right when music is on.
            switch (gameKey) {
                case 4:
                    panUp = true;
                    break;
                case 5:
                    panDown = true;
                    break;
                case 6:
                    if (heroIndex != -1 && mode == 1 && entities[heroIndex].getKind() == 6 && GameScreen.musicOn) {
                        SoundManager.playSound(4, 1);
                    }
                    panLeft = true;
                    break;
                case 7:
                    if (heroIndex != -1 && mode == 1 && entities[heroIndex].getKind() == 6 && GameScreen.musicOn) {
                        SoundManager.playSound(4, 1);
                    }
                    panRight = true;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {}
    }

    /**
     * Rebuilds in the kept world from the snapshot when one exists. Otherwise it reloads from the
     * file and keeps the replaying flag in pendingRestart.
     */
    public final void restartLevel(boolean replaying) {
        boolean keepWorld = true;
        if (savedLevel == null) {
            keepWorld = false;
            pendingRestart = replaying;
        }
        clearLevel(keepWorld);
        startLevel(keepWorld, replaying);
    }

    /**
     * True when no target is set, or when the camera is within 1 px of the target's clamped view,
     * using the same clamp as updateCamera.
     */
    public final boolean isCameraAtTarget() {
        boolean atTarget;
        if (targetX != -1 && targetY != -1) {
            int viewX = targetX - GameScreen.centerX;
            int viewY = targetY - GameScreen.centerY;
            int maxX = widthTiles * GameScreen.cellSize - GameScreen.viewWidth;
            int maxY = heightTiles * GameScreen.cellSize - GameScreen.viewHeight;
            if (viewX > maxX) {
                viewX = maxX;
            } else if (viewX < 0) {
                viewX = 0;
            }
            if (viewY > maxY) {
                viewY = maxY;
            } else if (viewY < 0) {
                viewY = 0;
            }
            if (viewX < 0) {
                viewX = 0;
            }
            atTarget = cameraX >= viewX - 1 && cameraX <= ++viewX && cameraY >= viewY - 1 && cameraY <= ++viewY;
        } else {
            atTarget = true;
        }
        return atTarget;
    }

    public final void clearPanInputs() {
        panDown = false;
        panUp = false;
        panRight = false;
        panLeft = false;
    }

    /**
     * Turns a press into the same flags and keys as the keypad, by mode. Presses on an active
     * corner icon are left for onPointerUp.
     */
    public final void onPointerDown(int x, int y) {
        clickedArrow = false;
        if (isLeftHudZone()) {
            BitmapImage icon = GameScreen.getImage(12);
            if (x < icon.getWidth() << 1 && y > GameScreen.viewHeight - (icon.getHeight() << 1)) {
                return;
            }
        }
        if (isRightHudZone()) {
            BitmapImage icon = GameScreen.getImage(13);
            if (x > GameScreen.viewWidth - (icon.getWidth() << 1) && y > GameScreen.viewHeight - (icon.getHeight() << 1)) {
                return;
            }
        }
        if (mode == 9 || mode == 7) {
            panel.handlePress(x, y);
        }
        if ((mode == 1 || mode == 4) && selectedIndex != -1) {
            clearPanInputs();
            // In mode 4 a press on the bar opens the actions at once, unless the selection is in
            // phase 3.
            if (mode == 4 && y >= GameScreen.viewHeight - bottomBarHeight) {
                if (entities[selectedIndex].getPhase() != 3) {
                    nextMode = 5;
                    applyStateTransition();
                }
            } else if (entities[selectedIndex].getKind() == 6) {
                Vec2 focus = entities[selectedIndex].getFocus();
                int focusX = toScreen(focus.x) - cameraX;
                int focusY = toScreen(focus.y) - cameraY;
                Vec2 end = tether.getAnchorB();
                int endX = toScreen(end.x) - cameraX;
                int endY = toScreen(end.y) - cameraY;
                if (y <= focusY + 30) {
                    if (x >= focusX - 30 && x <= focusX + 30) {
                        game.keyPressed(-5);
                    } else if (x < focusX - 30) {
                        panLeft = true;
                    } else if (x > focusX + 30) {
                        panRight = true;
                    }
                } else if (x >= endX - 60 && x <= endX + 60) {
                    if (y < endY) {
                        panUp = true;
                    } else {
                        panDown = true;
                    }
                }
            } else {
                // Other selections use a 3 × 3 grid of 60 px cells centred on the focus. The
                // centre confirms, and the other cells set one or two pan flags.
                Vec2 focus = entities[selectedIndex].getFocus();
                int focusX = toScreen(focus.x) - cameraX;
                int focusY = toScreen(focus.y) - cameraY;
                if (x >= focusX - 30 && x <= focusX + 30 && y >= focusY - 30 && y <= focusY + 30) {
                    game.keyPressed(-5);
                } else if (x < focusX - 30) {
                    panLeft = true;
                    if (y < focusY - 30) {
                        panUp = true;
                    } else if (y > focusY + 30) {
                        panDown = true;
                    }
                } else if (x <= focusX + 30) {
                    if (y < focusY - 30) {
                        panUp = true;
                    } else if (y > focusY + 30) {
                        panDown = true;
                    }
                } else {
                    panRight = true;
                    if (y < focusY - 30) {
                        panUp = true;
                    } else if (y > focusY + 30) {
                        panDown = true;
                    }
                }
            }
        }
        // Free look splits the screen along the two diagonals through the centre. The top and
        // bottom triangles pan up and down, and the side ones left and right.
        if (mode == 6) {
            clearPanInputs();
            if (x < GameScreen.centerX) {
                if (y < GameScreen.centerY + x - GameScreen.centerX) {
                    panUp = true;
                } else if (y > -x + GameScreen.centerY + GameScreen.centerX) {
                    panDown = true;
                } else {
                    panLeft = true;
                }
            } else if (y < -x + GameScreen.centerY + GameScreen.centerX) {
                panUp = true;
            } else if (y > GameScreen.centerY + x - GameScreen.centerX) {
                panDown = true;
            } else {
                panRight = true;
            }
        }
        // Mode 1 without a hero, and mode 2, treat any press as confirm.
        if (mode == 1 && heroIndex == -1 || mode == 2) {
            game.keyPressed(-5);
        }
        // On a scrolling bar, a press over an arrow scrolls one slot and pulls the cursor into
        // view; any other press starts a drag.
        if ((mode == 3 || mode == 5) && y >= GameScreen.viewHeight - bottomBarHeight && scrollable) {
            boolean arrowHit;
            if (x <= edgeScrollMargin + GameScreen.getImage(35).getWidth()) {
                clickedArrow = true;
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                arrowHit = true;
            } else {
                arrowHit = false;
            }
            if (x >= GameScreen.viewWidth - edgeScrollMargin - GameScreen.getImage(36).getWidth()) {
                clickedArrow = true;
                if (scrollOffset + visibleSlots < menuCount) {
                    scrollOffset++;
                }
                arrowHit = true;
            }
            if (arrowHit) {
                while (menuIndex < scrollOffset) {
                    cycleMenuNext();
                }
                while (menuIndex >= scrollOffset + visibleSlots) {
                    cycleMenuPrevious();
                }
            } else {
                dragging = true;
                dragMoved = false;
                this.dragStartX = x;
                dragStartScroll = scrollOffset;
            }
        }
    }

    /**
     * Ends the level. Level 0 saves and starts the game. Otherwise penalties are applied, slot 2
     * runs script 16 once, and a new kind may be announced first. The end message is then 4 at the
     * score cap, 3 when the level can be advanced, 2 with a previous best, else 1. During a replay
     * the message is confirmed at once.
     */
    public final void finishLevel() {
        // Replay bytes go to replayData only while recording.
        if (!replaying && replayOut != null) {
            try {
                replayData = replayBuffer.toByteArray();
                replayBuffer.close();
            } catch (Exception ex) {}
        }
        if (GameScreen.selectedLevel == 0) {
            game.requestLevelBuild();
            GameScreen.introDone = true;
            game.saveState(1);
            clearLevel(false);
            game.startGame(false);
        } else {
            for (int i = 0; i < actors.length; i++) {
                actors[i].updatePenalty();
            }
            boolean canAdvance = game.canAdvance();
            if (canAdvance && game.selectedSlot == 2 && pendingScript != 16 && game.mode != 2) {
                ScriptRunner.start(16);
                pendingScript = 16;
            } else {
                // The first unseen kind is announced with a text, once. messageType 5 makes mode 9
                // call finishLevel again, and pendingScript 16 keeps this branch and script 16 from
                // running a second time.
                if (!replaying && canAdvance && game.selectedSlot > 2 && pendingScript != 16) {
                    for (int i = 0; i < entityCount; i++) {
                        byte kind = entities[i].getKind();
                        if (!LevelEntity.seenTypes[kind]) {
                            int textId;
                            switch (kind) {
                                case 10:
                                    textId = 74;
                                    break;
                                case 11:
                                    textId = 70;
                                    break;
                                case 12:
                                case 13:
                                    textId = 71;
                                    break;
                                case 15:
                                case 16:
                                    textId = 72;
                                    break;
                                case 17:
                                case 29:
                                case 30:
                                case 31:
                                case 32:
                                    textId = 73;
                                    break;
                                default:
                                    textId = -1;
                                    break;
                            }
                            if (textId != -1) {
                                String text = GameScreen.getText(textId);
                                showMessage(textId == 71 ? text + " " + GameScreen.getText(72) : text, 1);
                                nextMode = 9;
                                messageType = 5;
                                pendingScript = 16;
                                return;
                            }
                        }
                    }
                }
                if (actors[0].score() >= scoreLimit) {
                    showEndMessage((byte) 4);
                } else if (canAdvance) {
                    showEndMessage((byte) 3);
                } else if (GameScreen.slotBest[game.selectedSlot] > 0) {
                    showEndMessage((byte) 2);
                } else {
                    showEndMessage((byte) 1);
                }
                // mode is set directly, so the simulated gameKey 3 reaches the mode 9 branch
                // immediately.
                if (replaying) {
                    mode = nextMode;
                    onKeyPressed(0, 3, 0);
                }
            }
        }
    }

    /**
     * Completes the gestures onPointerDown began. Corner icons send keys -6 and -7, and the panel
     * gets the release. A bar tap not ended by a drag or an arrow picks the slot under the finger
     * and confirms it.
     */
    public final void onPointerUp(int x, int y) {
        if (isLeftHudZone()) {
            BitmapImage icon = GameScreen.getImage(12);
            if (x < icon.getWidth() << 1 && y > GameScreen.viewHeight - (icon.getHeight() << 1)) {
                game.keyPressed(-6);
                return;
            }
        }
        if (isRightHudZone()) {
            BitmapImage icon = GameScreen.getImage(13);
            if (x > GameScreen.viewWidth - (icon.getWidth() << 1) && y > GameScreen.viewHeight - (icon.getHeight() << 1)) {
                game.keyPressed(-7);
                return;
            }
        }
        if (mode == 9 || mode == 7) {
            clearPanInputs();
            panel.handleRelease(x, y);
        }
        if ((mode == 1 || mode == 4) && selectedIndex != -1) {
            clearPanInputs();
        }
        if (mode == 6) {
            clearPanInputs();
        }
        if (!clickedArrow && (mode == 3 || mode == 5)) {
            dragging = false;
            if (dragMoved) {
                dragMoved = false;
            } else if (y >= GameScreen.viewHeight - bottomBarHeight) {
                int slotX = menuLeft();
                int end = scrollable ? this.scrollOffset + visibleSlots : menuCount;
                for (int slot = this.scrollOffset; slot < end; slot++) {
                    if (menuItems[slot][0] == -1) {
                        if (!scrollable) {
                            slotX = rightAlignedSlotX(slot);
                        }
                    } else {
                        // A slot is hit within half a slot width of its centre; slots are walked
                        // the same way draw places them.
                        if (x >= slotX - (slotSize >> 1) && x <= (slotSize >> 1) + slotX) {
                            menuIndex = slot;
                            game.keyPressed(-5);
                            return;
                        }
                        slotX += slotSize + slotGap;
                    }
                }
            }
        }
    }

    /**
     * In panel modes y scrolls the panel. On the bar, scrollOffset becomes the drag start plus
     * whole slot widths moved, clamped to the valid range, then the cursor is pulled into view.
     * With slots 36 px apart, a drag 80 px to the left adds 2.
     */
    public final void onPointerDrag(int x, int y) {
        if (mode == 9 || mode == 7) {
            panel.scrollBy(y);
        }
        if ((mode == 3 || mode == 5) && dragging) {
            int step = slotSize + slotGap;
            int offset = (dragStartX - x) / step + dragStartScroll;
            if (offset != scrollOffset) {
                dragMoved = true;
            }
            int count = this.menuCount;
            int visible = this.visibleSlots;
            // The right limit keeps the last window full.
            if (offset + visible >= count) {
                offset = count - visible;
            }
            scrollOffset = offset < 0 ? 0 : offset;
            while (menuIndex < scrollOffset) {
                cycleMenuNext();
            }
            while (menuIndex >= scrollOffset + this.visibleSlots) {
                cycleMenuPrevious();
            }
        }
    }

    /**
     * Returns true only for a new entry in slotScores. Scores, unlocks, free play and seen kinds
     * change only when the level can be advanced. Outside game mode 1 the state is always saved;
     * in mode 1 only when something changed.
     */
    public final boolean updateBestScore() {
        boolean canAdvance = game.canAdvance();
        boolean newBest;
        boolean changed;
        if (canAdvance && actors[0].score() > GameScreen.slotScores[game.selectedSlot]) {
            GameScreen.slotScores[game.selectedSlot] = actors[0].score();
            changed = true;
            newBest = true;
        } else {
            changed = false;
            newBest = false;
        }
        // Outside game mode 1, state is refreshed and saved with code 1 every time.
        if (game.mode != 1) {
            GameScreen.transitioning = true;
            GameScreen.refreshAll();
            game.saveState(1);
            GameScreen.transitioning = false;
        } else {
            if (canAdvance && game.selectedSlot == 2 && !GameScreen.freePlay) {
                GameScreen.freePlay = true;
                changed = true;
            }
            if (canAdvance && game.selectedSlot == 2) {
                game.refreshFreePlay();
            }
            boolean newTypes;
            // New kinds are marked seen only when the level can be advanced, and are saved with
            // code 3.
            if (canAdvance) {
                newTypes = false;
                for (int i = 0; i < entityCount; i++) {
                    byte kind = entities[i].getKind();
                    if (!LevelEntity.seenTypes[kind]) {
                        LevelEntity.seenTypes[kind] = true;
                        newTypes = true;
                    }
                }
            } else {
                newTypes = false;
            }
            if (canAdvance && (GameScreen.slotFlags[game.selectedSlot] != 1 || GameScreen.slotStars[game.selectedSlot] != 1)) {
                GameScreen.slotFlags[game.selectedSlot] = 1;
                GameScreen.slotStars[game.selectedSlot] = 1;
                changed = true;
            }
            if (canAdvance && actors[0].score() > GameScreen.slotBest[game.selectedSlot]) {
                GameScreen.slotBest[game.selectedSlot] = actors[0].score();
                changed = true;
            }
            if (newTypes || changed) {
                GameScreen.transitioning = true;
                GameScreen.refreshAll();
            }
            if (newTypes) {
                game.saveState(3);
            }
            if (changed) {
                game.saveState(1);
            }
            GameScreen.transitioning = false;
        }
        return newBest;
    }

    /**
     * Advances one frame. In the play modes it runs frameStep substeps of replay events, input,
     * entity, ragdoll and physics updates, plus the run counters; in modes 7 and 9 it repeats held
     * panel moves. A pending mode change is then applied, followed by queuedMode.
     */
    public final void tick() {
        try {
            stateSwitch:
            switch (mode) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 8:
                    try {
                        // Level 0 ends itself after 211 run frames.
                        if (GameScreen.selectedLevel == 0 && isRunning() && frameNumber > 211) {
                            finishLevel();
                            break;
                        }
                        for (int step = 0; step < frameStep; step++) {
                            // A replay fires the recorded entity when the frame matches, then
                            // loads the next event.
                            if (replaying && isRunning() && replayNextFrame == frameNumber) {
                                entities[replayNextEntity].activate();
                                readReplayFrame();
                            }
                            if (mode == 2) {
                                findNearestHook();
                            }
                            if (selectedIndex != -1 && (mode == 1 || mode == 4)) {
                                entities[selectedIndex].moveStep();
                            }
                            // Entities update before the ragdoll ticks, the world steps next, and
                            // the ragdoll updates last.
                            for (int i = 0; i < entityCount; i++) {
                                if (AngleMath.overlaps(physicsWorld.getCullBox(), entities[i].getBounds())) {
                                    entities[i].update();
                                }
                            }
                            for (int i = 0; i < actors.length; i++) {
                                if (AngleMath.overlaps(physicsWorld.getCullBox(), actors[i].getBounds())) {
                                    actors[i].tick();
                                }
                            }
                            physicsWorld.step();
                            if (exitBlock != null && isRunning()) {
                                // Keep both exit pivots on a shared heading, position and motion.
                                int headingA = pivotA.getHeading();
                                // The shared heading is half way from pivotA's heading to
                                // pivotB's, using angleDelta. Both pivots then shift by half the
                                // difference between the turned anchor arm and their separation,
                                // and their turn rates and motions are averaged.
                                int heading = headingA + (AngleMath.angleDelta(headingA, pivotB.getHeading()) >> 1);
                                pivotA.setHeading(heading);
                                pivotB.setHeading(heading);
                                Vec2 jointB = DummyPiece.anchors[36][0];
                                Vec2 jointA = DummyPiece.anchors[35][0];
                                scratchVec1.set(jointB);
                                scratchVec1.subtract(jointA);
                                rotation.setAngle(heading);
                                scratchVec1.rotateInverse(rotation);
                                Vec2 arm = scratchVec1;
                                scratchVec2.set(pivotA.getPosition());
                                scratchVec2.subtract(pivotB.getPosition());
                                Vec2 gap = scratchVec2;
                                scratchVec3.set(arm);
                                scratchVec3.subtract(gap);
                                scratchVec3.x >>= 1;
                                scratchVec3.y >>= 1;
                                Vec2 correction = scratchVec3;
                                scratchVec1.set(correction);
                                scratchVec1.add(pivotA.getPosition());
                                pivotA.assignPosition(scratchVec1);
                                scratchVec1.set(correction);
                                scratchVec1.add(pivotB.getPosition());
                                pivotB.assignPosition(scratchVec1);
                                pivotA.publish();
                                pivotB.publish();
                                int turnRate = pivotA.getTurnRate() + pivotB.getTurnRate() >> 1;
                                pivotA.setTurnRate(turnRate);
                                pivotB.setTurnRate(turnRate);
                                scratchVec1.set(pivotA.getMotion());
                                scratchVec1.add(pivotB.getMotion());
                                scratchVec1.x >>= 1;
                                scratchVec1.y >>= 1;
                                pivotA.getMotion().set(scratchVec1);
                                pivotB.getMotion().set(scratchVec1);
                            }
                            for (int i = 0; i < actors.length; i++) {
                                if (AngleMath.overlaps(physicsWorld.getCullBox(), actors[i].getBounds())) {
                                    actors[i].update();
                                }
                                actors[i].computeBounds();
                            }
                            if (isRunning()) {
                                frameNumber++;
                                // The ragdoll in state 0, or in state 1 with playMode 2, counts
                                // toward finishing. After 166 such frames completed is set and the
                                // frame's substeps stop.
                                if ((actors[0].state == 0 || actors[0].state == 1 && actors[0].playMode == 2) && ++finishFrames == 166) {
                                    completed = true;
                                    break stateSwitch;
                                }
                                idleFrames++;
                                // Ending the run also stops the rest of this frame's substeps.
                                if (idleFrames == 142 || actors[0].score() >= scoreLimit) {
                                    finishLevel();
                                    break stateSwitch;
                                }
                                // Ragdoll ticks above 4 reset idleFrames, but only until completed
                                // is set.
                                if (!completed && actors[0].ticks > 4) {
                                    idleFrames = 0;
                                }
                                if (DummyPiece.hitCooldown > 0) {
                                    DummyPiece.hitCooldown--;
                                }
                            }
                            ScriptRunner.runScripts();
                        }
                        // A pending script other than 16 starts after the substeps, except in game
                        // mode 2.
                        if (pendingScript >= 0 && pendingScript != 16 && game.mode != 2) {
                            ScriptRunner.start(pendingScript);
                            pendingScript = -1;
                        }
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                case 7:
                case 9:
                    panel.repeatMove();
                    break;
                default:
                    break;
            }
            if (nextMode != mode) {
                // queuedMode is read first because startLevel, reached through mode 0, resets it.
                byte queued = this.queuedMode;
                applyStateTransition();
                if (queued != -1) {
                    nextMode = queued;
                    applyStateTransition();
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Saves once, with code 2, after a run starts in game mode 1.
     */
    public final void resumeIfReady() {
        if (!resumeReady && game.mode == 1) {
            GameScreen.transitioning = true;
            GameScreen.refreshAll();
            game.saveState(2);
            GameScreen.transitioning = false;
            resumeReady = true;
        }
    }

    public final void clearSavedState() {
        savedLevel = null;
    }

    /**
     * True once a run has been requested, as well as during it.
     */
    public final boolean isRunning() {
        return nextMode == 2 || mode == 2;
    }

    public final void startPlay() {
        if (!isRunning()) {
            nextMode = 2;
        }
    }

    /**
     * Asks for mode 8 unless the current mode is already 8.
     */
    public final void requestPause() {
        if (mode != 8) {
            nextMode = 8;
        }
    }

    /**
     * Asks for mode 1 unless a run has been requested.
     */
    public final void requestRestart() {
        if (nextMode != 2) {
            nextMode = 1;
        }
    }
}
