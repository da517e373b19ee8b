package de.dalnovan.sisframework;

/**
 * A kind of data that the connection manager receives in its updates (e.g. "admin", "map").
 * Two data types are equal when they have the same name.
 */
public abstract class DataType {
    /**
     * @return the key of this data type in the update data
     */
    public abstract String getName();

    /**
     * @return the parser of this data type's content, or null when it has none
     */
    public abstract DataTypeParser getDataTypeParser();

    @Override
    public boolean equals(Object other) {
        return other instanceof DataType && getName().equals(((DataType) other).getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
