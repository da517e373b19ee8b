package de.dalnovan.sisframework.gpl.sensormanager;

import java.util.Locale;

class Grid {

  /**
   * The default grid size in degrees
   */
  public static final double DEFAULT_GRID = 0.0048;

  /**
   * The maximum latitude in degrees
   */
  private static final double LAT = 90;

  /**
   * The grid size in degrees
   */
  private double mGrid;

  /**
   * The number of cells along 90 degrees of latitude
   */
  private long mCellsInLatitude;

  /**
   * Number of cells in a quarter of the grid map
   */
  private long mCellsInQuarter;

  /**
   * Create a grid instance with the given <code>grid</code>
   * 
   * @param grid The grid size in degrees
   */
  public Grid(final double grid) {
    initialize(grid);
  }

  /**
   * Create a grid instance with the default grid
   */
  public Grid() {
    initialize(DEFAULT_GRID);
  }

  /**
   * Initialize the grid member calculates the number of cell and the number of cell in quarter
   * 
   * @param grid The grid size in degrees
   */
  private void initialize(final double grid) {
    mGrid = grid;

    // Only sizes that divide 90 degrees into a whole number pass. The comparison is exact on
    // doubles, so a quotient with rounding error is rejected.
    final double val = LAT / mGrid;
    if (val != Math.ceil(val)) {
      throw new IllegalArgumentException(String.format("Wrong grid size: %f", grid));
    }

    mCellsInLatitude = (int) val;
    // Quarter count is 2·n². For a grid of 0.5, n is 180, which gives 64800.
    mCellsInQuarter = (long) (Math.pow(mCellsInLatitude, 2) * 2);
  }

  /**
   * Returns the grid size
   * 
   * @return The grid size
   */
  public double getGrid() {
    return mGrid;
  }

  /**
   * Return the number of cells in latitude
   * 
   * @return The number of cells in latitude
   */
  public long getCellsInLatitude() {
    return mCellsInLatitude;
  }

  /**
   * Return the cells in quarter of the grid map
   * 
   * @return The cells in quarter of the grid map
   */
  public long getCellsInQuarter() {
    return mCellsInQuarter;
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "Grid:[{%f} - {%d} - {%d}]", mGrid, mCellsInLatitude, mCellsInQuarter);
  }
}
