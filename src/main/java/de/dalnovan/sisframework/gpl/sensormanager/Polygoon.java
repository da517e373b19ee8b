package de.dalnovan.sisframework.gpl.sensormanager;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon used for point-in-polygon tests by ray casting. It is created only through Builder,
 * which needs at least three vertices.
 */
class Polygoon {
  /**
   * The polygon's points
   */
  private List<Point> mVertices;

  /**
   * The polygon's sides
   */
  private List<Line> mSides;

  /**
   * The boundaries of the polyon. Nedded in the ray casting algorithm to detect if a point is in the polygon
   */
  private BoundingBox mBoundingBox;

  /**
   * The constructor
   * 
   * @param builder The Builder of the polygon
   */
  private Polygoon(final Builder builder) {
    mVertices = builder.mVertices;
    mSides = builder.mSides;
    mBoundingBox = builder.mBoundingBox;
  }

  /**
   * Get the polygon's points
   * 
   * @return The polygon's points
   */
  public List<Point> getVertices() {
    // Returns a copy, so callers cannot change the vertices behind the sides and the bounding box.
    return new ArrayList<Point>(mVertices);
  }

  public BoundingBox getBoundingBox() {
    return mBoundingBox;
  }

  public boolean isIntersectingWithLine(final Line line) {
    for (final Line lineToCheck : mSides) {
      if (line.isIntersecting(lineToCheck)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Indicates whether the point is inside the polygon.
   * 
   * @param point The point to test.
   * @return <code>true</code> if <code>point</code> is inside the polygon else <code>false</code>
   */
  public boolean isInside(final Point point) {
    /*
     * If the point is outside the bounding box we know ist perfect.
     */
    if (mBoundingBox.isInside(point)) {
      /*
       * Go along the ray...
       */
      final Line ray = mBoundingBox.createRay(point);

      // Even-odd rule: an odd number of sides crossed between the outside start of the ray and the
      // point means inside. A point in a square crosses one side, so it counts as inside.
      int intersectingCount = 0;

      /*
       * ... and count all polygon sides that intersect with the ray.
       */
      for (final Line side : mSides) {
        if (side.isIntersecting(ray)) {
          intersectingCount++;
        }
      }

      if ((intersectingCount % 2) == 1) {
        return true;
      }
    }

    return false;
  }

  /**
   * Builder for creating a polygon instance.
   */
  public static class Builder {
    private BoundingBox mBoundingBox;

    private List<Point> mVertices;

    private List<Line> mSides;

    /**
     * Convenience constructor.
     * 
     * @param polygoonAsString A <code>String</code> representing the polygon.
     */
    public Builder(final String polygoonAsString) {
      // The vertices come from an encoded polyline. A null result leaves the builder empty, so
      // build() throws.
      final List<Point> vertices = SISPolylineDecoder.decodePolyline(polygoonAsString);

      mVertices = new ArrayList<Point>();
      mSides = new ArrayList<Line>();
      mBoundingBox = new BoundingBox();

      if (vertices != null) {
        for (final Point vertex : vertices) {
          point(vertex);
        }
      }
    }

    public Builder() {
      mVertices = new ArrayList<Point>();
      mSides = new ArrayList<Line>();
      mBoundingBox = new BoundingBox();
    }

    /**
     * Add a point.
     * 
     * @param point Add a point and connect to any previous point with a line if the point is not the first one to which
     *          any point will connected on the end of the process building the polygon.
     * @return The Builder for the next point added.
     */
    public Builder point(final Point point) {
      mVertices.add(point);
      mBoundingBox.update(point);

      /*
       * If we have more than one point we can connect the last one with the one before.
       */
      if (mVertices.size() > 1) {
        // Each point after the first adds a side from the previously added point.
        mSides.add(new Line(mVertices.get(mVertices.size() - 2), point));
      }

      return this;
    }

    /**
     * Builds the polygon.
     * 
     * @return The polygon.
     */
    public Polygoon build() {
      /*
       * Do we have enough points to create the polyon.
       */
      if (mVertices.size() >= 3) {
        final Point startPoint = mVertices.get(0);
        final Point endPoint = mVertices.get(mVertices.size() - 1);

        /*
         * Close the polygon by adding a connecting between the first and the last point.
         */
        if (!startPoint.equals(endPoint)) {
          mSides.add(new Line(endPoint, startPoint));
        }

        return new Polygoon(this);
      }
      else {
        // Fewer than three vertices throws, and isHit lets this propagate for short outlines.
        throw new IllegalStateException("Not enough points to create the polygon");
      }
    }
  }
}
