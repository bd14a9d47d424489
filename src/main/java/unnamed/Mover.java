package unnamed;

public class Mover extends Entity {
    /**
     * Shared by every Mover. publish() copies the old bounds here because getBounds() returns the
     * array that updateBounds() overwrites. The data is valid only within one publish() call.
     */
    private static int[] pointBuffer = new int[4];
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

    private int scale;
    private int drag;
    private int invScale;
    private int invDrag;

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
     * scale = rate / 1024 and invScale = 2^40 / rate, so their product is about 2^30. For rate
     * 1048576 this gives scale 1024 and invScale 1048576. Rates below 1024 give scale 0 and report
     * error 1, but the fields are still written.
     */
    private void setScaleRate(long rate) {
        this.scale = (int) (rate >> 10);
        if (this.scale <= 0) {
            PhysicsWorld.reportError((byte) 1);
        }
        this.invScale = (int) (1099511627776L / rate);
        if (this.invScale <= 0) {
            PhysicsWorld.reportError((byte) 1);
        }
    }

    /**
     * Same fixed-point pair as setScaleRate(). When rate / 1024 is 0 the division is skipped and
     * invDrag stays 0; drag is then 0, so step() leaves turnRate alone.
     */
    private void setDragRate(long rate) {
        this.drag = (int) (rate >> 10);
        if (this.drag < 0) {
            PhysicsWorld.reportError((byte) 2);
        }
        this.invDrag = drag == 0 ? 0 : (int) (1099511627776L / rate);
        if (this.invDrag <= 0 && this.drag != 0) {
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

    public final void init(PhysicsWorld world, Path2 shape, int x, int y, int rate, boolean targeted) {
        super.attach(world, shape, x, y);

        this.useVertices = true;
        this.pending = new Vec2();
        this.residual = 0;
        this.motion = new Vec2();
        this.turnRate = 0;
        this.rotation = new Mat2((byte) 0);

        // A rate of 0 leaves scale at 0, which makes step() skip this body entirely.
        if (rate == 0) {
            this.scale = 0;
            this.drag = 0;
            this.invScale = 0;
            this.invDrag = 0;
        } else {
            if (getShape().getPoints().length == 1) {
                setScaleRate(rate * 10);
            } else if (getShape().getPoints().length == 2) {
                setScaleRate((getShape().getLengthSum() * rate) >> (10));
            } else {
                setScaleRate((getShape().getLengthSum() * rate) >> (11));
            }

            // setDragRate() reads the scale set just above, so the scale must be computed first.
            int scaleValue = this.scale;
            if (getShape().getPoints().length == 1) {
                setDragRate(0);
            } else {
                setDragRate(((getShape().getWeightedSum() * scaleValue) << (10)) / getShape().getLengthSum() / 6);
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
     * Scales by scale / 1024 before accumulating: delta.x 100 with scale 2048 adds 200.
     */
    public final void addPending(Vec2 delta) {
        pending.x += (long) delta.x * scale >> 10;
        pending.y += (long) delta.y * scale >> 10;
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

    /**
     * This sets the absolute position, whatever the parameter name says.
     */
    public final void moveTo(Vec2 delta) {
        if (!active) {
            PhysicsWorld.reportError((byte) 15);
        } else {
            getPosition().set(delta);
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
            pointBuffer[0] = bounds[0];
            pointBuffer[1] = bounds[1];
            pointBuffer[2] = bounds[2];
            pointBuffer[3] = bounds[3];
        }

        updateBounds();

        if (world.getState() == 0) {
            world._dynamicGrid.moveBox(slot, pointBuffer, getBounds());
        }
    }

    public final void step() {
        if (world == null) {
            PhysicsWorld.reportError((byte) 6);
        } else if (scale != 0) {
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

                    // Once the count passes the solver iteration count, the body stops and returns
                    // without moving; pending and residual are kept, not cleared.
                    if (state > world.getSolverIterations()) {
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

            pending.scaleShift(invScale, 3);
            motion.add(pending);

            if (drag > 0) {
                // residual * invDrag is brought down by 2^30.
                turnRate += (residual * invDrag) >> (10 + 20);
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
    public final int getInvDrag() {
        return invDrag;
    }

    @Override
    public final int getInvScale() {
        return invScale;
    }

    @Override
    public final Vec2 getMotion() {
        return motion;
    }

    @Override
    public final int getScale() {
        return scale;
    }
}
