/*
 * Operating mode with a fixed integer code: SANDBOX is 0 and DISTRIBUTION is 1.
 */
package de.dalnovan.sisframework;

public enum SISOperatingMode {
    SANDBOX(0),
    DISTRIBUTION(1);

    private int mValue;

    SISOperatingMode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
