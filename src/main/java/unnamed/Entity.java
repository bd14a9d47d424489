package unnamed;

public abstract class Entity {
    public int layer;
    public boolean useVertices;
    private Shape shape;
    private Vec2 position;
    private short friction;
    private short restitution;

    protected PhysicsWorld world = null;
    /**
     * Returned by reference from getBounds() and overwritten in place by updateBounds(). Callers
     * that need the previous box must copy it first.
     */
    private int[] bounds = new int[4];

    public final void updateBounds() {
        if (this.useVertices) {
            // Initialize min/max to extreme values for bounding-box expansion
            bounds[0] = Integer.MAX_VALUE;
            bounds[1] = Integer.MAX_VALUE;
            bounds[2] = Integer.MIN_VALUE;
            bounds[3] = Integer.MIN_VALUE;

            // With no points the box stays at MAX/MIN, so its minimum lies above its maximum.
            Vec2[] points = shape.getPoints();
            Mat2 matrix = getRotation();

            // Transform each local-space point to world-space and expand bounds
            for (int i = 0; i < points.length; i++) {
                // With identity entries of 1024, the transform below returns px and py unchanged,
                // since (p * 1024) >> 10 = p.
                int px = points[i].x;
                int py = points[i].y;

                // 2D rotation matrix multiplication in 10-bit fixed-point format.
                // Matrix layout: [m00 m01]
                //                [m10 m11]
                // x' = px*m00 + py*m01, y' = px*m10 + py*m11
                int worldX = (int) (((long) px * matrix.m[0][0] + (long) py * matrix.m[0][1]) >> 10);
                int worldY = (int) (((long) px * matrix.m[1][0] + (long) py * matrix.m[1][1]) >> 10);

                worldX += position.x;
                worldY += position.y;

                // Expand AABB to contain this vertex
                if (worldX < bounds[0]) {
                    bounds[0] = worldX;
                }
                if (worldY < bounds[1]) {
                    bounds[1] = worldY;
                }
                if (worldX > bounds[2]) {
                    bounds[2] = worldX;
                }
                if (worldY > bounds[3]) {
                    bounds[3] = worldY;
                }
            }
        } else {
            // For non-vertex shapes, use the cached shape bounds offset by position
            int[] shapeBounds = shape.getBounds();
            // This path ignores the rotation.
            bounds[0] = position.x + shapeBounds[0];
            bounds[1] = position.y + shapeBounds[1];
            bounds[2] = position.x + shapeBounds[2];
            bounds[3] = position.y + shapeBounds[3];
        }
    }

    public abstract Mat2 getRotation();

    public final Shape getShape() {
        return shape;
    }

    public final short getFriction() {
        return friction;
    }

    public final short getRestitution() {
        return restitution;
    }

    protected final void attach(PhysicsWorld world, Shape shape, int friction, int restitution) {
        this.world = world;
        // The cast keeps the low 16 bits: 40000 becomes -25536.
        this.friction = (short) friction;
        this.restitution = (short) restitution;
        this.shape = shape;
        if (this.shape == null) {
            this.shape = Shape.getInstance();
        }
    }

    protected void onContact(Entity other, int[][] contacts, int normalX) {
    }

    public boolean canCollide(Entity other) {
        return true;
    }

    protected boolean acceptContact(Entity other, int normalX, int normalY) {
        return true;
    }

    // Copies the given position and recomputes the bounds.
    public void setPosition(Vec2 pos, int heading) {
        if (world == null) {
            PhysicsWorld.reportError((byte) 6);
        }

        // A new vector replaces position, so a reference from an earlier getPosition() no longer
        // follows the position. When world is null the error is reported, but the position is
        // still set.
        position = new Vec2(pos);
        updateBounds();
    }

    /**
     * Returns the live vector; Mover moves the body by editing it directly. The field is null
     * until setPosition() or assignPosition() runs.
     */
    public final Vec2 getPosition() {
        return position;
    }

    /**
     * Unlike setPosition(), this keeps the existing vector, so earlier getPosition() references
     * see the change. Bounds are not recomputed.
     */
    public final void assignPosition(Vec2 pos) {
        if (position == null) {
            position = new Vec2();
        }
        position.set(pos);
    }

    public final int[] getBounds() {
        return bounds;
    }

    public abstract int getHeading();

    public abstract int getTurnRate();

    public abstract int getInvInertia();

    public abstract int getInvMass();

    public abstract Vec2 getMotion();

    public abstract int getMass();
}
