package de.dalnovan.sisframework;

/**
 * Callback to provide availability of new data to listening class.
 */
public interface OnDataTypeListener {
    /**
     * Provides a {@link DataType} object from which e.g. the actual value can be read.
     */
    void onDataTypeAvailable(DataType dataType);
}
