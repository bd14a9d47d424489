/*
 * Arithmetic on fixed-point vectors, where the in-place methods change this vector and minus, copy
 * and scaled return new ones. Products are formed in long and shifted right by 10 so a 10-bit
 * factor keeps its scale, then cast back to int. Lengths and distances go through
 * AngleMath.length; normalize, normalizeTo and clampLength divide by such a length to keep the
 * direction while changing the size.
 */
package unnamed;

/**
 * Mutable 2D vector of fixed-point integers. Positions are world units (1024 per pixel); unit
 * factors and directions use 10 fractional bits, so a length of 1024 stands for 1.0.
 */
public final class Vec2 {
    /**
     * Shared zero vector. Static bodies return this instance as their motion and PhysicsWorld
     * tests for it by identity, so nothing may write to it.
     */
    public static final Vec2 ZERO = new Vec2();

    public int x;
    public int y;

    public Vec2() {
    }

    public Vec2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Vec2(Vec2 v) {
        this.x = v.x;
        this.y = v.y;
    }

    public final void set(Vec2 v) {
        this.x = v.x;
        this.y = v.y;
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void copyNegatedFrom(Vec2 v) {
        this.x = -v.x;
        this.y = -v.y;
    }

    public final void clear() {
        this.x = 0;
        this.y = 0;
    }

    public final void add(Vec2 v) {
        this.x += v.x;
        this.y += v.y;
    }

    public final void subtract(Vec2 v) {
        this.x -= v.x;
        this.y -= v.y;
    }

    public final void translate(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    // Returns a new vector this - v; this one is left unchanged.
    public final Vec2 minus(Vec2 v) {
        return new Vec2(this.x - v.x, this.y - v.y);
    }

    public final Vec2 copy() {
        return new Vec2(this.x, this.y);
    }

    // Multiplies by k / 1024: scale(3072) triples the vector.
    public final void scale(int k) {
        // The cast to long keeps x * k from overflowing int before the shift. The shift is
        // arithmetic, so it rounds toward negative infinity: x = -1 with k = 512 gives -512 >> 10
        // = -1, not 0.
        this.x = (int) ((long) this.x * k >> 10);
        this.y = (int) ((long) this.y * k >> 10);
    }

    public final Vec2 scaled(int k) {
        Vec2 v = new Vec2(this.x, this.y);
        v.scale(k);
        return v;
    }

    // Multiplies by k and shifts down by 10 * n bits: n = 3 brings an impulse times invMass down by 2^30.
    public final void scaleShift(int k, int n) {
        // With n = 0 nothing is shifted and this is a plain multiply; each step of n divides by
        // another 1024.
        this.x = (int) ((long) this.x * k >> (10 * n));
        this.y = (int) ((long) this.y * k >> (10 * n));
    }

    public final int dot(Vec2 v) {
        // Both products are summed in long before one shift, so (2048, 0) · (1024, 0) gives
        // 2097152 >> 10 = 2048.
        return (int) (((long) this.x * v.x + (long) this.y * v.y) >> 10);
    }

    public final int cross(Vec2 v) {
        // Positive when v lies a positive turn from this: (1024, 0) × (0, 1024) gives 1024, and
        // the reverse order gives -1024.
        return (int) (((long) this.x * v.y - (long) this.y * v.x) >> 10);
    }

    // Unshifted: a length of 10240 gives 10240 * 10240.
    public final long lengthSquared() {
        return (long) this.x * this.x + (long) this.y * this.y;
    }

    public final int length() {
        return AngleMath.length(this.x, this.y);
    }

    public final int distanceTo(Vec2 v) {
        return AngleMath.length(v.x - this.x, v.y - this.y);
    }

    public final boolean isZero() {
        return this.x == 0 && this.y == 0;
    }

    // Shortens the vector to length max when it is longer; the direction is kept.
    public final void clampLength(int max) {
        int len = length();
        if (len > max) {
            // Multiplies before dividing, in long, to keep precision: (3072, 4096) with len 5120
            // and max 2560 becomes (1536, 2048).
            this.x = (int) ((long) this.x * max / len);
            this.y = (int) ((long) this.y * max / len);
        }
    }

    // Rescales to length 1024. A zero vector has no direction and stays zero.
    public final void normalize() {
        int len = length();
        if (len != 0) {
            normalizeTo(len);
        }
    }

    // Rescales to length 1024 when curLen is the current length.
    public final void normalizeTo(int curLen) {
        // curLen must be nonzero, because integer division by zero throws; normalize checks this
        // before calling.
        this.x = (int) (((long) this.x << 10) / curLen);
        this.y = (int) (((long) this.y << 10) / curLen);
    }

    // this = (-v.y, v.x), the direction of a positive turn rate acting on lever arm v.
    public final void setPerpendicular(Vec2 v) {
        // v.x is saved first so the method still works when v is this vector, since this.x is
        // overwritten on the next line.
        int vx = v.x;
        this.x = -v.y;
        this.y = vx;
    }

    // this = M * this, with 10-bit matrix entries.
    public final void transform(Mat2 m) {
        // Both results are computed before either field is written, so ny still uses the old x.
        int nx = (int) (((long) this.x * m.m[0][0] + (long) this.y * m.m[0][1]) >> 10);
        int ny = (int) (((long) this.x * m.m[1][0] + (long) this.y * m.m[1][1]) >> 10);
        this.x = nx;
        this.y = ny;
    }

    // this = transpose(M) * this; for a rotation this turns the other way.
    public final void rotateInverse(Mat2 m) {
        // As in transform, the old x and y are both read before either is replaced.
        int nx = (int) (((long) this.x * m.m[0][0] + (long) this.y * m.m[1][0]) >> 10);
        int ny = (int) (((long) this.x * m.m[0][1] + (long) this.y * m.m[1][1]) >> 10);
        this.x = nx;
        this.y = ny;
    }
}
