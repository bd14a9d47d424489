package unnamed;

/**
 * Point joint between two entities, with an optional limit on their heading difference. All joints
 * share the static scratch vectors and matrix, so solve() calls must not run concurrently.
 */
public final class Joint {
    // Shared scratch vectors used by the methods below.
    private static Vec2 tmpDelta = new Vec2();
    private static Vec2 tmpAnchorA = new Vec2();
    private static Vec2 tmpAnchorB = new Vec2();
    private static Vec2 tmpArmA = new Vec2();
    private static Vec2 tmpArmB = new Vec2();
    // Effective-mass matrix built in solve() and then inverted.
    private static Mat2 tmpMatrix = new Mat2((byte) 0);
    private static Vec2 tmpDrift = new Vec2();
    // Output of the effective-mass solve: the correction impulse vector.
    private static Vec2 tmpCorrection = new Vec2();

    // 0 = no angle limit; 1 = limited and within range, 2 = at the minimum, 3 = at the maximum.
    private byte mode = 0;
    // Angle limits, compared against the heading difference of the two entities.
    private int minAngle = 0;
    private int maxAngle = 0;
    // The two connected entities.
    public Entity first;
    public Entity second;
    // Local-space anchor offsets on each entity.
    private Vec2 offsetA;
    private Vec2 offsetB;

    public Joint(Entity first, Entity second, Vec2 offsetA, Vec2 offsetB) {
        this.first = first;
        this.second = second;
        this.offsetA = new Vec2(offsetA);
        this.offsetB = new Vec2(offsetB);
    }

    public Joint(Entity first, Entity second, Vec2 offsetA, Vec2 offsetB, int minAngle, int maxAngle) {
        this.first = first;
        this.second = second;
        this.offsetA = new Vec2(offsetA);
        this.offsetB = new Vec2(offsetB);
        this.mode = 1;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
    }

    // Transform the local anchor offset into world space and return it.
    // The returned vector is a static scratch — callers must not retain it.
    public final Vec2 computeAnchorA() {
        this.tmpAnchorA.set(this.offsetA);

        // Multiply the local offset by the rotation matrix, then add body position.
        tmpAnchorA.transform(this.first.getRotation());
        tmpAnchorA.add(this.first.getPosition());

        return this.tmpAnchorA;
    }

    /**
     * Has its own scratch vector, so results of computeAnchorA() and computeAnchorB() can be held
     * together. Each result is overwritten by the next call of the same method.
     */
    public final Vec2 computeAnchorB() {
        this.tmpAnchorB.set(this.offsetB);
        tmpAnchorB.transform(this.second.getRotation());
        tmpAnchorB.add(this.second.getPosition());
        return this.tmpAnchorB;
    }

    public final Vec2 getOffsetA() {
        return this.offsetA;
    }

    public final Vec2 getOffsetB() {
        return this.offsetB;
    }

    public final void solve() {
        // Inverse angular and linear factors of both bodies.
        int angularA = first.getInvInertia();
        int angularB = second.getInvInertia();
        int linearA  = first.getInvMass();
        int linearB  = second.getInvMass();

        this.tmpArmA.set(this.offsetA);
        // Rotate local anchor into world space

        this.tmpArmA.transform(this.first.getRotation());
        this.tmpArmB.set(this.offsetB);
        // Rotate local anchor into world space

        this.tmpArmB.transform(this.second.getRotation());

        // ── Build the effective mass matrix K (then invert it) ────────────────
        //
        // Linear terms: combined inverse mass of both bodies.
        int linearScale = linearA + linearB >> 10;

        // m[0][0]: X-X coupling
        // m[1][1]: Y-Y coupling
        // m[0][1]: cross terms (symmetric coupling)
        tmpMatrix.m[0][0] = linearScale;
        // linearScale is (linearA + linearB) >> 10, because + binds tighter than >>. Two factors
        // of 1048576 give 2048.
        tmpMatrix.m[0][1] = 0;
        tmpMatrix.m[1][0] = 0;
        tmpMatrix.m[1][1] = linearScale;

        // Angular contribution from body A's anchor offset.
        // Cross-sign for off-diagonal because of the perpendicular axis.
        tmpMatrix.m[0][0] += (int) assembleComponent(angularA, tmpArmA.y, tmpArmA.y);
        // Both off-diagonal terms add the same product, so the matrix stays symmetric.
        tmpMatrix.m[0][1] += -(int) ((assembleComponent(angularA, tmpArmA.x, tmpArmA.y)));
        tmpMatrix.m[1][0] += -(int) ((assembleComponent(angularA, tmpArmA.x, tmpArmA.y)));
        tmpMatrix.m[1][1] += (int) ((assembleComponent(angularA, tmpArmA.x, tmpArmA.x)));

        // Same angular contribution from body B's anchor.
        tmpMatrix.m[0][0] += (int) ((assembleComponent(angularB, tmpArmB.y, tmpArmB.y)));
        tmpMatrix.m[0][1] += -(int) ((assembleComponent(angularB, tmpArmB.x, tmpArmB.y)));
        tmpMatrix.m[1][0] += -(int) ((assembleComponent(angularB, tmpArmB.x, tmpArmB.y)));
        tmpMatrix.m[1][1] += (int) ((assembleComponent(angularB, tmpArmB.x, tmpArmB.x)));

        // Invert K so it can be applied as the impulse operator.
        this.tmpMatrix.invert();

        // ── Positional drift between the two world anchors ────────────────────
        this.tmpDrift.set(this.first.getPosition());
        this.tmpDrift.add(this.tmpArmA); // A anchor world position

        this.tmpDrift.subtract(this.second.getPosition());
        this.tmpDrift.subtract(this.tmpArmB); // B anchor world position

        // Integer division: 6553600 / 64000 is 102, not 102.4.
        this.tmpDrift.scale(6553600 / 64000);
        // Velocity of B's anchor from B's rotation: perpendicular of the lever arm times the turn rate.
        this.tmpCorrection.setPerpendicular(this.tmpArmB);

        this.tmpCorrection.scaleShift(this.second.getTurnRate(), 2);
        // Same for A's anchor, subtracted.
        this.tmpDelta.setPerpendicular(this.tmpArmA);

        this.tmpDelta.scaleShift(this.first.getTurnRate(), 2);
        this.tmpCorrection.subtract(this.tmpDelta);
        // Add linear velocities: B's motion minus A's motion.
        this.tmpCorrection.add(this.second.getMotion());

        this.tmpCorrection.subtract(this.first.getMotion());
        // Finally subtract the positional drift (tmpDrift), giving the full
        // constraint error before applying the inverse effective mass.
        this.tmpCorrection.subtract(this.tmpDrift);

        // Negate the error.
        this.tmpCorrection.x = -this.tmpCorrection.x;
        this.tmpCorrection.y = -this.tmpCorrection.y;
        // Apply the inverted effective mass.
        this.tmpCorrection.transform(this.tmpMatrix);

        // ── Apply impulse to body A ───────────────────────────────────────────
        // Body A receives the negative impulse.
        if (linearA > 0) {
            // The cast to Mover happens only when the inverse linear factor is positive, so any
            // other Entity subtype must report 0 from getInvMass().
            Mover mover = (Mover) this.first;

            this.tmpDelta.set(this.tmpCorrection);
            // Scale by A's inverse linear factor to get the velocity change.
            this.tmpDelta.scaleShift(linearA, 3);

            mover.getMotion().subtract(this.tmpDelta);

            if (angularA > 0) {
                // Angular change from the lever arm crossed with the impulse.
                int delta = (int) ((long) this.tmpArmA.cross(this.tmpCorrection) * angularA >> 20);
                mover.setTurnRate(mover.getTurnRate() - delta);
            }

            // Wake a body that had come to rest.
            if (mover.isStopped()) {
                // resetState() also discards the pending impulse and residual the body had
                // gathered.
                mover.resetState();
            }
        }

        // ── Apply impulse to body B ───────────────────────────────────────────
        // Body B receives the opposite impulse.
        if (linearB > 0) {
            Mover moverB = (Mover) this.second;

            this.tmpDelta.set(this.tmpCorrection);
            this.tmpDelta.scaleShift(linearB, 3);

            moverB.getMotion().add(this.tmpDelta);

            if (angularB > 0) {
                int delta = (int) ((long) angularB * this.tmpArmB.cross(this.tmpCorrection) >> 20);
                moverB.setTurnRate(delta + moverB.getTurnRate());
            }

            if (moverB.isStopped()) {
                moverB.resetState();
            }
        }

        // ── Angle-limit correction ────────────────────────────────────────────
        if (this.mode != 0) {
            // Measure current relative heading between the two bodies.
            int diff = AngleMath.angleDelta(this.first.getHeading(), this.second.getHeading());

            // The limit reads turn rates already changed by the linear impulse above. Limits are
            // inclusive and the minimum is checked first, so a difference that meets both tests
            // counts as the minimum.
            if (diff <= this.minAngle) {
                // At or below the lower limit.
                this.mode = 2;
            } else if (diff >= this.maxAngle) {
                // At or above the upper limit.
                this.mode = 3;
            } else {
                // Within range — no correction needed.
                this.mode = 1;
            }

            if (this.mode != 1) {
                // Angular impulse: drives relative angular velocity to zero at the limit.
                int correction = (int) (-((long) (this.second.getTurnRate() - this.first.getTurnRate()) << 20) / (angularA + angularB));

                if (this.mode == 2 && correction < 0) {
                    correction = 0; // Only non-negative impulses at the min limit
                } else if (this.mode == 3 && correction > 0) {
                    correction = 0; // Only non-positive impulses at the max limit
                }

                // Distribute equal and opposite angular impulse to each body.
                if (angularA > 0) {
                    Mover mover = (Mover) this.first;
                    mover.setTurnRate(this.first.getTurnRate() - (int) ((long) correction * angularA >> 20));
                }

                if (angularB > 0) {
                    Mover moverB = (Mover) this.second;
                    moverB.setTurnRate((int) ((long) angularB * correction >> 20) + this.second.getTurnRate());
                }
            }
        }
    }

    // Fixed-point product ((factor * d0) >> 20) * d1 >> 10.
    private static long assembleComponent(int factor, int d0, int d1) {
        // Example: factor 1048576 with d0 = d1 = 1024 gives 1048576 * 1024 >> 20 = 1024, then 1024
        // * 1024 >> 10 = 1024.
        return ((long) factor * d0 >> 20) * d1 >> 10;
    }
}
