/*
 * Integer fixed-point geometry used by Mat2 and Ragdoll, with angles as radians times 2^20
 * throughout. wrap and angleDelta keep angles within one turn, length and angleOf give a vector's
 * size and direction without floating point, and overlaps tests {minX, minY, maxX, maxY} boxes.
 * boxShape and orderClockwise prepare polygons whose edge k runs from vertex k to k + 1.
 */
package unnamed;

/**
 * Static fixed-point helpers. Angles are radians * 2^20, so pi is 3294199 and 2 pi is 6588397.
 */
public final class AngleMath {
    static final int PI = 3294199;
    static final int TWO_PI = 6588397;

    // atan(2^-i) in radians * 2^20, the rotation steps of angleOf().
    private static final int[] ATAN_STEPS = {
            823550, 486170, 256879, 130396, 65451, 32757, 16383, 8192, 4096, 2048, 1024,
            512, 256, 128, 64, 32, 16, 8, 4, 2, 1};

    private AngleMath() {
    }

    // Wraps into (-pi, pi].
    public static int wrap(int a) {
        // Java's % keeps the dividend's sign, so a lands in (-2 pi, 2 pi) and one correction is
        // enough: 4000000 exceeds PI and becomes 4000000 - 6588397 = -2588397.
        a %= TWO_PI;
        if (a > PI) {
            a -= TWO_PI;
        } else if (a <= -PI) {
            a += TWO_PI;
        }
        return a;
    }

    // The signed turn from one angle to the other, the short way round.
    public static int angleDelta(int from, int to) {
        return wrap(to - from);
    }

    // Exact integer square root of x^2 + y^2, computed in long.
    public static int length(int x, int y) {
        // The squares are summed in long so that int inputs cannot overflow before the root is
        // taken.
        long n = (long) x * x + (long) y * y;
        long root = 0;
        long bit = 1L << 62;
        // Start from the largest power of four not above n; each pass below settles one bit of the
        // root, rounding down, so (3, 4) gives 5 and (1, 1) gives 1.
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    // Box test on {minX, minY, maxX, maxY}, edges included. A null first box overlaps everything.
    public static boolean overlaps(int[] a, int[] b) {
        if (a == null) {
            return true;
        }
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /**
     * atan2(dy, dx) in radians * 2^20, found by turning the vector onto the +x axis in steps of
     * atan(2^-i). The zero vector gives 0.
     */
    public static int angleOf(int dx, int dy) {
        // The 24-bit shift leaves room for the right shifts of up to 20 below, so x >> i and y >>
        // i keep precision even for small vectors.
        long x = (long) dx << 24;
        long y = (long) dy << 24;
        int angle = 0;
        // A vector in the left half-plane is turned by pi first.
        if (x < 0) {
            angle = dy < 0 ? -PI : PI;
            x = -x;
            y = -y;
        }
        // Each pass turns the vector toward the x axis by atan(2^-i) and adds or subtracts that
        // step's angle; the vector grows in length, but only its direction is used.
        for (int i = 0; i < ATAN_STEPS.length && y != 0; i++) {
            long nx;
            if (y > 0) {
                nx = x + (y >> i);
                y -= x >> i;
                angle += ATAN_STEPS[i];
            } else {
                nx = x - (y >> i);
                y += x >> i;
                angle -= ATAN_STEPS[i];
            }
            x = nx;
        }
        return wrap(angle);
    }

    // Degrees with 10 fractional bits: pi gives 180 << 10.
    public static int degrees(int a) {
        // The product goes through long because a * 184320 passes the int range for any angle
        // above about 11650.
        return (int) ((long) a * 180 * 1024 / PI);
    }

    // A w x h pixel box centred on the origin, in world units, ordered TL, TR, BR, BL.
    public static Vec2[] boxShape(int w, int h) {
        return new Vec2[] {new Vec2(-w << 9, -h << 9), new Vec2(w << 9, -h << 9), new Vec2(w << 9, h << 9),
                new Vec2(-w << 9, h << 9)};
    }

    public static Vec2[] defaultShape() {
        return boxShape(32, 32);
    }

    /**
     * Scales pixel vertices to world units (x1024) in place. Edge k runs from vertex k to k + 1,
     * and callers key their edge flags on that, so a polygon already clockwise on screen (y down)
     * keeps its order; only a counter-clockwise one is reversed.
     */
    public static void orderClockwise(Vec2[] p) {
        long area = 0;
        for (int i = p.length - 1, j = 0; j < p.length; i = j++) {
            // Shoelace sum, which is twice the signed area; with y pointing down, a polygon that
            // is clockwise on screen gives a positive sum and keeps its order.
            area += (long) p[i].x * p[j].y - (long) p[j].x * p[i].y;
        }
        if (area < 0) {
            for (int i = 0, j = p.length - 1; i < j; i++, j--) {
                Vec2 t = p[i];
                p[i] = p[j];
                p[j] = t;
            }
        }
        for (int i = 0; i < p.length; i++) {
            p[i].x <<= 10;
            p[i].y <<= 10;
        }
    }
}
