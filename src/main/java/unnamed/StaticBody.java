/*
 * A body is prepared with setBody() and placed with setPosition(), which adds it to the world's
 * static set. Whenever its bounds change, refreshShape() keeps its grid entry in step.
 * releaseShape() hands it to the world's pending list. The motion, rotation and mass getters
 * return fixed zero or identity values, and getFocus() is simply the position.
 */
package unnamed;

/**
 * A body that the solver never moves: tile shapes, placed by the map, and monsters, which enter the
 * world's static grid. It reports zero motion and zero inverse factors, so contacts and joints
 * treat it as immovable.
 */
public class StaticBody extends Entity {
    /**
     * Shared by all static bodies and returned by getRotation().
     */
    private static Mat2 identity = new Mat2((byte) 0);
    /**
     * Shared copy of the old bounds, valid only within one refreshShape() call, as in
     * Mover.publish().
     */
    private static int[] boundsBuffer = new int[4];

    /**
     * Handle of this body in the world's static grid, passed to moveBox() when the bounds change.
     */
    public int slot;

    /**
     * Takes the shape (null means the shared empty one) with friction 1024 and restitution 0, and
     * uses the box bounds. The position is zeroed; tiles get theirs from the map cell being
     * tested. The body is not registered.
     */
    public final void setBody(PhysicsWorld world, Shape shape) {
        attach(world, shape, 1024, 0);
        useVertices = false;
        assignPosition(new Vec2());
        updateBounds();
    }

    // Also registers the body in the world's static set.
    @Override
    public final void setPosition(Vec2 pos, int heading) {
        super.setPosition(pos, heading);
        world.registerBody(this, false);
    }

    // Recomputes the bounds and, while the world state is 0, moves this body's slot in the static grid.
    public final void refreshShape() {
        if (world != null && world.getState() == 0) {
            int[] bounds = getBounds();
            // The old box is copied before updateBounds() so that moveBox() receives both the
            // previous and the new bounds.
            boundsBuffer[0] = bounds[0];
            boundsBuffer[1] = bounds[1];
            boundsBuffer[2] = bounds[2];
            boundsBuffer[3] = bounds[3];
            updateBounds();
            world._staticGrid.moveBox(slot, boundsBuffer, getBounds());
        } else {
            updateBounds();
        }
    }

    public final void releaseShape() {
        // world must already be set here, unlike in refreshShape(), which checks for null.
        world.addPendingBody(this);
    }

    public final Vec2 getFocus() {
        return getPosition();
    }

    @Override
    public final Mat2 getRotation() {
        return identity;
    }

    @Override
    public final int getHeading() {
        return 0;
    }

    @Override
    public final int getTurnRate() {
        return 0;
    }

    @Override
    public final int getInvInertia() {
        return 0;
    }

    @Override
    public final int getInvMass() {
        return 0;
    }

    @Override
    public final Vec2 getMotion() {
        // The shared ZERO vector is returned, so callers must not change it.
        return Vec2.ZERO;
    }

    @Override
    public final int getMass() {
        return 0;
    }
}
