/*
 * Builds and drives one figure. The constructor makes 15 BodyParts in BodyPart.loadOrder, joins
 * them with the 13 joints that BodyPart.createLink gives, and adds those joints to the physics
 * world. In state 1, update() steps the keyframe playback set up by startPlayback, blending two
 * keyframes and a timeline offset through applyPose, then leaves playback for state 4 or another
 * pose. In state 4 the physics moves the parts, while update() counts spins and tick() handles the
 * breakable head joint and the milestones. score() combines those counters with impactPoints and
 * pickupPoints.
 */
package unnamed;

import com.mellenia.android.crash_test_dummies_lp.MainPanel;

/**
 * Ragdoll of 15 part slots joined by 13 joints, all hanging off root part 6. It plays keyframe
 * animations in state 1 and runs free physics in state 4.
 */
public class Ragdoll {

    /**
     * Owning level, which supplies physicsWorld, goalEntity, tether, banners and particles.
     */
    private Level world;
    public BodyPart[] parts;	// child body parts
    public Joint[] joints;	// joints connecting parts
    public byte state;		// master animation state of the Dummy

    /**
     * Box {minX, minY, maxX, maxY} over every part except 8, updated only when computeBounds runs.
     */
    private int[] bounds;

    /**
     * tick() adds one per call. Entering state 4, and most state-4 part contacts, set it back to
     * 0, and the time milestone fires once it passes 166.
     */
    public int ticks;		// how long this instance has been "alive"

    /**
     * Root heading seen by the last state-4 update, the base for the next spin delta.
     */
    public int lastAngle;

    private final int rootPart = 6;		// the root-most part of the Dummy skeleton

    private Vec2 restPosition;				// initial starting position

    /**
     * Event counters; each one adds 25 percentage points in score().
     */
    public int spinCount;
    public int impactCount;
    public int tumbleCount;

    /**
     * Each goes from 0 to 1 at most once, in tick().
     */
    public int distanceMilestone;
    public int timeMilestone;

    /**
     * Set by BodyPart on the first damaging hit against anything other than the hero or a layer-4
     * entity; after that, head hits no longer add to impactCount.
     */
    public boolean launched;
    /**
     * Root turn gathered since the last counted spin; a full turn either way is taken off when it
     * is reached.
     */
    public int rotation;
    public int impactPoints;
    public int pickupPoints;
    /**
     * Set only by updatePenalty.
     */
    public int gustPenalty;
    /**
     * Static and shared by every instance. BodyPart reads it to skip kind 33 collisions and to
     * leave ticks alone on contacts with kinds 35 and 36.
     */
    public static boolean paused;
    /**
     * Set by BodyPart when a part other than 8 touches kind 40.
     */
    public boolean done = false;

    public static int[][][][] keyframes;	// keyframe data for each Dummy animation
    /**
     * Keyframe set being played, 0 to 3, an index into keyframes and loopingSets.
     */
    public byte playMode;
    /**
     * Index of the keyframe that playback is heading toward.
     */
    private int keyIndex;
    private int prevKeyIndex;		// index of the "most recent" keyframe
    private int frameCounter;	// progress within current animation
    /**
     * Rows of {frame, x offset, y offset}, read in pairs around segmentIndex.
     */
    private int[][] timeline;
    /**
     * Row that update() is heading toward; the current span runs from row segmentIndex - 1 to this
     * one.
     */
    private int segmentIndex;
    private Vec2 anchor;

    /**
     * Shared temporary for applyPose and tick(). It is a separate object from
     * BodyPart.scratchPoint, so offsetFromRoot can write into it.
     */
    public static Vec2 scratchPoint;

    /**
     * Whether each keyframe set loops, indexed like keyframes.
     */
    public static boolean[] loopingSets;
    /**
     * Points for pickup kinds 37, 38 and 39, indexed by kind - 37.
     */
    public static int[] pickupValues;

    static {
        // Registers the class through MainPanel.addClassToInit, then fills the statics right away.
        MainPanel.addClassToInit(Ragdoll.class);
        Ragdoll._initStatic();
    }

    // ================
    // STATIC FUNCTIONS
    // ================

    // initializes the static members of this class
    public static final void _initStatic() {
        Ragdoll.pickupValues = new int[] { 10000, 20000, 50000 };
        Ragdoll.scratchPoint = new Vec2();
    }

    // builds a keyframe entry from a child part position and its parent position
    // x - child Dummy part x position
    // y - child Dummy part y position
    // px - parent Dummy part x position
    // py - parent Dummy part y position
    // side - value added to the first entry
    public static final int[] makeKeyframe(int x, int y, int px, int py, int side) {
        // The shift and divide give the child-to-parent length in thousandths. A length of 2500
        // becomes 2560000/1024000 = 2, plus side. Lengths of 2097152 or more overflow the int
        // shift.
        return new int[] { (AngleMath.length(x - px, y - py) << 10) / 1024000 + side, x, y };
    }

    // loads in keyframe data for this class
    public static void loadKeyframes() {
        // Must run before startPlayback or update(), which index both arrays by set number.
        Ragdoll.loopingSets = new boolean[] { true, false, true, false };
        // Set 0 loops over 60 frames and set 2 over 40; sets 1 and 3 play once.
        Ragdoll.keyframes = new int[4][][][];

        // Each keyframe is an array of rows. Row 0 holds its frame time, row p+1 holds part p's
        // angle, and row 7 (root part 6) also holds the root x and y offsets. In looping sets, a
        // last entry with only a time marks the loop length, here 60 frames.
        Ragdoll.keyframes[0] = new int[][][] {
                { { 0 }, { 312327 }, { -116357 }, { -166211 }, { 334580 }, { -670631 }, { 304967 }, { 18981, -6, 3123 }, { -50209 }, { 20919 }, { 367266 }, { -581992 }, { 165797 }, { 6595882 }, { 90704 }, { 258084 } },
                { { 10 }, { 920911 }, { -376743 }, { -400324 }, { -413469 }, { 269780 }, { 134520 }, { 18979, 132, 849 }, { -50209 }, { 20919 }, { 980537 }, { -944694 }, { -355126 }, { 6259380 }, { -52936 }, { 738237 } },
                { { 20 }, { 1113384 }, { -376743 }, { -400324 }, { -375306 }, { -374225 }, { 254443 }, { 18971, 80, 1023 }, { -136309 }, { 20919 }, { 280391 }, { -15183 }, { -290300 }, { 5900056 }, { -52936 }, { 738237 } },
                { { 30 }, { 312327 }, { -116357 }, { -166211 }, { 334599 }, { -670631 }, { 304967 }, { 18972, -21, 278 }, { -50209 }, { 20919 }, { 367266 }, { -581992 }, { 165797 }, { 6595882 }, { 90704 }, { 258084 } },
                { { 40 }, { -306964 }, { -197957 }, { -166211 }, { 984069 }, { -1246624 }, { -53386 }, { 18977, 121, 200 }, { -11798 }, { 20919 }, { -400942 }, { 169896 }, { 182117 }, { 6994864 }, { 165546 }, { 258084 } },
                { { 50 }, { -496619 }, { -203058 }, { 174167 }, { 286760 }, { 40792 }, { -321754 }, { 18967, 79, 2044 }, { -50209 }, { 20919 }, { -293076 }, { -435169 }, { 250472 }, { 7297675 }, { -58586 }, { 2529 } },
                { { 60 } } };

        Ragdoll.loopingSets[1] = false;
        // With a single keyframe, a playback of set 1 ends on its first update, because keyIndex
        // passes the array length at frame 1.
        Ragdoll.keyframes[1] = new int[][][] {
                { { 0 }, { 1123194 }, { -14402 }, { 192553 }, { 1397379 }, { 209277 }, { -200919 }, { 176279, 2129, -27 }, { -106375 }, { -50615 }, { 1413191 }, { 195327 }, { -464697 }, { 853984 }, { 301298 }, { 112457 } },
                };

        Ragdoll.loopingSets[2] = true;
        Ragdoll.keyframes[2] = new int[][][] {
                { { 0 }, { -223621 }, { -236962 }, { 569719 }, { -597494 }, { 152548 }, { 87190 }, { 345673, 410, 2624 }, { -414214 }, { 281063 }, { -354730 }, { -97040 }, { 65164 }, { -325998 }, { 75757 }, { -14944 } },
                { { 10 }, { -147836 }, { -236962 }, { 396735 }, { -568643 }, { 216512 }, { 70154 }, { 269894, 1135, 1924 }, { -336118 }, { 228001 }, { -388483 }, { 85188 }, { -7532 }, { -250213 }, { 75757 }, { -14944 } },
                { { 20 }, { -38121 }, { -236962 }, { 354728 }, { -566728 }, { 410388 }, { -15940 }, { 160197, 1171, 1251 }, { -226407 }, { 264652 }, { -449312 }, { 391519 }, { -143337 }, { -140498 }, { 75757 }, { -14944 } },
                { { 30 }, { -147836 }, { -236962 }, { 396735 }, { -568643 }, { 216512 }, { 70154 }, { 269894, 1402, 1928 }, { -336118 }, { 204874 }, { -388483 }, { 85188 }, { -7532 }, { -250213 }, { 75757 }, { -14944 } },
                { { 40 } }
        };

        Ragdoll.loopingSets[3] = false;
        Ragdoll.keyframes[3] = new int[][][] {
                { { 0 }, { -223621 }, { -236962 }, { 354728 }, { -752210 }, { 410388 }, { -15940 }, { 345679, -1166, 2448 }, { -414214 }, { 223539 }, { -634794 }, { 391519 }, { -143337 }, { -325998 }, { 75757 }, { -14944 } },
                { { 10 }, { -309472 }, { -246528 }, { 354728 }, { -847627 }, { 410388 }, { -15940 }, { 441096, -251, 3286 }, { -509634 }, { 223539 }, { -730211 }, { 391519 }, { -143337 }, { -95147 }, { 288776 }, { 483387 } },
                { { 20 }, { -309472 }, { -246528 }, { 354728 }, { -847627 }, { 410388 }, { -15940 }, { 441096, 91, 3292 }, { -631652 }, { 345556 }, { -730211 }, { 391519 }, { -143337 }, { 699468 }, { 596315 }, { 1118331 } },
                { { 30 }, { -309472 }, { -246528 }, { 354728 }, { -847627 }, { 410388 }, { -15940 }, { 441096, 94, 3292 }, { -801145 }, { 515050 }, { -730211 }, { 391519 }, { -143337 }, { 1454791 }, { 931747 }, { 624435 } },
                { { 40 }, { -309472 }, { -246528 }, { 354728 }, { -847627 }, { 410388 }, { -15940 }, { 441096, 265, 3295 }, { -756983 }, { 470887 }, { -730211 }, { 391519 }, { -143337 }, { 1021348 }, { 1365190 }, { 920319 } },
                { { 50 }, { -309472 }, { -246528 }, { 354728 }, { -847627 }, { 410388 }, { -15940 }, { 441096, 262, 3295 }, { -801145 }, { 515050 }, { -730211 }, { 391519 }, { -143337 }, { 1454791 }, { 931747 }, { 624435 } },
                { { 60 }, { -309472 }, { -246528 }, { 354728 }, { -847627 }, { 410388 }, { -15940 }, { 441096, 262, 3295 }, { -756983 }, { 470887 }, { -730211 }, { 391519 }, { -143337 }, { 1021348 }, { 1365190 }, { 864787 } },
                { { 70 }, { -309472 }, { -246528 }, { 354728 }, { -847627 }, { 410388 }, { -15940 }, { 441096, 262, 3295 }, { -801145 }, { 515050 }, { -730211 }, { 391519 }, { -143337 }, { 1454791 }, { 931747 }, { 879829 } },
                { { 80 }, { -309472 }, { -246528 }, { 354728 }, { -847627 }, { 410388 }, { -15940 }, { 441096, 265, 3295 }, { -756983 }, { 470887 }, { -730211 }, { 391519 }, { -143337 }, { 1021348 }, { 1365190 }, { 842226 } },
                { { 90 }, { -309472 }, { -246528 }, { 354728 }, { -847627 }, { 410388 }, { -15940 }, { 441096, 265, 3295 }, { -631652 }, { 345556 }, { -730211 }, { 391519 }, { -143337 }, { 699468 }, { 596315 }, { 509980 } },
                { { 100 }, { -309472 }, { -246528 }, { 354728 }, { -847627 }, { 410388 }, { -15940 }, { 441096, 94, 3292 }, { -509634 }, { 223539 }, { -730211 }, { 391519 }, { -143337 }, { -95147 }, { 288776 }, { 483387 } }
        };
    }

    // ==============
    // INSTANCE FUNCS
    // ==============

    // constructs a new Dummy instance with the specified parameters
    // world - parent world instance
    // position - starting position
    public Ragdoll(Level world, Vec2 position) {
        this.world = world;
        // State 0 is the starting state; setState treats 0 and 1 alike when leaving for 4 or 5.
        this.state = 0;
        // Slots not listed in BodyPart.loadOrder stay null, which is why loops over parts check for
        // null.
        this.parts = new BodyPart[15];

        for (int i = 0; i < BodyPart.loadOrder.length; i++) {
            byte partIndex = BodyPart.loadOrder[i];
            // Each part is placed from position by offsetFromRoot, which needs its ancestors
            // already built; loadOrder lists every parent before its children.
            this.parts[partIndex] = new BodyPart(this.world, this, partIndex, position);
            this.parts[partIndex].markIdle();
        }
        // Thirteen slots: one for each part except root 6 and part 8.
        this.joints = new Joint[13];
        // Chains run from root 6: 0-1-2, 3-4-5, 12-13-14, 9-10-11, and 7 alone. Part 8 gets no
        // joint.
        this.joints[0] = BodyPart.createLink(this.parts[1], this.parts[2]);
        this.joints[1] = BodyPart.createLink(this.parts[0], this.parts[1]);
        this.joints[2] = BodyPart.createLink(this.parts[6], this.parts[0]);
        this.joints[3] = BodyPart.createLink(this.parts[4], this.parts[5]);
        this.joints[4] = BodyPart.createLink(this.parts[3], this.parts[4]);
        this.joints[5] = BodyPart.createLink(this.parts[6], this.parts[3]);
        this.joints[6] = BodyPart.createLink(this.parts[13], this.parts[14]);
        this.joints[7] = BodyPart.createLink(this.parts[12], this.parts[13]);
        this.joints[8] = BodyPart.createLink(this.parts[6], this.parts[12]);
        this.joints[9] = BodyPart.createLink(this.parts[6], this.parts[7]); // link that can break off in tick()
        this.joints[10] = BodyPart.createLink(this.parts[10], this.parts[11]);
        this.joints[11] = BodyPart.createLink(this.parts[9], this.parts[10]);
        this.joints[12] = BodyPart.createLink(this.parts[6], this.parts[9]);

        // Every pair above is one that createLink handles, so none of the 13 joints is null at
        // this point.
        for (int i = 0; i < this.joints.length; i++) {
            this.world.physicsWorld.addConstraint(this.joints[i]);
        }

        // compute the avatar bounding box
        this.bounds = new int[4];
        // bounds must be allocated before this call, which writes into it.
        this.computeBounds();

        this.ticks = 0;
        // Seeding with the current root heading makes the first spin delta in update() zero.
        this.lastAngle = this.parts[this.rootPart].getHeading();
        // Start position read by updatePenalty, releaseRoot and the distance milestone in tick().
        this.restPosition = new Vec2(this.parts[this.rootPart].getPosition());

        this.spinCount = 0;
        this.impactCount = 0;
        this.tumbleCount = 0;

        this.distanceMilestone = 0;
        this.timeMilestone = 0;
        this.launched = false;

        this.impactPoints = 0;
        this.pickupPoints = 0;

        this.gustPenalty = 0;
    }

    // returns the player score for this Dummy
    public final int score() {
        // Base 100 plus 25 per counted event, applied as a percentage of impactPoints plus pickupPoints.
        // Example: 2 spins and 1 impact give 175; impactPoints 300 and pickupPoints 100 then give
        // 400*175/100 = 700.
        int score = 100;
        // Each counter adds 25. A figure that spun 4 times and hit both milestones has 100 + 150 =
        // 250 percent.
        score += this.spinCount*25;
        score += this.distanceMilestone*25;
        score += this.timeMilestone*25;
        score += this.impactCount*25;
        score += this.tumbleCount*25;

        // Integer division rounds down: 10 points at 175 percent give 1750 / 100 = 17.
        score = ((this.impactPoints + this.pickupPoints)*score) / 100;


        return score;
    }

    // sets the state flag of the Dummy, perhaps performing some extra initialization code
    // state - new state of the Dummy
    public final void setState(byte state) {
        // These checks read the old state, since the new one is stored only at the end. Leaving
        // state 0 or 1 for 4 or 5 resets and kills every part.
        if ((this.state == 0 || this.state == 1) && (state == 4 || state == 5)) {
            for (int i = 0; i < this.parts.length; i++) {
                if (this.parts[i] != null) {
                    this.parts[i].resetState();
                    this.parts[i].kill();
                }
            }
        }

        // Entering 4 from 0, 1 or 5 also releases part 8 from the head, restarts ticks for the time
        // milestone and starts play. Setting 4 while already in 4 does neither.
        if ((this.state == 0 || this.state == 1 || this.state == 5) && state == 4) {
            // Part 8 is released only on this entry; until then, alignToHead keeps it on the head.
            if (this.parts[8] != null) {
                this.parts[8].releaseFromHead();
            }
            // Restarting ticks here makes the time milestone count from the moment free physics
            // begins.
            this.ticks = 0;
            // world.startPlay runs once for each entry into state 4.
            world.startPlay();
        }

        this.state = state;
    }

    // applies a part of an animation to the avatar, given two keyframes and an interpolation time
    // i - start keyframe index
    // j - end keyframe index
    // time - interpolation time
    // x - x position to offset avatar
    // y - y position to offset avatar
    // rotation - heading (angle from x+ axis) of the avatar
    // keepMotion - whether the parts get the velocity of the move instead of being stopped
    public final void applyPose(byte type, int i, int j, int time, int x, int y, int rotation, boolean keepMotion) {
        // time is 10-bit fixed point: 0 gives keyframe i and 1024 gives keyframe j. Both must be
        // full poses, not a time-only end marker.
        int[][] kfStart = keyframes[type][i];
        // Example: set 0 from key 1 to key 2 at time 512 puts the root x offset at (132*512 +
        // 80*512)>>10 = 106.
        int[][] kfEnd = keyframes[type][j];

        // Products go through long because stored values reach about 7 million, and times 1024
        // that exceeds int. Example: 100 to 500 at time 256 gives (100*768 + 500*256)>>10 = 200.
        int lerpX = (int)(((long)kfStart[7][1]*(1024 - time) + (long)kfEnd[7][1]*time)>>10) + x;
        int lerpY = (int)(((long)kfStart[7][2]*(1024 - time) + (long)kfEnd[7][2]*time)>>10) + y;
        // scratchPoint is shared with tick(), so target is only valid inside one loop pass.
        Vec2 target = Ragdoll.scratchPoint;

        // Parts go in loadOrder so a part's parent, read through parentIndexes, already has this
        // frame's heading when its child adds it.
        for (int d = 0; d < BodyPart.loadOrder.length; d++) {
            byte part = BodyPart.loadOrder[d];
            BodyPart partInst = this.parts[part];
            // -1 only for part 6, which loadOrder puts first.
            byte linkIndex = BodyPart.parentIndexes[part];

            int lerpAngle;
            // -1 marks a part with no parent; its angle is relative to rotation instead.
            if (linkIndex != -1) {
                // Row part + 1 holds the part's angle; for part 6 that is row 7, whose extra root
                // x and y fields were read above.
                lerpAngle = (int)(((long)kfStart[part + 1][0]*(1024 - time) + (long)kfEnd[part + 1][0]*time)>>10);

                // Keyframe angles count as already flipped, like the loaded geometry, so while
                // unflipped they are negated to match setFlipped's mirroring.
                if (!BodyPart.isFlipped()) { lerpAngle = -lerpAngle; }

                // Parent headings are already set for this frame, so angles add up along each
                // chain: part 5 ends with the root angle plus the angles of parts 3, 4 and 5.
                lerpAngle += this.parts[linkIndex].getHeading();
            }
            else {
                lerpAngle = (int)(((long)kfStart[part + 1][0]*(1024 - time) + (long)kfEnd[part + 1][0]*time)>>10);

                if (!BodyPart.isFlipped()) { lerpAngle = -lerpAngle; }

                lerpAngle += rotation;
            }

            partInst.setHeading(lerpAngle);

            // offsetFromRoot fills target from the headings just set and works on
            // BodyPart.scratchPoint, so it does not overwrite target.
            partInst.offsetFromRoot(target);
            // Moves the root-relative offset to the blended root position.
            target.translate(lerpX, lerpY);

            partInst.assignPosition(target);

            if (keepMotion) {
                // This must run before lastPosition is overwritten below, since the motion is the step
                // from the old position to the new one.
                partInst.getMotion().set(target.x - partInst.lastPosition.x, target.y - partInst.lastPosition.y);
                // Turn rate is always 0 here; only the change in position counts as motion.
                partInst.setTurnRate(0);
            }
            else {
                partInst.getMotion().set(0, 0);
                partInst.setTurnRate(0);
            }

            // Kept for the motion computed by the next applyPose call.
            partInst.lastPosition.set(target);
            partInst.publish();
            partInst.snapTarget();
        }
    }

    // begins an animation using the given timeline
    // type - index of the keyframe set to use
    public final void startPlayback(byte type, int[][] timeline) {
        // timeline rows are {frame, x offset, y offset}. The first row's frame must be 0 or 1,
        // because update() reads the row before segmentIndex and only advances it once
        // frameCounter reaches that frame.
        this.playMode = type;
        // The array is kept, not copied, so changing it during playback changes the motion.
        this.timeline = timeline;
        this.frameCounter = 0;

        // Timeline offsets are added to this anchor, taken from the root when playback starts.
        this.anchor = new Vec2(this.parts[this.rootPart].getPosition());
        this.segmentIndex = 0;
        this.keyIndex = 0;
        this.prevKeyIndex = 0;

        // Seeding lastPosition with the current position makes the first keepMotion step in
        // applyPose a one-frame move, not a jump from old data.
        for (int i = 0; i < this.parts.length; i++) {
            if (this.parts[i] != null) {
                this.parts[i].lastPosition.set(this.parts[i].getPosition());
            }
        }
        // State 1 hands the parts to keyframe playback in update().
        this.setState((byte) 1);
    }

    // draws the avatar, if they're visible
    public final void draw(GraphicsContext g) {
        // All 15 slots are checked, null ones skipped, and part 8 is drawn like any other part.
        for (int i = 0; i < this.parts.length; i++) {
            if (this.parts[i] != null) {
                // Parts outside the camera bounds are skipped.
                if (AngleMath.overlaps(Level.cameraBounds, this.parts[i].getBounds())) {
                    this.parts[i].draw(g);
                }
            }
        }
    }

    // determines if this Dummy instance is linked to the given joint
    // joint - joint to test
    public final boolean hasJoint(Joint joint) {
        boolean contains = false;

        // Joint 9 is null once broken and never matches a non-null joint.
        for (int i = 0; i < this.joints.length && !contains; i++) {
            // Compares references, so only the same Joint object matches.
            if (this.joints[i] == joint) {
                contains = true;
            }
        }
        return contains;
    }

    // computes the gust penalty from the root part's distance to the start position,
    // or to the goal entity if there is one
    public final void updatePenalty() {
        if (world.goalEntity == null) {
            // Grows with distance from the start: 98304 units give (100*98304)>>15 = 300.
            this.gustPenalty = (100 * this.restPosition.minus(this.getRootPosition()).length()) >> 15;
        }
        else {
            int distance = world.goalEntity.getPosition().minus(this.getRootPosition()).length();
            // Shrinks as the root nears the goal entity: 32768 units give 5000 - 1000 = 4000. It
            // clamps to 0 from 163840 units on.
            this.gustPenalty = 5000 - ((1000 * distance) >> 15);
            this.gustPenalty = Math.max(0, this.gustPenalty);
        }
    }

    // resets the Dummy to play the given reset (posing) keyframe
    // resetType - index of reset keyframe set
    public final void resetPose(byte resetType) {
        // One timeline segment with zero offset whose end frame is never reached. The root stays
        // at the anchor, and only running out of keyframes ends playback.
        this.startPlayback(resetType, new int[][] { new int[] { 0, 0, 0 }, new int[] { Integer.MAX_VALUE, 0, 0 } });
    }

    // returns the root Dummy part world position
    public final Vec2 getRootPosition() { return this.parts[this.rootPart].getPosition(); }

    // updates the Dummy avatar for one tick of simulation
    public final void tick() {
        // prepare parts for physics update
        for (int i = 0; i < this.parts.length; i++) {
            // Cooldowns fall once per tick for every part, whatever the state.
            if (this.parts[i] != null) {
                this.parts[i].tickCooldown();
            }
        }

        // The head joint can break only while Level.cheatActive is set and world.tether is null.
        if (Level.cheatActive && world.tether == null) {
            Joint joint = this.joints[9];
            if (joint != null) {
                // The vector between the joint's two world anchors.
                Ragdoll.scratchPoint.set(joint.computeAnchorA());
                Ragdoll.scratchPoint.subtract(joint.computeAnchorB());

                // Squared anchor separation is compared with 10240 squared, avoiding a square
                // root; past that the link breaks.
                if (Ragdoll.scratchPoint.lengthSquared() >= 104857600L) {
                    // The joint is removed from the world before the slot is cleared, so the
                    // physics no longer applies it.
                    world.physicsWorld.removeConstraint(joint);
                    // It stays null for the rest of this instance's life, which is why joint 9 is
                    // checked for null above.
                    this.joints[9] = null;
                    // Layer 0 takes the head out of canCollide's body-part rule and out of
                    // acceptContact's scoring, since both need layer 1.
                    this.parts[7].layer = 0;

                    // create some popoff particles
                    Vec2 particleSpawn = joint.computeAnchorA();
                    Vec2 headVelocity = this.parts[7].getMotion();
                    // Particles move against the head's horizontal motion at a quarter of its
                    // speed.
                    world.spawnParticles(Level.toScreen(particleSpawn.x), Level.toScreen(particleSpawn.y), -headVelocity.x>>2, 0, (byte)3);
                }
            }
        }

        this.ticks++;

        // check distance and time milestones
        if (this.state == 4) {
            // Rest y minus current y, so the value grows as the root's y decreases from the start;
            // above 98304 it fires the milestone.
            int distance = (this.restPosition.y - this.parts[this.rootPart].getPosition().y);

            // Each milestone fires once, because the == 0 check fails after the increment.
            if (this.distanceMilestone == 0 && distance > 98304) {
                this.world.showBanner((byte)3);
                this.distanceMilestone++;
            }
            // ticks is reset on entering state 4 and on most contacts, so this needs more than 166
            // ticks since the last of those.
            if (this.timeMilestone == 0 && this.ticks > 166) {
                this.world.showBanner((byte)4);
                this.timeMilestone++;
            }
        }

        else if (this.state == 1 && !world.isRunning() && this.playMode == 2 && GameScreen.frameCount % (447/Level.frameStep) == 0) {
            // While idle in set 2 before play, every 447 / Level.frameStep frames, rounded down,
            // the root returns to its start and set 3 plays; with frameStep 3 that is every 149
            // frames.
            this.releaseRoot();
            this.resetPose((byte)3);
        }
    }

    // updates the Dummy avatar after the parts have moved
    public final void update() {

        for (int i = 0; i < this.parts.length; i++) {
            if (this.parts[i] != null) {
                // Runs in every state; in state 1, applyPose then places part 8 again together
                // with the other parts.
                this.parts[i].alignToHead();
            }
        }


        // advance keyframe playback
        if (this.state == 1) {
            byte type = this.playMode;
            // frameCounter starts at 0 in startPlayback, so the first update works on frame 1.
            this.frameCounter++;

            // find total animation length and index of the upcoming keyframe
            int modulus = Ragdoll.keyframes[type][Ragdoll.keyframes[type].length - 1][0][0];
            // modulus, the time of the last entry (60 for set 0), only matters for looping sets.
            int time;
            if (Ragdoll.loopingSets[type]) {
                time = this.frameCounter%modulus;
            }
            else {
                // A non-looping set uses the raw frame count, so it ends once keyIndex passes its
                // last key.
                time = this.frameCounter;
            }

            // keyIndex moves at most one key per frame, and prevKeyIndex trails it as the start of
            // the current span.
            if (time > Ragdoll.keyframes[type][this.keyIndex][0][0]) { this.prevKeyIndex = this.keyIndex++; }
            else if (Ragdoll.loopingSets[type] && time == modulus - 1) { this.keyIndex = 0; }
            // Example for set 0: time 51 moves keyIndex to 6, the {60} marker, which is blended as
            // key 0. Time 59 resets keyIndex to 0 with prevKeyIndex still 5, so at time 0 the
            // blend reaches 1024, and time 1 moves on toward key 1.
            int start = this.prevKeyIndex;
            int end = this.keyIndex;

            // The end marker holds no pose rows, so a looping set blends toward keyframe 0
            // instead.
            if (Ragdoll.loopingSets[type] && end == Ragdoll.keyframes[type].length - 1) {
                end = 0;
            }

            // update timeline key
            if (this.frameCounter >= this.timeline[this.segmentIndex][0]) {
                // Moves at most one row per frame.
                this.segmentIndex++;
            }

            // Playback stops when the timeline runs out, or when a non-looping set steps past its
            // last keyframe.
            if (!(this.segmentIndex >= this.timeline.length || (!Ragdoll.loopingSets[type] && this.keyIndex >= Ragdoll.keyframes[type].length))) {
                int[][] kfa = Ragdoll.keyframes[type][start];
                int[][] kfb = Ragdoll.keyframes[type][end];

                // calculate keyframe lerp time
                int a = kfa[0][0];
                // Example for set 0 from key 1 to key 2 at time 15: a = 10 and b = 20, so keyTime
                // is (5<<10)/10 = 512.
                int b = kfb[0][0];
                // The span wraps across the loop end. For set 0 from 50 to 0, b becomes 60, and
                // time 55 gives (5<<10)/10 = 512.
                if (end < start) {
                    if (time < a) { a -= modulus; }
                    else { b = modulus + b; }
                }

                int keyTime;
                // Equal times, as on the first frame when start and end are both 0, give 0 instead
                // of a division by zero.
                if (b != a) { keyTime = ((time - a)<<10)/(b - a); }
                else { keyTime = 0; }

                // calculate timeline lerp time
                int[] t0 = this.timeline[this.segmentIndex - 1];
                // With resetPose's timeline, t0 is {0, 0, 0} and t1 ends at Integer.MAX_VALUE, so
                // time stays 0 and both offsets stay 0.
                int[] t1 = this.timeline[this.segmentIndex];
                // Example: rows {0, 0, 0} and {20, 400, 0} at frame 5 give time 256 and an x
                // offset of 400*256>>10 = 100.
                if (t1[0] != t0[0]) { time = ((this.frameCounter - t0[0])<<10)/(t1[0] - t0[0]); }
                else { time = 0; }

                // These products are int, so timeline offsets must stay within about 2097152
                // either way.
                int absoluteX = (t0[1]*(1024 - time) + t1[1]*time)>>10;
                int absoluteY = (t0[2]*(1024 - time) + t1[2]*time)>>10;

                // keepMotion is true, so each part gets its one-frame move as motion.
                this.applyPose(type, start, end, keyTime, this.anchor.x + absoluteX, this.anchor.y + absoluteY, 0, true);

                for (int i = 0; i < this.parts.length; i++) {
                    if (this.parts[i] != null) {
                        this.parts[i].resetState();
                    }
                }
            }
            else if (type == 3) {
                // Set 3 ends by returning the root to its start and playing set 2.
                this.releaseRoot();
                this.resetPose((byte)2);
            }
            else {
                // Any other set ends in free physics.
                this.setState((byte)4);
            }
        }

        // update rotation and spin count
        if (this.state == 4) {
            int curAngle = this.parts[this.rootPart].getHeading();
            // angleDelta takes the short way, so the root must turn less than half a turn per
            // update for spins to be counted correctly.
            int delta = AngleMath.angleDelta(this.lastAngle, curAngle);
            // rotation keeps the sign of each turn, so back-and-forth turning cancels out instead
            // of adding up to a spin.
            this.rotation += delta;

            // Once rotation reaches AngleMath.TWO_PI either way, a spin is counted and that much is
            // removed, so the remainder carries into the next spin.
            if (this.rotation >= AngleMath.TWO_PI) {
                this.spinCount++;
                // Example: a rotation of 6600000 counts one spin and keeps 11603.
                this.rotation -= AngleMath.TWO_PI;
                this.world.showBanner((byte)0);
            }

            if (this.rotation <= -AngleMath.TWO_PI) {
                this.spinCount++;
                this.rotation += AngleMath.TWO_PI;
                this.world.showBanner((byte)0);
            }

            this.lastAngle = curAngle;
        }
    }

    // moves the root part back to "restPosition"
    public final void releaseRoot() {
        // Only the root moves; the other parts follow at the next applyPose. When resetPose
        // follows, startPlayback takes its anchor from this restored root position.
        this.parts[this.rootPart].assignPosition(this.restPosition);
        this.parts[this.rootPart].publish();
    }

    // calculates the bounding box of the Dummy avatar (pure axis-aligned bounds)
    public final void computeBounds() {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (int i = 0; i < this.parts.length; i++) {
            // Part 8 is left out of the box. With no parts counted, the bounds stay at the MAX/MIN
            // start values.
            if (this.parts[i] != null && i != 8) {
                int[] partBounds = this.parts[i].getBounds();
                if (partBounds[0] < minX) { minX = partBounds[0]; }
                if (partBounds[1] < minY) { minY = partBounds[1]; }
                if (partBounds[2] > maxX) { maxX = partBounds[2]; }
                if (partBounds[3] > maxY) { maxY = partBounds[3]; }
            }
        }

        // If no parts were counted, minX stays above maxX and the box is empty.
        this.bounds[0] = minX;
        this.bounds[1] = minY;
        this.bounds[2] = maxX;
        this.bounds[3] = maxY;
    }

    /**
     * Returns the live array, so callers see later computeBounds results and can change it.
     */
    public final int[] getBounds() { return this.bounds; }
}
