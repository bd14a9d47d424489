/*
 * Common contract for the objects placed in a level, with static per-kind tables shared by all
 * implementers. The tables are indexed by getKind(), and every kind marked in isPieceKind is also
 * marked in hasBounds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A level entity of kind 0 to 40, either a DummyPiece or a Monster. The arrays are indexed by kind.
 */
public interface LevelEntity {
    /**
     * Kinds the player has met; the set is saved when it changes.
     */
    boolean[] seenTypes = new boolean[41];

    /**
     * Kinds built as DummyPiece, whose frames and shapes loadSprites reads: 1, 3, 17 to 32, 35 and 36.
     */
    boolean[] isPieceKind = {
            false, true, false, true, false, false, false, false, false, false,
            false, false, false, false, false, false, false, true, true, true,
            true, true, true, true, true, true, true, true, true, true,
            true, true, true, false, false, true, true, false, false, false,
            false};

    /**
     * Kinds that have a shape: the DummyPiece kinds plus 10 to 16, 33 and 37 to 40.
     */
    boolean[] hasBounds = {
            false, true, false, true, false, false, false, false, false, false,
            true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, false, true, true, true, true, true,
            true};

    /**
     * BodyPart casts layer-2 entities to LevelEntity and switches on this value to choose damage,
     * sounds, pickups and collision skips.
     */
    byte getKind();

    int getGroup();

    byte getPhase();

    Vec2 getPosition();

    Vec2 getFocus();

    int[] getBounds();

    void updateBounds();

    boolean isVisible();

    void setVisible(boolean visible);

    void spawnAt(Vec2 pos, int heading);

    void markAttack();

    void markFinished();

    /**
     * Implementations must read fields in the order writeState writes them, or a saved state
     * cannot be restored.
     */
    void readState(DataInputStream dis) throws IOException;

    void writeState(DataOutputStream dos) throws IOException;

    void reset();

    void activate();

    void update();

    void draw(GraphicsContext g);

    void moveStep();

    void cleanup();
}
