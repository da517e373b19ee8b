package de.dalnovan.sisframework.gpl.sensormanager;

/**
 * A segment from start to end, stored as y = a·x + b, or flagged vertical when both ends share x.
 */
class Line {
  private Point mStartPoint;

  private Point mEndPoint;

  private double mA;

  private double mB;

  private boolean mIsVertical;

  /**
   * This class models a line between two point on the plane
   * 
   * @param startPoint The start point of the line
   * @param endPoint The end point of the line
   */
  public Line(final Point startPoint, final Point endPoint) {
    mStartPoint = startPoint;
    mEndPoint = endPoint;

    if (mEndPoint.getX() != mStartPoint.getX()) {
      mA = (mEndPoint.getY() - mStartPoint.getY()) / (mEndPoint.getX() - mStartPoint.getX());
      mB = mStartPoint.getY() - (mA * mStartPoint.getX());
      mIsVertical = false;
    }
    else {
      // A vertical line has no slope. mA is 0 and mB holds the end y, so callers must check
      // isVertical before using getA or getB.
      mA = 0;
      mB = mEndPoint.getY();
      mIsVertical = true;
    }
  }

  /**
   * Indicates whether the line is vertical (a line parallel to the y-axis)
   * 
   * @return true if the line is vertical else false
   */
  public boolean isVertical() {
    return mIsVertical;
  }

  /**
   * Get value of the a-member (slope of the line)
   * 
   * @return Value of the a-member
   */
  public double getA() {
    return mA;
  }

  /**
   * Get value of the b-member (y-intersections)
   * 
   * @return Value of the b-member
   */
  public double getB() {
    return mB;
  }

  /**
   * Get the start point of the line
   * 
   * @return The start point
   */
  public Point getStartPoint() {
    return mStartPoint;
  }

  /**
   * Get the end point of the line
   * 
   * @return The end point
   */
  public Point getEndPoint() {
    return mEndPoint;
  }

  /**
   * Checks whether a point inside the line
   * 
   * @param point The point
   * @return <code>true</code> if the point inside the linie else <code>false</code>
   */
  public boolean isInsideLine(final Point point) {
    // Tests only the rectangle spanned by the endpoints, not the distance to the line. It is
    // meaningful for points already on the infinite line, such as a computed intersection.
    final double maxX = Math.max(mStartPoint.getX(), mEndPoint.getX());
    final double minX = Math.min(mStartPoint.getX(), mEndPoint.getX());
    final double maxY = Math.max(mStartPoint.getY(), mEndPoint.getY());
    final double minY = Math.min(mStartPoint.getY(), mEndPoint.getY());

    final double x = point.getX();
    final double y = point.getY();

    return (x >= minX) && (x <= maxX) &&
        (y >= minY) && (y <= maxY);
  }

  public boolean isIntersecting(final Line line) {
    Point pointOfIntersection;
    // Two vertical segments count as intersecting when their x matches and their y ranges
    // overlap.
    if (mIsVertical && line.mIsVertical) {
      return mStartPoint.getX() == line.mStartPoint.getX()
          && Math.max(mStartPoint.getY(), mEndPoint.getY()) >= Math.min(line.mStartPoint.getY(), line.mEndPoint.getY())
          && Math.min(mStartPoint.getY(), mEndPoint.getY()) <= Math.max(line.mStartPoint.getY(), line.mEndPoint.getY());
    }
    else if (!mIsVertical && !line.mIsVertical) {
      // Equal slopes mean parallel or collinear lines, and both cases report no intersection.
      if ((mA - line.mA) == 0) {
        return false;
      }
      // Solves a1·x + b1 = a2·x + b2. For y = x and y = -x + 2 this gives x = (2 - 0) / (1 + 1) =
      // 1, y = 1.
      final double x = (line.mB - mB) / (mA - line.mA);
      pointOfIntersection = new Point(x, (line.mA * x) + line.mB);
    }
    else if (mIsVertical && !line.mIsVertical) {
      final double x = mStartPoint.getX();
      final double y = (line.mA * x) + line.mB;
      pointOfIntersection = new Point(x, y);
    }
    else {
      final double x = line.getStartPoint().getX();
      final double y = (mA * x) + mB;
      pointOfIntersection = new Point(x, y);
    }

    // The intersection of the infinite lines counts only if it lies within both segments' bounds.
    boolean onLine1 = line.isInsideLine(pointOfIntersection);
    boolean onLine2 = isInsideLine(pointOfIntersection);

    return onLine1 && onLine2;
  }

  @Override
  public String toString() {
    return String.format("Line[%s-%s]", mStartPoint, mEndPoint);
  }
}
