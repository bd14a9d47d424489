/*
 * Holds the 2x2 integer matrices used for rotations. setAngle fills one from a Taylor-series sine,
 * and invert turns it into its own inverse in place, reporting singular input through
 * PhysicsWorld.reportError.
 */
package unnamed;

/**
 * 2x2 fixed-point matrix, m[row][column]. A rotation has 10-bit entries (1024 = 1.0); invert()
 * leaves 20-bit entries.
 */
public final class Mat2 {
    public int[][] m = new int[2][2];

    // Only kind 0 is used: the identity.
    public Mat2(byte kind) {
        m[0][0] = 1024;
        m[0][1] = 0;
        m[1][0] = 0;
        m[1][1] = 1024;
    }

    /**
     * Rotation by a (radians * 2^20): [cos -sin] [sin cos]. A positive angle turns +x toward +y,
     * the same sense as the turn rate.
     */
    public final void setAngle(int a) {
        int sin = sin(a);
        // cos(a) is taken as sin(a + 1647099), that value being pi/2 at this scale.
        int cos = sin(a + 1647099);
        m[0][0] = cos;
        m[0][1] = -sin;
        m[1][0] = sin;
        m[1][1] = cos;
    }

    /**
     * Inverts in place. The entries become adj * 2^30 / det, 20 fractional bits, so transform()
     * (which takes off 10 bits) returns v * 2^20 / K: with K = 2048 on the diagonal each entry is
     * 524288. A singular matrix reports error 4 and is left as it is.
     */
    public final void invert() {
        long det = (long) m[0][0] * m[1][1] - (long) m[0][1] * m[1][0];
        if (det == 0) {
            PhysicsWorld.reportError((byte) 4);
            return;
        }
        int a = m[0][0];
        m[0][0] = (int) (((long) m[1][1] << 30) / det);
        m[0][1] = (int) (-((long) m[0][1] << 30) / det);
        m[1][0] = (int) (-((long) m[1][0] << 30) / det);
        m[1][1] = (int) (((long) a << 30) / det);
    }

    // Sine of a (radians * 2^20) times 1024, from the Taylor series on [0, pi/2].
    private static int sin(int a) {
        a = AngleMath.wrap(a);
        boolean negative = a < 0;
        if (negative) {
            a = -a;
        }
        // sin(pi - a) = sin(a) folds (pi/2, pi] onto [0, pi/2).
        if (a > 1647099) {
            a = AngleMath.PI - a;
        }
        // x2 is a squared with 20 fractional bits; each pass multiplies the last term by
        // -a^2/(k(k+1)), adding the a^3 through a^11 terms.
        long x2 = (long) a * a >> 20;
        long term = a;
        long sum = a;
        for (int k = 2; k <= 10; k += 2) {
            term = -(term * x2 >> 20) / (k * (k + 1));
            sum += term;
        }
        // sum has 20 fractional bits, and adding 512 rounds to nearest when 10 are dropped, so
        // pi/2 gives 1024.
        int result = (int) ((sum + 512) >> 10);
        return negative ? -result : result;
    }
}
