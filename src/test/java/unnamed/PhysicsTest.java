/*
 * Runs the fixed-point physics engine through whole scenarios and checks what comes out, not how
 * it gets there. Each test builds a fresh PhysicsWorld with world(). That helper must reset it,
 * add gravity, turn on double stepping and allocate its grids before any body is added. The test
 * then places Mover boxes, plus a tile floor, pins, Joints or Tethers as needed, steps a fixed
 * number of times and reads back motion, position, heading and turn rate. The collide, landing and
 * swing helpers return raw numbers so that one test can compare several runs of the same setup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The fixed-point physics as Level and BodyPart put it together: a world with gravity and double
 * constraint passes, a tile map of shared StaticBody tiles, Mover boxes, Joints and Tethers.
 * Units: 1024 per pixel, 32768 per tile, angles radians * 2^20.
 */
public class PhysicsTest {
    /**
     * Pi and two pi in these angle units, pi times 2^20 rounded. TWO_PI is what the wrap checks
     * below expect a full turn to remove.
     */
    private static final int PI = 3294199;
    private static final int TWO_PI = 6588397;
    /**
     * Gravity passed to addGravity. The free-fall loops expect it to add exactly 24 units of
     * downward speed per step.
     */
    private static final int GRAVITY = 25000;

    // As Level.startLevel and loadEntities: reset, gravity, double step, then the grids.
    private static PhysicsWorld world(int gravity) {
        PhysicsWorld world = new PhysicsWorld();
        world.reset();
        world.addGravity(new Vec2(0, gravity));
        world.setDoubleStep();
        // The grids cover 8 x 8 tiles: 8 << 15 = 262144 units each way. Every body here stays
        // inside that area, and landing asks for a wider one.
        world.allocate(8 << 15, 8 << 15);
        return world;
    }

    // A floor of Level's tile type 0 (square, top edge only) along the bottom row, as buildTileMap.
    private static void floor(PhysicsWorld world) {
        // Corners sit 16 either way of the tile centre, half the 32-pixel tile width.
        // orderClockwise puts them in clockwise order before Shape receives them.
        Vec2[] square = {new Vec2(-16, -16), new Vec2(16, -16), new Vec2(16, 16), new Vec2(-16, 16)};
        AngleMath.orderClockwise(square);
        StaticBody tile = new StaticBody();
        tile.layer = 3;
        tile.setBody(world, new Shape(square, false));
        // The map is indexed [x][y]. Only row 7 holds tile 0; every other cell is -1, which names
        // no entry of the one-tile array, so the floor top lies at y = 7 * 32768 = 229376.
        byte[][] map = new byte[8][8];
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                map[x][y] = (byte) (y == 7 ? 0 : -1);
            }
        }
        // One shared StaticBody serves every floor cell. The edge flags {true, false, false,
        // false} belong to tile type 0, with only its first edge switched on.
        world.setTileMap(map, new StaticBody[] {tile}, new boolean[][] {{true, false, false, false}}, new boolean[] {false});
    }

    // A box of w x h pixels with density 1024, like the body parts.
    private static Mover box(PhysicsWorld world, int w, int h, int friction, int restitution, int x, int y, int heading) {
        Mover mover = new Mover();
        // Friction and restitution use 1024 as one, which is why 512 gives restitution 0.5 in
        // collide. Every box has density 1024.
        mover.init(world, new Shape(AngleMath.boxShape(w, h), true), friction, restitution, 1024, false);
        mover.setPosition(new Vec2(x, y), heading);
        return mover;
    }

    // A fixed end like Level's backdrop: no shape, not registered.
    private static StaticBody pin(int x, int y) {
        StaticBody pin = new StaticBody();
        // With no world and no shape, the pin takes part in no collision. Only its position
        // matters, as a joint or tether end.
        pin.setBody(null, null);
        pin.assignPosition(new Vec2(x, y));
        return pin;
    }

    /**
     * Straight-line distance in world units, used for anchor gaps and rope length.
     */
    private static int distance(Vec2 a, Vec2 b) {
        return AngleMath.length(b.x - a.x, b.y - a.y);
    }

    @Test
    public void bodyFallsUnderGravityAndRestsOnTile() {
        PhysicsWorld world = world(GRAVITY);
        floor(world);
        // An 8 px box 5.5 tiles above the floor top (7 * 32768).
        Mover body = box(world, 8, 8, 1024, 0, 3 * 32768 + 16384, 32768 + 16384, 0);
        // Holds the previous step's vertical speed. The first 20 steps cover only 24 * (1 + ... +
        // 20) = 5040 units of the 176128-unit drop, so no contact can disturb the exact +24 per
        // step.
        int lastSpeed = 0;
        for (int i = 0; i < 20; i++) {
            world.step();
            assertEquals("free fall gains 24 units/step each step", lastSpeed + 24, body.getMotion().y);
            lastSpeed = body.getMotion().y;
        }
        // Up to 400 more steps for the zero-restitution landing to settle. The loop ends as soon
        // as the body reports it has stopped.
        for (int i = 0; i < 400 && !body.isStopped(); i++) {
            world.step();
        }
        assertTrue("comes to rest", body.isStopped());
        // The box's bottom is its centre plus 4096, half of 8 px. It must sit within 64 units of
        // the floor top, while x and heading must not drift at all.
        assertEquals("bottom on the tile top", 7 * 32768, body.getPosition().y + 4096, 64);
        assertEquals(3 * 32768 + 16384, body.getPosition().x);
        assertEquals(0, body.getHeading());
    }

    // Box a moves right at 2048 units/step (and vy) into box b at rest, turned 45 degrees so a's
    // face meets b's corner on the line through both centres. Returns {va.x, va.y, vb.x, vb.y}.
    private static int[] collide(int friction, int vy) {
        PhysicsWorld world = world(0);
        // Gap check: a's half width 4096 plus b's half diagonal of about 5793 is 9889. The 10700
        // spacing therefore leaves about 811 units to close, which a does within the first step at
        // 2048 per step.
        Mover a = box(world, 8, 8, friction, 512, 100000, 131072, 0);
        Mover b = box(world, 8, 8, friction, 512, 110700, 131072, PI / 4);
        a.getMotion().set(2048, vy);
        for (int i = 0; i < 5; i++) {
            world.step();
        }
        // After five steps the centres must be farther apart than at the start, so the bodies
        // really pushed apart.
        assertTrue("parted", b.getPosition().x - a.getPosition().x > 10700);
        return new int[] {a.getMotion().x, a.getMotion().y, b.getMotion().x, b.getMotion().y};
    }

    @Test
    public void collidingBodiesPartWithRestitutionAndFriction() {
        // Equal masses, restitution 0.5: a keeps (1 - e) / 2 of the speed and b takes (1 + e) / 2.
        int[] v = collide(0, 0);
        // Worked numbers with e = 512 / 1024 and a closing speed of 2048: a keeps 2048 * 0.25 =
        // 512 and b takes 2048 * 0.75 = 1536, each within 8 units.
        assertEquals(512, v[0], 8);
        assertEquals(1536, v[2], 8);
        assertEquals("separating at e times the closing speed", 1024, v[2] - v[0], 8);

        // Without friction the sideways speed passes the contact untouched.
        v = collide(0, 1024);
        assertEquals(1024, v[1]);
        assertEquals(0, v[3]);

        // With friction part of it goes to b, and the sideways momentum is kept.
        v = collide(1024, 1024);
        // Each call builds a new world, so the three runs share no state. The 64-unit margins keep
        // rounding alone from passing these checks.
        assertTrue("a slowed sideways: " + v[1], v[1] < 1024 - 64);
        assertTrue("b dragged along: " + v[3], v[3] > 64);
        assertEquals(1024, v[1] + v[3], 4);
    }

    // Box a (shape given, 8 px wide) falls at 2048 units/step onto the 8 px box b at rest just
    // below, dx to the right. Returns {a's turn rate, b's turn rate} after they part.
    private static int[] landing(Vec2[] shape, int x, int dx) {
        PhysicsWorld world = world(0);
        // Asks again for a grid, this time 80 tiles wide, so the second case at 64 tiles out still
        // lies inside it.
        world.allocate(80 << 15, 8 << 15);
        Mover a = new Mover();
        a.init(world, new Shape(shape, true), 0, 512, 1024, false);
        a.setPosition(new Vec2(x, 131072), 0);
        // b's centre is 8292 below a's, so b's top (8292 - 4096) lies 100 units under a's bottom
        // at +4096. Falling at 2048 per step, a touches b during the first step.
        Mover b = box(world, 8, 8, 0, 512, x + dx, 131072 + 8292, 0);
        a.getMotion().set(0, 2048);
        for (int i = 0; i < 5; i++) {
            world.step();
        }
        return new int[] {a.getTurnRate(), b.getTurnRate()};
    }

    @Test
    public void landingBodiesTurnAsTheirTouchingFacesSay() {
        // Faces overlapping by half: both contact ends are clipped onto the other face. The pair
        // is point-symmetric about the overlap, so both turn alike.
        int[] turns = landing(AngleMath.boxShape(8, 8), 100000, 4096);
        // The turn rate must be below -100000, and b's must equal a's exactly, as the symmetric
        // contact requires.
        assertTrue("turned: " + turns[0], turns[0] < -100000);
        assertEquals(turns[0], turns[1]);

        // 64 tiles out, a box with a vertex mid-face lands squarely: the face ends are the
        // contacts, and neither body turns.
        Vec2[] shape = {new Vec2(-4096, -4096), new Vec2(4096, -4096), new Vec2(4096, 4096), new Vec2(0, 4096),
                new Vec2(-4096, 4096)};
        // The extra vertex (0, 4096) lies midway along a's bottom edge, the edge that meets b. A
        // dx of 0 centres a over b.
        turns = landing(shape, 64 << 15, 0);
        assertEquals(0, turns[0], 16);
        assertEquals(0, turns[1], 16);
    }

    // A 8 x 16 px box hanging by its top-centre from a fixed pin, released at 50 degrees. Returns
    // {largest anchor gap, smallest heading difference reached}.
    private static int[] swing(boolean limited) {
        PhysicsWorld world = world(GRAVITY);
        int start = 878452;
        StaticBody pin = pin(131072, 65536);
        // The body's anchor (0, -8192) in its own frame is its top centre, half of 16 px. Rotating
        // it by the start heading and subtracting it from the pin puts that anchor exactly on the
        // pin, so the joint starts satisfied.
        Vec2 arm = new Vec2(0, -8192);
        Mat2 rotation = new Mat2((byte) 0);
        rotation.setAngle(start);
        arm.transform(rotation);
        Mover body = box(world, 8, 16, 1024, 0, 131072 - arm.x, 65536 - arm.y, start);
        // Limits 0 to 60 degrees of body heading relative to the pin.
        Joint joint = limited ? new Joint(pin, body, new Vec2(), new Vec2(0, -8192), 0, 1098066)
                : new Joint(pin, body, new Vec2(), new Vec2(0, -8192));
        world.addConstraint(joint);
        int maxGap = 0;
        int minAngle = start;
        for (int i = 0; i < 150; i++) {
            world.step();
            // Measured after every step: the gap between the two world anchors and the body's
            // heading relative to the pin. Only the worst gap and the lowest relative angle are
            // kept.
            maxGap = Math.max(maxGap, distance(joint.computeAnchorA(), joint.computeAnchorB()));
            minAngle = Math.min(minAngle, AngleMath.angleDelta(pin.getHeading(), body.getHeading()));
        }
        return new int[] {maxGap, minAngle};
    }

    @Test
    public void jointHoldsBodiesAtAnchorWithinAngleLimits() {
        int[] free = swing(false);
        assertTrue("anchors within 1 px: " + free[0], free[0] < 1024);
        assertTrue("unlimited swing goes well past 0: " + free[1], free[1] < -500000);

        int[] limited = swing(true);
        assertTrue("anchors within 1 px: " + limited[0], limited[0] < 1024);
        // 20000 is about 1.1 degrees.
        assertTrue("stopped at the lower limit: " + limited[1], limited[1] > -20000 && limited[1] < 20000);
    }

    @Test
    public void tetherPullsOnlyWhenStretched() {
        PhysicsWorld world = world(GRAVITY);
        StaticBody crane = pin(131072, 32768);
        // The box hangs by its top centre; the rope is 2 tiles, and the box starts 12288 away.
        Mover body = box(world, 8, 8, 1024, 0, 131072, 32768 + 16384, 0);
        // Anchors are the crane's origin and the box's top centre, 4096 above its centre. The rope
        // therefore starts at 49152 - 4096 - 32768 = 12288 of its 65536 length.
        Tether rope = new Tether(crane, body, new Vec2(), new Vec2(0, -4096), 5120, 35840, 65536);
        world.addTether(rope);

        int speed = 0;
        // This loop ends on the first step that takes the anchors past 65536. Until then every
        // step must add exactly 24, showing that a slack tether applies no force.
        while (distance(rope.getAnchorA(), rope.getAnchorB()) <= 65536) {
            world.step();
            assertEquals("slack rope leaves free fall alone", speed + 24, body.getMotion().y);
            speed = body.getMotion().y;
        }
        int maxLength = 0;
        for (int i = 0; i < 200; i++) {
            world.step();
            maxLength = Math.max(maxLength, distance(rope.getAnchorA(), rope.getAnchorB()));
        }
        // Over the 200 settling steps, overshoot may not pass 2048 units. The box must end still,
        // hanging straight below the crane at x 131072.
        assertTrue("caught within 2 px: " + maxLength, maxLength < 65536 + 2048);
        assertEquals("hangs at the rope length", 65536, distance(rope.getAnchorA(), rope.getAnchorB()), 256);
        assertEquals(0, body.getMotion().y, 32);
        assertEquals(131072, body.getPosition().x);
    }

    @Test
    public void anglesWrapAndDifferAcrossPlusMinusPi() {
        // Wrapping keeps angles in (-PI, PI]. PI + 1000 comes back as PI + 1000 - TWO_PI, -PI -
        // 1000 comes back mirrored, and PI itself is unchanged, so PI is the included end.
        assertEquals(PI + 1000 - TWO_PI, AngleMath.wrap(PI + 1000));
        assertEquals(-PI - 1000 + TWO_PI, AngleMath.wrap(-PI - 1000));
        assertEquals(PI, AngleMath.wrap(PI));
        // From just below pi to just above -pi is a short positive turn, not nearly a full one.
        assertEquals(TWO_PI - 6000000, AngleMath.angleDelta(3000000, -3000000));
        // The reverse turn gives the negated delta: 6000000 - TWO_PI = -588397.
        assertEquals(6000000 - TWO_PI, AngleMath.angleDelta(-3000000, 3000000));

        // A spinning body keeps its heading wrapped, and its rotation follows it across pi.
        PhysicsWorld world = world(0);
        Mover body = box(world, 8, 8, 1024, 0, 131072, 131072, 3000000);
        body.setTurnRate(200000);
        // Traced from 3000000 at 200000 per step: 3200000 after one step, then 3400000 passes PI
        // and wraps to -3188397, then -2988397.
        for (int i = 1; i <= 3; i++) {
            world.step();
            int expected = AngleMath.wrap(3000000 + i * 200000);
            assertEquals(expected, body.getHeading());
            // The rotation matrix is checked on its own: the x axis it maps must point along the
            // wrapped heading, so matrix and heading stay in step across the wrap.
            Vec2 axis = new Vec2(1024, 0);
            axis.transform(body.getRotation());
            // 2000 is about 0.1 degree.
            assertEquals(0, AngleMath.angleDelta(expected, AngleMath.angleOf(axis.x, axis.y)), 2000);
        }
        // -2988397 is below -PI + 400000 = -2894199, which confirms the heading crossed to the
        // negative side.
        assertTrue(body.getHeading() < -PI + 400000);
    }
}
