/*
 * Both anchors are recomputed on every call from the rest offsets and each entity's current
 * rotation and position, so no pose is cached between steps. solve() leaves a slack rope alone.
 * Otherwise it turns the closing speed and the stretch into one impulse along the rope and applies
 * it through pull() to each side that has inverse mass. The anchor vectors and the bounds array
 * are per-tether scratch storage, valid only until the next call.
 */
package unnamed;

/**
 * A rope between an anchor on each of two entities. It only pulls: while the anchors are no
 * further apart than the length it does nothing, and once stretched it removes the separating
 * speed along the rope plus a tenth of the stretch per step. The minimum and maximum lengths and
 * the flags are only stored; setLength() does not clamp to them.
 */
public final class Tether {
    public Entity first;
    public Entity second;
    private Vec2 restA;
    private Vec2 restB;
    private int minLength;
    private int maxLength;
    private int length;
    private byte flags;

    // World anchors, overwritten by each getAnchorA() / getAnchorB() call.
    private Vec2 anchorA = new Vec2();
    private Vec2 anchorB = new Vec2();
    private int[] bounds = new int[4];

    public Tether(Entity first, Entity second, Vec2 restA, Vec2 restB, int min, int max, int length) {
        this.first = first;
        this.second = second;
        this.restA = new Vec2(restA);
        this.restB = new Vec2(restB);
        this.minLength = min;
        this.maxLength = max;
        this.length = length;
    }

    public final Vec2 getAnchorA() {
        anchorA.set(restA);
        // The offset is rotated before the position is added, so it turns about the entity's
        // origin.
        anchorA.transform(first.getRotation());
        anchorA.add(first.getPosition());
        return anchorA;
    }

    public final Vec2 getAnchorB() {
        anchorB.set(restB);
        anchorB.transform(second.getRotation());
        anchorB.add(second.getPosition());
        return anchorB;
    }

    public final Vec2 getRestA() {
        return restA;
    }

    public final Vec2 getRestB() {
        return restB;
    }

    public final int getMinLength() {
        return minLength;
    }

    public final int getMaxLength() {
        return maxLength;
    }

    public final int getLength() {
        return length;
    }

    public final void setLength(int length) {
        this.length = length;
    }

    public final byte getFlags() {
        return flags;
    }

    public final void setFlags(byte flags) {
        this.flags = flags;
    }

    // Box around both world anchors, returned in an array reused by the next call.
    public final int[] getBounds() {
        Vec2 a = getAnchorA();
        Vec2 b = getAnchorB();
        bounds[0] = a.x < b.x ? a.x : b.x;
        bounds[1] = a.y < b.y ? a.y : b.y;
        bounds[2] = a.x > b.x ? a.x : b.x;
        bounds[3] = a.y > b.y ? a.y : b.y;
        return bounds;
    }

    /**
     * Called once per step before integration. Units follow PhysicsWorld's contacts: the impulse
     * is err * 2^20 / K with K = (invMassA + invMassB) >> 10 plus the angular terms, and a body
     * gains impulse * invMass >> 30 of speed.
     */
    public final void solve() {
        Vec2 a = getAnchorA();
        Vec2 b = getAnchorB();
        int dx = b.x - a.x;
        int dy = b.y - a.y;
        int dist = AngleMath.length(dx, dy);
        // A slack or exactly taut rope returns early; with a length of at least 0, this also keeps
        // dist positive for the divisions below.
        if (dist <= length) {
            return;
        }

        // Unit direction from A's anchor to B's, 1024 long.
        int nx = (int) (((long) dx << 10) / dist);
        int ny = (int) (((long) dy << 10) / dist);

        // Lever arms from each body's position to its anchor.
        int rAx = a.x - first.getPosition().x;
        int rAy = a.y - first.getPosition().y;
        int rBx = b.x - second.getPosition().x;
        int rBy = b.y - second.getPosition().y;

        // Anchor velocities, motion plus turn rate crossed with the arm.
        int turnA = first.getTurnRate();
        int turnB = second.getTurnRate();
        // Relative velocity is B's anchor minus A's; the perpendicular of the arm is (-ry, rx),
        // and turn rates carry a 2^20 scale, hence the shift.
        long velX = second.getMotion().x + ((long) -rBy * turnB >> 20) - first.getMotion().x - ((long) -rAy * turnA >> 20);
        long velY = second.getMotion().y + ((long) rBx * turnB >> 20) - first.getMotion().y - ((long) rAx * turnA >> 20);

        // Separating speed along the rope plus a tenth of the stretch (as Joint's 102 / 1024).
        long err = (velX * nx + velY * ny >> 10) + ((long) (dist - length) * 102 >> 10);
        // A nonpositive err means the anchors are already closing fast enough, so the rope never
        // pushes.
        if (err <= 0) {
            return;
        }

        int wA = first.getInvMass();
        int wB = second.getInvMass();
        int dA = first.getInvInertia();
        int dB = second.getInvInertia();
        // Static ends report zero inverse mass and inertia, so two static ends leave massTerm at
        // 0, and the return below avoids dividing by it.
        long massTerm = wA + wB >> 10;
        if (dA > 0) {
            int crossA = (int) ((long) rAx * ny - (long) rAy * nx >> 10);
            massTerm += ((long) crossA * crossA >> 10) * dA >> 20;
        }
        if (dB > 0) {
            int crossB = (int) ((long) rBx * ny - (long) rBy * nx >> 10);
            massTerm += ((long) crossB * crossB >> 10) * dB >> 20;
        }
        if (massTerm == 0) {
            return;
        }

        // Impulse pulling A toward B; B takes the opposite.
        long impulse = (err << 20) / massTerm;
        int jx = (int) (nx * impulse >> 10);
        int jy = (int) (ny * impulse >> 10);

        // Only ends with positive inverse mass are cast to Mover; StaticBody reports 0, so it is
        // never cast.
        if (wA > 0) {
            pull((Mover) first, jx, jy, rAx, rAy);
        }
        if (wB > 0) {
            pull((Mover) second, -jx, -jy, rBx, rBy);
        }
    }

    // Adds impulse (jx, jy) at arm (rx, ry) to the mover's motion and turn rate, waking it if stopped.
    private static void pull(Mover mover, int jx, int jy, int rx, int ry) {
        int invMass = mover.getInvMass();
        Vec2 motion = mover.getMotion();
        // For invMass 2^20, jx 314368 adds 314368 >> 10 = 307 to motion.x.
        motion.x += (int) ((long) jx * invMass >> 30);
        motion.y += (int) ((long) jy * invMass >> 30);
        int invInertia = mover.getInvInertia();
        if (invInertia > 0) {
            // The turn change is the 2D cross product r × j, scaled down by 2^10 and then by 2^20
            // after multiplying by inertia.
            mover.setTurnRate(mover.getTurnRate() + (int) ((((long) rx * jy - (long) ry * jx) >> 10) * invInertia >> 20));
        }
        // Motion and turn rate are already updated when a stopped mover is reset.
        if (mover.isStopped()) {
            mover.resetState();
        }
    }
}
