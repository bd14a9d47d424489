/*
 * Holds a point path and derives from it a weighted edge sum, a total edge length and a four-entry
 * box ordered minX, minY, maxX, maxY. The constructor fills the two sums only for convex paths of
 * two or more points, then calls computeBounds(), which is public and can be run again.
 * getInstance() lazily creates one shared empty shape whose sums and box are all zero.
 */
package unnamed;

/**
 * A point path whose bounds are either a radius square (convex) or an axis box.
 */
public final class Shape {

  /**
   * getBounds() returns this array itself, so callers see any later recomputation.
   */
  private int[] bounds;

  private long weightedSum;

  private long lengthSum;

  private Vec2[] points;

  /**
   * Created on the first getInstance() call and reused afterwards.
   */
  private static Shape instance;

  private Shape() {
    lengthSum = 0;
    weightedSum = 0;
    points = new Vec2[0];
    bounds = new int[] {0, 0, 0, 0};
  }

  public Shape(Vec2[] vertices, boolean convex) {
    // The caller's array is kept as is, so later changes to it show through getPoints().
    points = vertices;
    // Two points mirrored through the origin are separated by moving the first point, which
    // changes the caller's Vec2.
    if (convex && (points.length == 2)) {
      if ((points[0].x == -points[1].x) && (points[0].y == -points[1].y)) {
        points[0].translate(512, 512);
      }
    }

    weightedSum = 0;
    lengthSum = 0;
    if (convex && (points.length > 1)) {
      // Walks every edge, including the closing edge from the last point to the first.
      for (int i = points.length - 1, j = 0; j < points.length; i = j++) {
        long edgeLength = points[i].distanceTo(points[j]);
        // Negative distances are flipped, so every edge adds a nonnegative length.
        if (edgeLength < 0) {
          edgeLength = -edgeLength;
        }
        int dotII = points[i].dot(points[i]);
        int dotIJ = points[i].dot(points[j]);
        int dotJJ = points[j].dot(points[j]);
        // Adds (|pi|² + pi·pj + |pj|²) * edge length, scaled down by 2^10.
        weightedSum = ((dotII + dotIJ + dotJJ) * edgeLength >> 10) + weightedSum;
        lengthSum = edgeLength + lengthSum;
      }
    }

    bounds = new int[] {0, 0, 0, 0};
    computeBounds(convex);
  }

  public static Shape getInstance() {
    if (instance == null) {
      instance = new Shape();
    }
    return instance;
  }

  public final void computeBounds(boolean convex) {
    if (convex) {
      // Radius starts at 0, so an empty point list still yields the box {-2048, -2048, 2048,
      // 2048}.
      int radius = 0;
      for (int b = 0; b < points.length; b++) {
        int lenB = points[b].length();
        if (radius < lenB) {
          radius = lenB;
        }
      }

      // Convex bounds are a square of the largest point magnitude plus a 2048 margin.
      radius += (2048);
      bounds[3] = bounds[2] = radius;
      bounds[1] = bounds[0] = -radius;
    } else {
      // The box always contains the origin: points (100,-50) and (300,20) give {0, -50, 300, 20}.
      bounds[3] = bounds[2] = bounds[1] = bounds[0] = 0;
      for (int m = 0; m < points.length; m++) {
        // Each entry only widens the box, keeping the minimum and maximum seen so far.
        bounds[0] = bounds[0] < points[m].x ? bounds[0] : points[m].x;
        bounds[1] = bounds[1] < points[m].y ? bounds[1] : points[m].y;
        bounds[2] = bounds[2] > points[m].x ? bounds[2] : points[m].x;
        bounds[3] = bounds[3] > points[m].y ? bounds[3] : points[m].y;
      }
    }
  }

  public final Vec2[] getPoints() {
    return points;
  }

  public final int[] getBounds() {
    return bounds;
  }

  /**
   * accumulated sum of dot products
   */
  public final long getWeightedSum() {
    return weightedSum;
  }

  public final long getLengthSum() {
    return lengthSum;
  }
}
