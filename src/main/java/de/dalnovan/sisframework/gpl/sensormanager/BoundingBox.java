/*
 * Axis-aligned box that grows to cover every Point passed to update. Polygoon uses it to reject
 * far-away points quickly and to anchor the ray for its crossing count.
 */
package de.dalnovan.sisframework.gpl.sensormanager;

import java.util.Locale;

class BoundingBox {
  /**
   * Starting values are inverted (max low, min high), so the first update sets all four bounds.
   * Before any update, isInside returns false for every non-NaN point.
   */
  private double mMaxX = -180;

  private double mMinX = 180;

  private double mMaxY = -180;

  private double mMinY = 180;

  public BoundingBox() {
  }

  public double getMaxX() {
    return mMaxX;
  }

  public double getMinX() {
    return mMinX;
  }

  public double getMaxY() {
    return mMaxY;
  }

  public double getMinY() {
    return mMinY;
  }

  public void update(final Point point) {
    if (mMaxX < point.getX()) {
      mMaxX = point.getX();
    }
    if (mMinX > point.getX()) {
      mMinX = point.getX();
    }
    if (mMaxY < point.getY()) {
      mMaxY = point.getY();
    }
    if (mMinY > point.getY()) {
      mMinY = point.getY();
    }
  }

  public boolean isInside(final Point point) {
    if (mMaxX < point.getX()) {
      return false;
    }
    if (mMinX > point.getX()) {
      return false;
    }
    if (mMaxY < point.getY()) {
      return false;
    }
    if (mMinY > point.getY()) {
      return false;
    }

    return true;
  }

  /**
   * The ray starts one percent of the width left of the box, at its lowest y, so it begins outside
   * the polygon. For example, minX 10 and maxX 20 give a start point of (9.9, minY).
   */
  public Line createRay(final Point point) {
    final double width = mMaxX - mMinX;
    Point aditionPoint = new Point(mMinX - (width / 100), mMinY);
    final Line ray = new Line(aditionPoint, point);

    return ray;
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "BoundingBox[x1(%f) y1(%f), x2(%f) y2(%f)]", mMinX, mMinY, mMaxX, mMaxY);
  }
}
