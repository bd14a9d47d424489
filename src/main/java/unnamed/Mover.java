package unnamed;

public class Mover extends Entity {
    /**
     * Shared by every Mover. publish() copies the old bounds here because getBounds() returns the
     * array that updateBounds() overwrites. The data is valid only within one publish() call.
     */
    private static int[] boundsBuffer = new int[4];
    private static Vec2 tmpVec = new Vec2();

    private Vec2 motion;
    private Vec2 pending;

    private int heading;
    private int turnRate;
    /**
     * Sum of -(impulse · rotated offset) from applyImpulse(). step() turns it into a turnRate
     * change, and clearPending() zeroes it.
     */
    private long residual;

    private Mat2 rotation;

    private int mass;
    private int inertia;
    private int invMass;
    private int invInertia;

    /**
     * 0 and up counts consecutive slow steps, -1 is stopped and -2 is killed. Neither markIdle()
     * nor resetState() ever leaves -2.
     */
    private byte state;
    private boolean active;

    private Vec2 target;
    private int targetHeading;

    public int slot;

    private void clearPending() {
        pending.clear();
        residual = 0;
    }

    /**
     * mass = rate / 1024 and invMass = 2^40 / rate, so their product is about 2^30. For rate
     * 1048576 this gives mass 1024 and invMass 1048576. Rates below 1024 give mass 0 and report
     * error 1, but the fields are still written.
     */
    private void computeMass(long rate) {
        this.mass = (int) (rate >> 10);
        if (this.mass <= 0) {
            PhysicsWorld.reportError((byte) 1);
        }
        this.invMass = (int) (1099511627776L / rate);
        if (this.invMass <= 0) {
            PhysicsWorld.reportError((byte) 1);
        }
    }

    /**
     * Same fixed-point pair as computeMass(). When rate / 1024 is 0 the division is skipped and
     * invInertia stays 0; inertia is then 0, so step() leaves turnRate alone.
     */
    private void computeInertia(long rate) {
        this.inertia = (int) (rate >> 10);
        if (this.inertia < 0) {
            PhysicsWorld.reportError((byte) 2);
        }
        this.invInertia = inertia == 0 ? 0 : (int) (1099511627776L / rate);
        if (this.invInertia <= 0 && this.inertia != 0) {
            PhysicsWorld.reportError((byte) 2);
        }
    }

    @Override
    public final Mat2 getRotation() {
        return rotation;
    }

    public final boolean isStopped() {
        return state == -1;
    }

    public final void kill() {
        state = -2;
    }

    public final void markIdle() {
        if (state != -2) {
            state = -1;
        }
    }

    public final void resetState() {
        if (state != -2) {
            state = 0;
            clearPending();
        }
    }

    /**
     * The comparison uses the unwrapped angle, so an equivalent angle outside the wrapped range
     * still recomputes the rotation.
     */
    public final void setHeading(int angle) {
        if (heading != angle) {
            heading = AngleMath.wrap(angle);
            rotation.setAngle(heading);
        }
    }

    public final void init(PhysicsWorld world, Shape shape, int friction, int restitution, int density, boolean targeted) {
        super.attach(world, shape, friction, restitution);

        this.useVertices = true;
        this.pending = new Vec2();
        this.residual = 0;
        this.motion = new Vec2();
        this.turnRate = 0;
        this.rotation = new Mat2((byte) 0);

        // A density of 0 leaves mass at 0, which makes step() skip this body entirely.
        if (density == 0) {
            this.mass = 0;
            this.inertia = 0;
            this.invMass = 0;
            this.invInertia = 0;
        } else {
            if (getShape().getPoints().length == 1) {
                computeMass(density * 10);
            } else if (getShape().getPoints().length == 2) {
                computeMass((getShape().getLengthSum() * density) >> (10));
            } else {
                computeMass((getShape().getLengthSum() * density) >> (11));
            }

            // computeInertia() reads the mass set just above, so the mass must be computed first.
            if (getShape().getPoints().length == 1) {
                computeInertia(0);
            } else {
                computeInertia(((getShape().getWeightedSum() * this.mass) << (10)) / getShape().getLengthSum() / 6);
            }
        }

        this.state = 0;
        this.active = false;

        // Only targeted movers get a target; otherwise getFocus() and getTargetHeading() fall back
        // to position and heading. targetHeading holds Integer.MAX_VALUE until snapTarget()
        // replaces it.
        if (targeted) {
            this.target = new Vec2();
            this.targetHeading = Integer.MAX_VALUE;
        }
    }

    /**
     * Uses the shared tmpVec, so calls must not overlap. The impulse is added to pending unscaled,
     * unlike in addPending().
     */
    public final void applyImpulse(Vec2 impulse, Vec2 offset) {
        pending.add(impulse);
        tmpVec.set(offset);
        tmpVec.transform(rotation);
        residual -= impulse.dot(tmpVec);
    }

    public final void setTurnRate(int turnRate) {
        this.turnRate = turnRate;
    }

    /**
     * Scales by mass / 1024 before accumulating: delta.x 100 with mass 2048 adds 200.
     */
    public final void addPending(Vec2 delta) {
        pending.x += (long) delta.x * mass >> 10;
        pending.y += (long) delta.y * mass >> 10;
    }

    @Override
    public final void setPosition(Vec2 pos, int heading) {
        super.setPosition(pos, heading);
        this.heading = heading;
        rotation.setAngle(this.heading);
        // Registration comes before marking active. moveBy() and moveTo() report error 15 until
        // then, and again after deactivate().
        world.registerBody(this, true);
        active = true;
    }

    public final void moveBy(Vec2 delta) {
        if (!active) {
            PhysicsWorld.reportError((byte) 15);
        } else {
            getPosition().add(delta);
            publish();
        }
    }

    public final void moveTo(Vec2 pos) {
        if (!active) {
            PhysicsWorld.reportError((byte) 15);
        } else {
            getPosition().set(pos);
            publish();
        }
    }

    public final Vec2 getFocus() {
        return target == null ? getPosition() : target;
    }

    public final void deactivate() {
        this.active = false;
        world.addPendingBody(this);
    }

    public final int getTargetHeading() {
        return target == null ? heading : targetHeading;
    }

    // Snaps the target back to the current position or heading when it has drifted too far.
    public final void clampTarget() {
        if (target != null) {
            Vec2 pos = getPosition();
            int dx = target.x - pos.x;
            int dy = target.y - pos.y;

            // Position tolerance is 512 per axis; heading tolerance is 91505 either way.
            if (dx < -512 || dx > 512 || dy < -512 || dy > 512) {
                target.x = pos.x;
                target.y = pos.y;
            }
            int dAngle = targetHeading - heading;
            if (dAngle < -91505 || dAngle > 91505) {
                targetHeading = heading;
            }
        }
    }

    public final void snapTarget() {
        if (target != null) {
            Vec2 pos = getPosition();
            target.x = pos.x;
            target.y = pos.y;
            targetHeading = heading;
        }
    }

    // Recomputes the bounds and moves this body's slot in the world grid from the old box to the new one.
    public final void publish() {
        // The old box must be copied before updateBounds() overwrites the shared bounds array, or
        // moveBox() could not clear the cells the body used to cover. The grid is touched only
        // while the world state is 0.
        if (world.getState() == 0) {
            int[] bounds = getBounds();
            boundsBuffer[0] = bounds[0];
            boundsBuffer[1] = bounds[1];
            boundsBuffer[2] = bounds[2];
            boundsBuffer[3] = bounds[3];
        }

        updateBounds();

        if (world.getState() == 0) {
            world._dynamicGrid.moveBox(slot, boundsBuffer, getBounds());
        }
    }

    public final void step() {
        if (world == null) {
            PhysicsWorld.reportError((byte) 6);
        } else if (mass != 0) {
            // A limit of -1 disables sleeping. Stopped and killed bodies skip the counting below
            // but are still integrated.
            long sleepLimit = world.getLinearSleepLimit();

            // Count slow steps; after enough of them the body is marked as stopped.
            if (sleepLimit != -1 && state >= 0) {
                if (motion.lengthSquared() >= sleepLimit
                        || (turnRate < 0 ? -turnRate : turnRate) >= world.getAngularSleepLimit()) {
                    state = 0;
                } else {
                    state++;

                    // Once the count passes the sleep step count, the body stops and returns
                    // without moving; pending and residual are kept, not cleared.
                    if (state > world.getSleepSteps()) {
                        if (state != -2) {
                            state = -1;
                        }
                        return;
                    }
                }
            }

            // The position advances by the motion from before this step's impulses. Pending
            // impulses added below only take effect from the next step.
            int dx = motion.x;
            int dy = motion.y;
            // Heading advances with the old turn rate; the residual term below changes the rate
            // for the next step.
            heading = AngleMath.wrap(heading + turnRate);

            if (turnRate != 0) {
                rotation.setAngle(heading);
            }

            pending.scaleShift(invMass, 3);
            motion.add(pending);

            if (inertia > 0) {
                // residual * invInertia is brought down by 2^30.
                turnRate += (residual * invInertia) >> (10 + 20);
            }

            Vec2 pos = getPosition();
            pos.x = pos.x + dx;
            pos.y = pos.y + dy;
            publish();
            clearPending();
        }
    }

    @Override
    public final int getHeading() {
        return heading;
    }

    @Override
    public final int getTurnRate() {
        return turnRate;
    }

    @Override
    public final int getInvInertia() {
        return invInertia;
    }

    @Override
    public final int getInvMass() {
        return invMass;
    }

    @Override
    public final Vec2 getMotion() {
        return motion;
    }

    @Override
    public final int getMass() {
        return mass;
    }
}
